/*
 * Listens for the system shutdown broadcast and, when it arrives, schedules the app to exit about
 * 10 ms later. The exit task closes the application through AlApp.ourInstance, finishes the main
 * activity and then ends the process with System.exit(0).
 */
package com.obrovex.alr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class ShutDownReceiver extends BroadcastReceiver {
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that creates this receiver.
     */
    private final Handler handlerImmQuit = new Handler();
    Runnable exitTask = new Runnable() {
        public void run() {
            Log.e("ACTION_SHUTDOWN", "exit start");
            AlApp.ourInstance.closeApplication();
            AlApp.main_activity.finish();
            System.exit(0);
            Log.e("ACTION_SHUTDOWN", "exit end");
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("ACTION_SHUTDOWN", "get");
        // Compares against the literal value of Intent.ACTION_SHUTDOWN; any other action is logged
        // and ignored.
        if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
            Log.e("ACTION_SHUTDOWN", "accept");
            // onReceive returns straight away; the exit runs later on the handler's thread.
            handlerImmQuit.postDelayed(exitTask, 10);
        }
    }

}
