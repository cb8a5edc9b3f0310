package ibase.android.JaiJawan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseE12StartTest {
    @Test
    public void startLoadsTheStartPage() {
        BaseE12 activity = Robolectric.buildActivity(BaseE12.class).setup().get();
        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
