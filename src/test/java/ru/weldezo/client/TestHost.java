/*
 * Test stand-ins for the WebView provider's parts that Robolectric lacks, and the start of the app
 * as the README starts it. ScriptWebView keeps every script with its callback so a test answers
 * it, fires visual state callbacks and reports a finished page; ServiceWorkers gives Capacitor a
 * service worker controller; Cookies counts flushes; WebMessageFeature and WebMessages report web
 * message listener support and hand the listeners that the app registers to the test.
 */
package ru.weldezo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class TestHost {
    private TestHost() {}

    /** Starts MainActivity (create, start, resume, visible) on a WebView of the given version. */
    static ActivityController<MainActivity> start(String webViewVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(info);
        Cookies.flushes = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of the AppSettings plugin as the site's JavaScript does, and waits for it. */
    static void callPlugin(Bridge bridge, String method, String options) throws InterruptedException {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"AppSettings\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Dispatches bar insets (8 at the left, top, bottom) and, when ime is above 0, a shown keyboard
     * of that height to the decor view; returns the insets it hands down to its children.
     */
    static WindowInsetsCompat dispatch(View decor, int top, int bottom, int ime) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(8, top, 0, bottom))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .setVisible(WindowInsetsCompat.Type.ime(), ime > 0)
            .build();
        return ViewCompat.dispatchApplyWindowInsets(decor, insets);
    }

    /** The launch cover: the WebView over the main one, or null once it is gone. */
    static WebView cover(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof WebView ? (WebView) top : null;
    }

    /** Whether the bars are in own-screen mode: a black window with light icons. */
    static boolean ownScreen(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        return ((ColorDrawable) decor.getBackground()).getColor() == Color.BLACK
            && !WindowCompat.getInsetsController(window, decor).isAppearanceLightStatusBars();
    }

    /** A main-frame GET request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The text of a response that the app serves. */
    static String body(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Answers the oldest unanswered script that contains part; false when there is none. */
    static boolean answer(WebView view, String part, String result) {
        ScriptWebView shadow = Shadow.extract(view);
        for (Iterator<Object[]> it = shadow.scripts.iterator(); it.hasNext(); ) {
            Object[] script = it.next();
            if (((String) script[0]).contains(part)) {
                it.remove();
                @SuppressWarnings("unchecked")
                ValueCallback<String> callback = (ValueCallback<String>) script[1];
                if (callback != null) callback.onReceiveValue(result);
                idle();
                return true;
            }
        }
        return false;
    }

    /** The last script containing part that the view was given, or null. */
    static String lastScript(WebView view, String part) {
        ScriptWebView shadow = Shadow.extract(view);
        String last = null;
        for (String script : shadow.all) {
            if (script.contains(part)) last = script;
        }
        return last;
    }

    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        final List<Object[]> scripts = new ArrayList<>();
        final List<String> all = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            all.add(script);
            scripts.add(new Object[] {script, callback});
        }

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(CookieManager.class)
    public static class Cookies {
        static int flushes;
        private static final CookieManager INSTANCE = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return INSTANCE;
        }
    }

    @Implements(WebViewFeature.class)
    public static class WebMessageFeature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.VISUAL_STATE_CALLBACK.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class WebMessages {
        static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        static final Map<String, Set<String>> origins = new HashMap<>();

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> allowed,
                WebViewCompat.WebMessageListener listener) {
            listeners.put(name, listener);
            origins.put(name, allowed);
        }
    }
}
