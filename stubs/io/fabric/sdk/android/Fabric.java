/*
 * Stand-in for the Fabric crash reporting SDK, which no registry here serves: crash reporting is an
 * outside service that is not rebuilt. with() starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
