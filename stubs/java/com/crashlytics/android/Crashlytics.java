/*
 * Stand-in for the Crashlytics crash-reporting kit, which these machines cannot reach: a kit that
 * reports nothing, so that Fabric.with(context, new Crashlytics()) runs.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
