/*
 * Stand-in for the C2DM push library's registration calls (the push service cannot be had here):
 * register makes the registration id the service would issue, a random token, and delivers it to
 * the app's C2DMBaseReceiver service as the service would; unregister delivers "unregistered".
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		intent.setPackage(context.getPackageName());
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", ""));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		intent.setPackage(context.getPackageName());
		intent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}
}
