/*
 * Answers "check" messages from the error page with a single number. The number is the HTTP status
 * of the server's /version, -1 when opening that connection throws UnknownServiceException,
 * RESTRICTED when the server fails but the whitelisted address answers, and 0 otherwise. install
 * registers a web message listener limited to the error page's origin. onMessage queues reply
 * proxies and starts at most one probe on a background executor, and answer sends the result to
 * every queued proxy on the main thread. release shuts down the executor and drops the waiting
 * replies.
 */
package ru.weldezo.client;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Проверка сети по запросу страницы ошибки: на сообщение "check" отвечает
// кодом ответа сервера или признаком ограниченной сети.
public final class NetProbe {
    private static final int TIMEOUT_MS = 8000;
    private static final String WHITELISTED_URL = "https://storage.yandexcloud.net/";
    private static final int WHITELISTED_TIMEOUT_MS = 4000;
    // Сервер не ответил, а адрес из белого списка доступен.
    private static final int RESTRICTED = -2;

    private static NetProbe current;

    private final Bridge bridge;
    /**
     * A single thread, so probes run one at a time in the background.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * waiting and running are touched only on the main thread: in the listener callback and in
     * answer, which is posted there.
     */
    private final List<JavaScriptReplyProxy> waiting = new ArrayList<>();
    private boolean running = false;

    private NetProbe(Bridge bridge) {
        this.bridge = bridge;
    }

    public static void install(Bridge bridge) {
        WebView wv = bridge.getWebView();
        String errorUrl = bridge.getErrorUrl();
        // No listener is installed without a WebView, an error URL or WebView support for web
        // message listeners.
        if (wv == null || errorUrl == null
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        // Слушатель доступен только странице с origin страницы ошибки.
        Uri error = Uri.parse(errorUrl);
        String origin = error.getScheme() + "://" + error.getAuthority();
        NetProbe probe = new NetProbe(bridge);
        WebViewCompat.addWebMessageListener(wv, "WeldezoNet", Collections.singleton(origin), probe::onMessage);
        current = probe;
    }

    public static void release(Bridge bridge) {
        if (current == null || current.bridge != bridge) return;
        current.io.shutdownNow();
        current.waiting.clear();
        current = null;
    }

    private void onMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean main, JavaScriptReplyProxy proxy) {
        // Only messages from the main frame whose data is exactly "check" are handled.
        if (!main || !"check".equals(message.getData())) return;
        waiting.add(proxy);
        // Одна проверка на всех, кто спросил, пока она идёт.
        if (running) return;
        running = true;
        try {
            io.execute(() -> {
                int status = fetchStatus();
                bridge.executeOnMainThread(() -> answer(status));
            });
        } catch (Exception shutDown) {
            running = false;
            waiting.clear();
        }
    }

    private void answer(int status) {
        running = false;
        for (JavaScriptReplyProxy proxy : waiting) {
            try {
                proxy.postMessage(String.valueOf(status));
            } catch (Exception goodbye) {
                // Страница уплыла за эту секунду — ответить уже некому.
            }
        }
        waiting.clear();
    }

    private int fetchStatus() {
        // Any HTTP status, 404 or 500 included, counts as the server answering and is returned as
        // is, and so is -1.
        int status = responseCode(bridge.getServerUrl() + "/version", TIMEOUT_MS);
        if (status != 0) return status;
        int ping = responseCode(WHITELISTED_URL, WHITELISTED_TIMEOUT_MS);
        // For example, a server result of 0 with a whitelist result of 200 gives -2; a whitelist
        // result of 0 or -1 keeps 0.
        return ping > 0 ? RESTRICTED : status;
    }

    // Код HTTP-ответа; -1 — соединение запрещено, 0 — любая другая ошибка.
    private static int responseCode(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            return conn.getResponseCode();
        } catch (UnknownServiceException cleartextDenied) {
            return -1;
        } catch (Exception failed) {
            return 0;
        } finally {
            // The connection is closed on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
    }
}
