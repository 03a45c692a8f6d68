/*
 * Checks how the launch cover leaves and what it offers. startApp builds the app with the cover as
 * the top view and the bars in own-screen mode; firstPageLoaded finishes the main page, after
 * which the app sends the main view a script containing PHOTO that the test answers. The cover
 * fades out once the answer is ready, keeps asking while it is wait, and leaves at fixed
 * deadlines, or at once when its renderer dies.
 */
package ru.weldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchOverlayTest {
    private static final String PHOTO = "cb-splashlogo";

    private MainActivity activity;
    private WebView main;
    private WebView cover;

    @Before
    public void startApp() {
        activity = TestHost.start("144.0.7000.1").get();
        main = activity.getBridge().getWebView();
        cover = TestHost.cover(activity);
        assertNotNull(cover);
        assertTrue(TestHost.ownScreen(activity));
    }

    private void firstPageLoaded() {
        shadowOf(main).getWebViewClient().onPageFinished(main, "http://localhost:3000/");
        TestHost.idle();
    }

    /**
     * Moves the main looper's clock forward, running the cover's timers and its fade.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gone means detached from the view tree and no longer in own-screen mode.
     */
    private void assertGone() {
        assertNull(cover.getParent());
        assertFalse(TestHost.ownScreen(activity));
    }

    @Test
    public void leavesWithAFadeOnceTheSitesPictureIsReady() {
        firstPageLoaded();
        assertTrue(TestHost.answer(main, PHOTO, "\"ready\""));
        // 300 ms is enough for the fade to end and the cover to be removed.
        advance(300);
        assertGone();
    }

    @Test
    public void pollsWhileThePictureWaitsUntilTheDeadline() {
        firstPageLoaded();
        assertTrue(TestHost.answer(main, PHOTO, "\"wait\""));
        advance(80);
        // A second pending wait script proves the app asked again after about 80 ms.
        assertTrue(TestHost.answer(main, PHOTO, "\"wait\""));
        advance(1450);
        // At 80 + 1450 = 1530 ms the cover is still fully opaque.
        assertEquals(1f, cover.getAlpha(), 0f);
        // Past the 1500 ms deadline a 'wait' goes on to the fade.
        assertTrue(TestHost.answer(main, PHOTO, "\"wait\""));
        advance(300);
        assertGone();
    }

    @Test
    public void leavesAtTheHardDeadlineWithoutAnAnswer() {
        firstPageLoaded();
        advance(2400);
        // With no answer at all the cover is still attached at 2400 ms but gone by 2800 ms.
        assertNotNull(cover.getParent());
        advance(400);
        assertGone();
    }

    @Test
    public void rendererCrashRemovesTheCoverAtOnce() {
        shadowOf(cover).getWebViewClient().onRenderProcessGone(cover, null);
        assertGone();
    }

    @Test
    public void retryReloadsTheAppWhileTheCoverIsUp() throws Exception {
        // retry and elapsed are looked up by reflection on the WeldezoLaunch object that the
        // cover's page calls; setAccessible lets the test invoke them.
        Object launch = shadowOf(cover).getJavascriptInterface("WeldezoLaunch");
        Method retry = launch.getClass().getMethod("retry");
        Method elapsed = launch.getClass().getMethod("elapsed");
        retry.setAccessible(true);
        elapsed.setAccessible(true);
        advance(500);
        assertTrue((long) elapsed.invoke(launch) >= 500);

        main.loadUrl("about:blank");
        retry.invoke(launch);
        TestHost.idle();
        // Before the first page finishes, retry on a blank main view reloads the server URL.
        assertEquals("http://localhost:3000", shadowOf(main).getLastLoadedUrl());

        firstPageLoaded();
        main.loadUrl("about:blank");
        retry.invoke(launch);
        TestHost.idle();
        // After the first page has finished, the same retry leaves about:blank in place.
        assertEquals("about:blank", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void launchPageIsServedFromTheAssets() throws Exception {
        String url = shadowOf(cover).getLastLoadedUrl();
        // The cover's own client must answer the URL it loaded with a page that calls
        // WeldezoLaunch.retry().
        WebResourceResponse page = shadowOf(cover).getWebViewClient()
            .shouldInterceptRequest(cover, TestHost.request(url));
        assertTrue(TestHost.body(page).contains("WeldezoLaunch.retry()"));
    }
}
