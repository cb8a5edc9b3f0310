package ibase.android.JaiJawan.presentationController;

import android.content.IntentFilter;

/**
 * The presentation screen's broadcast of a web function's result ("functionName", boolean
 * "parameter"), which BaseE12 passes on to the web app. Only this member is used here.
 */
public class ScreenSlideActivity {
    public static final IntentFilter functionFilter = new IntentFilter("functionFilter");
}
