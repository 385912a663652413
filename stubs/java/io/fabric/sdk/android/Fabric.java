/*
 * Stand-in for the Fabric SDK of the crash-reporting service, which these machines cannot reach:
 * Fabric.with takes the kits as the app passes them and does nothing, so the app runs without the
 * service.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Kit... kits) {
	}
}
