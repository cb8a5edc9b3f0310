package ibase.android.JaiJawan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stands in for the web app in BaseE12's web view: keeps every script the activity hands to the
 * page and answers its callbacks. No JavaScript runs under Robolectric.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    static WebPage of(BaseE12 activity) {
        return Shadow.extract(activity.findViewById(100));
    }

    /** What cordova.js does when the page loads: picks the eval bridge, so sendJavascript reaches the page. */
    WebPage bridge() {
        WebView view = (WebView) realView;
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:3",
                new JsPromptResult(result -> {
                }));
        return this;
    }

    /** Everything handed to the page so far, after the main looper has run. */
    String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", scripts);
    }

    /**
     * Sends a broadcast after start, after a pause and resume, and after a stop and restart: each time
     * the page gets every statement once more. The activity then leaves no receiver behind.
     */
    void getsOnceAfterEachReturn(ActivityController<BaseE12> controller, Runnable broadcast, String... statements) {
        Runnable[] returns = {() -> { }, () -> controller.pause().resume(), () -> controller.pause().stop().restart().resume()};
        for (int i = 0; i < returns.length; i++) {
            returns[i].run();
            broadcast.run();
            for (String statement : statements) {
                assertEquals(statement, i + 1, sent().split(Pattern.quote(statement), -1).length - 1);
            }
        }
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper left : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(BaseE12.class, left.broadcastReceiver.getClass().getEnclosingClass());
        }
    }

    /** Answers the latest script that contains the given text, as the page would. */
    void answer(String part, String value) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(part)) {
                callbacks.get(i).onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("not asked: " + part);
    }
}
