/*
 * Shows book and device details in two tabs, runs a diagnostic task, and lets the user send
 * RESULT_OK back to request a code page change. The static text is built once in onCreate from
 * book info, build fields, display metrics and memory figures. AsyncTaskManager owns the task
 * started by SetupTaskListener. It is handed across configuration changes through
 * onRetainNonConfigurationInstance and handleRetainedTask, and its dialogs are dismissed in
 * onDestroy. onTaskComplete shows a toast.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

public class AlReader3FileInfo extends Activity implements OnTaskCompleteListener {

	private TextView txt;

	private TextView txt2;

	private Button changeCP;
	private Button btnDbg;
	
    /**
     * Package-private so SetupTaskListener can start tasks on it.
     */
    AsyncTaskManager mAsyncTaskManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.info, true);
		setTitle(AlReader3Options.getApplicationFingerprint(this));

        mAsyncTaskManager = new AsyncTaskManager(this, this);
 
        // Reattaches a task retained by the previous instance, for example after a rotation, so it
        // keeps running and reporting here.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
		TabHost tabs=(TabHost)findViewById(R.id.TabHost01);
		tabs.setup();
		
		TabHost.TabSpec spec=tabs.newTabSpec("tag1");
		
		spec.setContent(R.id.t1);
		spec.setIndicator(getString(R.string.infoFileTabBook));
		tabs.addTab(spec);
		
		spec=tabs.newTabSpec("tag2");
		spec.setContent(R.id.t2);
		spec.setIndicator(getString(R.string.infoFileTabStat));
		tabs.addTab(spec);

		tabs.setCurrentTab(0);		
		
		txt = (TextView) findViewById(R.id.txtInfoStatic);
        txt2 = (TextView) findViewById(R.id.txtInfoDynamic);

        String str = AlApp.ourInstance.getInfoFromBook() + "\r\n\""+ AlApp.getBuildField("MANUFACTURER") + "\",\"" + AlApp.getBuildField("MODEL") + "\",\"" + AlApp.getBuildField("DEVICE") + "\";";
		str += "\r\napi " + AlApp.IS_API + " dpi " + AlApp.main_metrics.densityDpi + ", "  + (AlApp.main_metrics.heightPixels) + "x" + (AlApp.main_metrics.widthPixels) + " " + Gamma.getCn1() + "/" + Gamma.getCnt();
        try {
            Runtime rt = java.lang.Runtime.getRuntime();
            // Values are in KiB via >>10, in the order max/free/total, so 268435456 bytes shows as
            // 262144.
            str += String.format("\r\n%d/%d/%d", rt.maxMemory() >> 10, rt.freeMemory() >> 10, rt.totalMemory() >> 10);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Uses the same offset rule as the cite screen: add 15 dip, with a floor of 5; zero keeps
        // the layout size.
        int fs = PrefManager.getInt(R.string.key_addon_size);
        if (fs != 0) {
            fs += 15;
            if (fs < 5)
                fs = 5;

            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
            txt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
        }
        // The scale is stored as a percentage and 90 is left untouched, so 110 becomes 1.1.
        fs = PrefManager.getInt(R.string.key_font_scalex);
        if (fs != 90) {
            txt.setTextScaleX(fs / 100.0f);
            txt2.setTextScaleX(fs / 100.0f);
        }

		
		txt.setText(str);

        btnDbg = (Button) findViewById(R.id.btnDbg);
        btnDbg.setOnClickListener(new SetupTaskListener(this));
		
		changeCP = (Button) findViewById(R.id.btnchangeCP);
		// Enabled only when the open book allows its code page to be changed.
		changeCP.setEnabled(AlApp.ourInstance.canChangeCodePage());
		changeCP.setOnClickListener(new FinishResultListener(this));
	}

    @Override
    public void onDestroy() {
        mAsyncTaskManager.dismissAllDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mAsyncTaskManager.retainTask();
    }

    @Override
    public void onTaskComplete(Task task) {
        Toast toast = Toast.makeText(this, getString(R.string.infoComplete), Toast.LENGTH_SHORT);
        toast.show();
    }
}
