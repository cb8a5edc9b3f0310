/*
 * Stand-in for the Crashlytics kit of the Fabric crash reporting SDK, which no registry here
 * serves; it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
