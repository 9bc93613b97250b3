package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrovex.util.APIWrap;

/**
 * Edits the escaped source text that the reader put in AlApp.linkPressed.lnk. The edited text goes
 * back in linkPressed.textEdit: save closes with result 1, which the reader saves at once; Back
 * closes with RESULT_CANCELED, and the reader asks before saving a change; cancel leaves the text
 * as it was.
 */
public class AlReader3Edit extends Activity {
	private EditText txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.edit_source, true);

		txt = (EditText) findViewById(R.id.edit_source_text);
		txt.setText(AlApp.linkPressed.lnk);

		((Button) findViewById(R.id.edit_source_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlApp.linkPressed.textEdit = txt.getText().toString();
				setResult(1);
				finish();
			}
		});

		((Button) findViewById(R.id.edit_source_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlApp.linkPressed.textEdit = AlApp.linkPressed.lnk;
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		AlApp.linkPressed.textEdit = txt.getText().toString();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
}
