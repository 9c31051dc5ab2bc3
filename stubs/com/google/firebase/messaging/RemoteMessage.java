package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's message: the data the server sent, as strings.
 */
public final class RemoteMessage {

	private final Map<String, String> data = new HashMap<>();

	RemoteMessage(Bundle extras) {
		for (String k : extras == null ? new Bundle().keySet() : extras.keySet()) {
			data.put(k, extras.getString(k));
		}
	}

	public Map<String, String> getData() {
		return data;
	}
}
