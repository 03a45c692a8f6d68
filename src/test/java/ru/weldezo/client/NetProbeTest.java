/*
 * Exercises the WeldezoNet web message channel that the error page uses to ask whether the site's
 * server answers. The config instruments androidx.webkit and installs TestHost's feature and
 * listener shadows, so the app's listener lands in WebMessages.listeners. ask then calls that
 * listener as the page would, and serve runs an HttpServer on the port of the bridge's server URL
 * whose /version handler can be held back with a latch. The tests check that concurrent checks
 * share one request, that only main-frame check messages are answered, and that a connection error
 * shows the error page in own-screen mode.
 */
package ru.weldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit",
    shadows = {TestHost.WebMessageFeature.class, TestHost.WebMessages.class})
public class NetProbeTest {
    private MainActivity activity;
    private Bridge bridge;
    private WebView main;
    private HttpServer server;

    @Before
    public void startApp() {
        activity = TestHost.start("144.0.7000.1").get();
        bridge = activity.getBridge();
        main = bridge.getWebView();
    }

    @After
    public void stopServer() {
        // Tests that call serve stop the server here, so the port is free for the next test.
        if (server != null) server.stop(0);
    }

    /** Starts the site's server on server.url's port; /version answers once release opens. */
    private AtomicInteger serve(CountDownLatch release) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Binding to the server URL's port makes the app's probe reach this handler; a backlog of
        // 0 lets the system pick the default.
        server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(bridge.getServerUrl()).getPort()), 0);
        server.createContext("/version", exchange -> {
            requests.incrementAndGet();
            try {
                // Blocks for up to 5 s on the latch, so a test can send more checks while this
                // request is still open; the handler then answers 200 with no body (length -1).
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return requests;
    }

    /** Posts data to WeldezoNet as the error page would; the returned list gets the answers. */
    private List<String> ask(String data, boolean mainFrame) {
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { answers.add(message); }
            // Only string answers are collected; byte answers are ignored.
            @Override public void postMessage(byte[] message) {}
        };
        WebViewCompat.WebMessageListener listener = TestHost.WebMessages.listeners.get("WeldezoNet");
        // The source origin matches the single allowed origin asserted in
        // askersDuringOneProbeShareTheServersStatus.
        listener.onPostMessage(main, new WebMessageCompat(data), Uri.parse("https://localhost"), mainFrame, proxy);
        return answers;
    }

    private static void awaitAnswer(List<String> answers) throws InterruptedException {
        // Waits at most 300 × 20 ms = 6 s, idling the main looper each round so answers posted to
        // it arrive; on timeout it returns quietly and the assertions fail.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            TestHost.idle();
        }
    }

    @Test
    public void askersDuringOneProbeShareTheServersStatus() throws Exception {
        assertEquals(Collections.singleton("https://localhost"), TestHost.WebMessages.origins.get("WeldezoNet"));
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = serve(release);
        List<String> first = ask("check", true);
        // Both checks arrive while the single request is still held by the latch.
        List<String> second = ask("check", true);
        release.countDown();
        awaitAnswer(first);
        assertEquals(List.of("200"), first);
        assertEquals(List.of("200"), second);
        // Both askers got the same 200, and the server counted only one /version request.
        assertEquals(1, requests.get());
    }

    @Test
    public void onlyMainFrameChecksAreAnsweredAndNoServerGivesZero() throws Exception {
        List<String> other = ask("ping", true);
        List<String> subFrame = ask("check", false);
        // No server was started, so nothing listens on the port.
        List<String> check = ask("check", true);
        awaitAnswer(check);
        assertEquals(List.of("0"), check);
        assertTrue(other.isEmpty());
        // A non-check message and a sub-frame check never get an answer, while the main-frame
        // check gets 0.
        assertTrue(subFrame.isEmpty());
    }

    @Test
    public void errorPageIsShownInOwnScreenOnceTheCoverIsGone() throws Exception {
        String errorUrl = bridge.getErrorUrl();
        WebViewClient client = shadowOf(main).getWebViewClient();
        // A connection error on the server URL must send the main view to the bridge's error URL.
        client.onReceivedError(main, TestHost.request(bridge.getServerUrl()), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(errorUrl, shadowOf(main).getLastLoadedUrl());
        // The local server serves the error page, which posts check on WeldezoNet.
        String page = TestHost.body(bridge.getLocalServer().shouldInterceptRequest(TestHost.request(errorUrl)));
        assertTrue(page.contains("WeldezoNet.postMessage('check')"));

        client.onPageCommitVisible(main, errorUrl);
        WebView cover = TestHost.cover(activity);
        shadowOf(cover).getWebViewClient().onRenderProcessGone(cover, null);
        // The error page is committed and the cover's renderer is gone, and the window is still in
        // own-screen mode.
        assertTrue(TestHost.ownScreen(activity));
        client.onPageCommitVisible(main, bridge.getServerUrl());
        // Committing the site's own URL afterwards ends own-screen mode.
        assertFalse(TestHost.ownScreen(activity));
    }
}
