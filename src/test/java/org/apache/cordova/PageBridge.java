package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.app.medical2760.cn.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part for tests: starts MainActivity, takes the bridge secret as cordova.js
 * does (the "gap_init:0" prompt), calls plugins through the "_cordovaNative" interface and reads
 * their answers from the native-to-JS message queue.
 */
public class PageBridge {

    public static final String START_URL = "file:///android_asset/www/index.html";
    private static final long TIMEOUT = 15000;

    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi jsApi;
    private final int secret;
    /** Answers read but not yet asked for, each "callbackId message". */
    private final List<String> answers = new ArrayList<>();
    private int callbackIds;

    public PageBridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.appView.getView();
        ShadowWebView shadow = shadowOf(webView);
        // Robolectric's WebView loads nothing, so it reports the page as a real one would.
        shadow.getWebViewClient().onPageStarted(webView, START_URL, null);
        shadow.getWebViewClient().onPageFinished(webView, START_URL);
        // The callback is not used; only the prompt's answer is read.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The "gap_init:0" prompt answers with the secret that exec and retrieveJsMessages
        // require.
        shadow.getWebChromeClient().onJsPrompt(webView, START_URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        jsApi = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    public PluginManager pluginManager() {
        return activity.appView.getPluginManager();
    }

    /** Calls the action as cordova.exec does; returns the id that its answers carry. */
    public String exec(String service, String action, String argsJson) throws Exception {
        // Ids such as "ZMQPlugin0", "ZMQPlugin1", unique per bridge.
        String callbackId = service + callbackIds++;
        // exec may hand back queued messages itself; they are kept so no answer is lost.
        read(jsApi.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /**
     * The next answer to the call, as Cordova encodes it: "S" (success) or "F", "1" if the callback
     * is kept, the status, then the payload, e.g. "S01 {...}"; "N" is no payload.
     */
    public String answer(String callbackId) throws Exception {
        final String prefix = callbackId + " ";
        final String[] found = new String[1];
        await(() -> {
            read(jsApi.retrieveJsMessages(secret, false));
            found[0] = answers.stream().filter(a -> a.startsWith(prefix)).findFirst().orElse(null);
            // remove(null) is false, so the wait goes on until an answer appears; taking only the
            // first leaves later answers to the same id for the next call.
            return answers.remove(found[0]);
        });
        return found[0].substring(prefix.length());
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs main-looper tasks for 10 ms of Robolectric's clock; the real sleep lets socket
            // threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Splits the queue's encoding, "length message" repeated, into "callbackId message" items. */
    private void read(String encoded) {
        // A '*' ends the batch when more messages remain queued; the next retrieve brings them.
        for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
            int space = encoded.indexOf(' ', at);
            // For "14 S01 audio0 sOK" the message is the 14 characters after the space.
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            // Moves the callback id to the front: "S01 audio0 sOK" becomes "audio0 S01 sOK".
            answers.add(message.substring(idStart, idEnd) + " " + message.substring(0, idStart) + message.substring(idEnd + 1));
            at = end;
        }
    }
}
