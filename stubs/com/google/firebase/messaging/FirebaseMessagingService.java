package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service. A message arrives as the messaging server delivers
 * it: an intent with action {@link #EVENT} whose extras are the message's data, started on the
 * app's messaging service.
 */
public class FirebaseMessagingService extends Service {

	public static final String EVENT = "com.google.firebase.MESSAGING_EVENT";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && EVENT.equals(intent.getAction())) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	/**
	 * Never called here, while Firebase calls it whenever a new token is issued.
	 */
	public void onNewToken(String token) {
	}
}
