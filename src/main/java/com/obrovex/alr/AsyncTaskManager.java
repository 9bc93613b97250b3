/*
 * Runs one background Task at a time behind a spinner ProgressDialog and reports its end to an
 * OnTaskCompleteListener. setupTask or setupTaskArr prepares the dialog from the task's mState,
 * makes this object the task's progress tracker and starts the task. The task's onProgress calls
 * show the dialog, and onComplete dismisses it and notifies the listener; onCancel does the same
 * after a user cancel. mAsyncTask holds the running task from setup until completion or cancel.
 */
package com.obrovex.alr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public final class AsyncTaskManager implements DialogInterface.OnCancelListener, IProgressTracker {
    /**
     * The running task, or null when idle; isWorking and the setup guards read it.
     */
    private Task mAsyncTask;
    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;

    public AsyncTaskManager(Context context, OnTaskCompleteListener mTaskCompleteListener) {
        this.mTaskCompleteListener = mTaskCompleteListener;
        mProgressDialog = new CustomProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(this);
        // Each dismissal of the dialog decrements the counter that setupTask increments when the
        // dialog is not showing yet.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("Regal AsyncTask", "off");
                AlApp.decUseRegal();
            }
        });
    }

    public final void dismissAllDialog() {
        mProgressDialog.dismiss();
    }

    public final void handleRetainedTask(Object obj) {
        if (obj instanceof Task) {
            mAsyncTask = (Task) obj;
            mAsyncTask.setProgressTracker(this);
        }
    }

    /**
     * True from setupTask until onComplete or onCancel clears the field, and again after
     * handleRetainedTask accepts a Task.
     */
    public final boolean isWorking() {
        return mAsyncTask != null;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The try also catches any exception from cancel or dismiss, so the listener below is
        // still told and the field still cleared.
        try {
            mAsyncTask.cancel(true);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public final void onComplete() {
        mProgressDialog.dismiss();
        // The listener receives the task before the field is cleared, so isWorking is still true
        // during the callback.
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public final void onProgress(String message) {
        if (mAsyncTask != null) {
            // The dialog is first shown here, on the first progress report, not in setupTask.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

            // only these task states show their progress text
            switch (mAsyncTask.mState) {
                case 27:
                case 46:
                case 48:
                    mProgressDialog.setMessage(message);
                    break;
            }
        }
    }

    /**
     * Clears the task's tracker so it no longer points at this manager, then hands the task back;
     * handleRetainedTask can attach it to a manager again.
     */
    public final Object retainTask() {
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
        }

        return mAsyncTask;
    }

    public final void setupTask(Task task, String state) {
        // With a task already running, only a new task whose mState is 1 replaces it, and the
        // running one is cancelled. Any other new task is cancelled itself and never started.
        if (mAsyncTask != null) {
            if (task.mState != 1) {
                task.cancel(true);

                return;
            } else {
                Log.e("AsyncTask", "close task on load");
                mAsyncTask.cancel(true);
            }
        }
        Log.e("Regal AsyncTask", "on");
        // Counted only when the dialog is not already showing, matching the decrement that its
        // dismiss listener makes.
        if (!mProgressDialog.isShowing())
            AlApp.incUseRegal();

        mAsyncTask = task;
        mProgressDialog.setMessage(AlApp.main_resource.getString(R.string.atm_sel_wait));
        // Text mode is on for the same states 27, 46 and 48 whose messages onProgress copies into
        // the dialog.
        switch (mAsyncTask.mState) {
            case 27:
            case 46:
            case 48:
                ((CustomProgressDialog) mProgressDialog).setTextMode(true);
                break;
            default:
                ((CustomProgressDialog) mProgressDialog).setTextMode(false);
        }

        switch (mAsyncTask.mState) {
            // tasks that are interruptable
            case 45:
            case 46:
            case 48:
            case 49:
                mProgressDialog.setCancelable(true);
                break;
            default:
                mProgressDialog.setCancelable(false);
        }

        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute(state);
    }

    /**
     * Same steps as setupTask, but passes the whole string array to execute.
     */
    public final void setupTaskArr(Task task, String[] state) {
        if (mAsyncTask != null) {
            if (task.mState != 1) {
                task.cancel(true);

                return;
            } else {
                Log.e("AsyncTask", "close task on load");
                mAsyncTask.cancel(true);
            }
        }
        Log.e("Regal AsyncTask", "on");
        if (!mProgressDialog.isShowing())
            AlApp.incUseRegal();

        mAsyncTask = task;
        mProgressDialog.setMessage(AlApp.main_resource.getString(R.string.atm_sel_wait));
        switch (mAsyncTask.mState) {
            case 27:
            case 46:
            case 48:
                ((CustomProgressDialog) mProgressDialog).setTextMode(true);
                break;
            default:
                ((CustomProgressDialog) mProgressDialog).setTextMode(false);
        }

        switch (mAsyncTask.mState) {
            // tasks that are interruptable
            case 45:
            case 46:
            case 48:
            case 49:
                mProgressDialog.setCancelable(true);
                break;
            default:
                mProgressDialog.setCancelable(false);
        }

        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute(state);
    }
}
