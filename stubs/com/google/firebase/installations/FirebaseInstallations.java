/*
 * Stand-in for Firebase's com.google.firebase.installations.FirebaseInstallations: gives this app
 * installation an id. There is no Firebase service here, so the id is a random UUID made on first use
 * in this process.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
	private static FirebaseInstallations instance;

	private final String id = UUID.randomUUID().toString();

	private FirebaseInstallations() {
	}

	public static synchronized FirebaseInstallations getInstance() {
		if (instance == null)
			instance = new FirebaseInstallations();
		return instance;
	}

	public Task<String> getId() {
		return Tasks.forResult(id);
	}
}
