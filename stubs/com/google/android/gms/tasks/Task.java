// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks, absent from GA 8.4.0's basement):
// a task already completed with its result; listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;

	/**
	 * Unlike the library's abstract Task, this one is built directly, already completed with its
	 * result.
	 */
	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(result);
			}
		});
		return this;
	}
}
