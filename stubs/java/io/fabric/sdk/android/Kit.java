/*
 * Stand-in for the Fabric SDK of the crash-reporting service: a kit is what the app passes to
 * Fabric.with. It carries nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
