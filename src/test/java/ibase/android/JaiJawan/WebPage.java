package ibase.android.JaiJawan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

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
