package com.pelrero.omniid.omnitel;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the web service replacement runs, the launcher starts the app, and the
 * screen it reaches is printed with its texts. -Dmsisdn=+370... is the number the operator's
 * network tells the server; without it the lookup fails, as on WiFi.
 */
public class AppStart extends RobolectricBase {

	@Override
	protected String msisdn() {
		return System.getProperty("msisdn");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
		Intent next = nextStarted();
		Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		final String[] shown = { "" };
		final int[] same = { 0 };
		waitFor(() -> {
			String now = texts(screen.getWindow().getDecorView());
			same[0] = now.equals(shown[0]) ? same[0] + 1 : 0;
			shown[0] = now;
			return same[0] > 20;
		});
		System.out.println("\n== " + main.getClass().getSimpleName() + " opened " + screen.getClass().getName() + "\n" + shown[0]);
	}
}
