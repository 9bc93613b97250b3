package com.obrovex.alr;

/**
 * Receives a Task's progress text and its end on the main thread.
 */
public interface IProgressTracker {
	void onProgress(String message);

	void onComplete();
}
