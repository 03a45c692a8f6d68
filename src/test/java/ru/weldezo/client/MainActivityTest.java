/*
 * Runs MainActivity through its lifecycle with the controller from TestHost.start and checks the
 * state at startup and teardown. The AppSettings plugin is registered, the main WebView loads the
 * server URL, and the launch cover is the top view. Destroy detaches the cover while the window
 * stays in own-screen mode, and a pause flushes the cookies once.
 */
package ru.weldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheSiteUnderTheLaunchCoverAndDestroyReleases() {
        ActivityController<MainActivity> controller = TestHost.start("120.0.6099.1");
        MainActivity activity = controller.get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("AppSettings"));
        assertEquals("http://localhost:3000", shadowOf(bridge.getWebView()).getLastLoadedUrl());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is drawn on top, so the cover is there when it is not
        // the bridge's WebView.
        View top = content.getChildAt(content.getChildCount() - 1);
        assertNotSame(bridge.getWebView(), top);
        assertEquals("https://appassets.androidplatform.net/assets/public/launch.html",
            shadowOf((WebView) top).getLastLoadedUrl());
        // Below WebView 140 no page lies under the bars, so KeyboardInsets pads the decor view.
        View decor = activity.getWindow().getDecorView();
        TestHost.dispatch(decor, 50, 30, 0);
        assertEquals(50, decor.getPaddingTop());

        controller.pause().stop().destroy();
        assertNull(top.getParent());
        // Even after the cover is detached, the window stays black with light icons.
        assertTrue(TestHost.ownScreen(activity));
    }

    @Test
    public void pauseWritesTheCookies() {
        ActivityController<MainActivity> controller = TestHost.start("144.0.7000.1");
        controller.pause();
        // TestHost.start resets the counter, so this single flush comes from pause.
        assertEquals(1, TestHost.Cookies.flushes);
    }
}
