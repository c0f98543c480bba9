// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid). There is no Google
// Play services host here, so the token is a random id made once per install and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	private final Context context;

	private FirebaseInstanceId(Context context) {
		this.context = context;
	}

	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
	}

	/**
	 * Runs on the calling thread and always succeeds, where Firebase fetches the token
	 * asynchronously and can fail.
	 */
	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).apply();
		}
		return new Task<InstanceIdResult>(new InstanceIdResult(token));
	}
}
