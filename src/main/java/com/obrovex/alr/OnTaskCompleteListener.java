package com.obrovex.alr;

/**
 * Told by AsyncTaskManager when its task has finished or was cancelled. The task is null when
 * a cancel came while no task was running.
 */
public interface OnTaskCompleteListener {
	void onTaskComplete(Task task);
}
