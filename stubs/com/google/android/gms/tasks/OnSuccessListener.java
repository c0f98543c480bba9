// Stand-in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks, absent from GA 8.4.0's basement).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
