// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid): only getToken().
package com.google.firebase.iid;

public class InstanceIdResult {
	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
