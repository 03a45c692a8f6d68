/*
 * Drives the main WebView through page starts, inset dispatches and AppSettings plugin calls, then
 * reads the decor view's padding, the insets it passes down, the CSS scripts sent to the page and
 * the bar icon appearance. Each test builds the app with start and opens a page with page, whose
 * boolean is the answer to the viewport-fit=cover script. Edge pages keep the bar insets for the
 * page and get bottom padding only from a keyboard, while other pages are padded by every bar. The
 * site's keyboard overlay and bar report last only until the next page.
 */
package ru.weldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InsetsAndBarsTest {
    private static final int BARS = WindowInsetsCompat.Type.systemBars();

    private MainActivity activity;
    private Bridge bridge;
    private View decor;

    /**
     * Each call builds a new activity and replaces the fields, so one test can run on two WebView
     * versions; withCover false reports the cover's renderer gone so its own-screen mode does not
     * outrank the site's bar report.
     */
    private void start(String webViewVersion, boolean withCover) {
        activity = TestHost.start(webViewVersion).get();
        bridge = activity.getBridge();
        decor = activity.getWindow().getDecorView();
        if (!withCover) {
            WebView cover = TestHost.cover(activity);
            shadowOf(cover).getWebViewClient().onRenderProcessGone(cover, null);
        }
    }

    /** A new page in the main WebView; edge is EDGE_JS's answer for it. */
    private void page(boolean edge) {
        WebView main = bridge.getWebView();
        WebViewClient client = shadowOf(main).getWebViewClient();
        // onPageStarted followed by onPageCommitVisible marks a new page, which is what resets the
        // overlay and bar report in the tests below.
        client.onPageStarted(main, "http://localhost:3000/", null);
        client.onPageCommitVisible(main, "http://localhost:3000/");
        // The assertTrue fails if the app sent no script containing viewport-fit=cover for this
        // page.
        assertTrue(TestHost.answer(main, "viewport-fit=cover", String.valueOf(edge)));
    }

    private void assertPadding(int left, int top, int bottom) {
        assertEquals(left, decor.getPaddingLeft());
        assertEquals(top, decor.getPaddingTop());
        assertEquals(bottom, decor.getPaddingBottom());
    }

    private void assertLightIcons(boolean status, boolean navigation) {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), decor);
        // The Light flags mean dark icons, so a true argument here expects light icons.
        assertEquals(status, !bars.isAppearanceLightStatusBars());
        assertEquals(navigation, !bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void edgePageLiesUnderTheBarsWhichGoToItsCss() {
        start("144.0.7000.1", false);
        page(true);
        // Bars of 60 at the top and 40 at the bottom, 8 at the left, no keyboard: the decor keeps
        // only the 8 px left padding and hands the full 60/40 bar insets down to the WebView.
        WindowInsetsCompat handed = TestHost.dispatch(decor, 60, 40, 0);
        assertPadding(8, 0, 0);
        assertEquals(Insets.of(0, 60, 0, 40), handed.getInsets(BARS));
        // After idle runs posted work, the last script naming --safe-area-inset-top must set both
        // variables in px from those same 60 and 40.
        TestHost.idle();
        String css = TestHost.lastScript(bridge.getWebView(), "--safe-area-inset-top");
        assertTrue(css, css.contains("'--safe-area-inset-top','60px'") && css.contains("'--safe-area-inset-bottom','40px'"));
    }

    @Test
    public void otherPagesArePaddedFromEveryBar() {
        start("144.0.7000.1", false);
        page(false);
        WindowInsetsCompat handed = TestHost.dispatch(decor, 60, 40, 0);
        assertPadding(8, 60, 40);
        // A non-edge page uses up every bar as padding, so children get Insets.NONE.
        assertEquals(Insets.NONE, handed.getInsets(BARS));
        TestHost.dispatch(decor, 60, 40, 900);
        // With a 900 px keyboard the bottom padding is 900 rather than 40 or 940, so the keyboard
        // replaces the bar height.
        assertPadding(8, 60, 900);
    }

    @Test
    public void keyboardRaisesAnEdgePageAndBelowWebView144HidesTheBottomInset() {
        start("144.0.7000.1", false);
        page(true);
        assertEquals(40, TestHost.dispatch(decor, 60, 40, 900).getInsets(BARS).bottom);
        assertPadding(8, 0, 900);

        start("143.0.7000.1", false);
        page(true);
        // On WebView 143 the same dispatch hands down a bottom bar inset of 0 instead of 40.
        assertEquals(0, TestHost.dispatch(decor, 60, 40, 900).getInsets(BARS).bottom);
    }

    @Test
    public void keyboardOverlaySetByTheSiteLastsUntilTheNextPage() throws Exception {
        start("144.0.7000.1", false);
        page(true);
        TestHost.callPlugin(bridge, "setKeyboardOverlay", "{\"above\":true}");
        TestHost.dispatch(decor, 60, 40, 900);
        // With above true the 900 px keyboard no longer pads the decor; the next page(true) brings
        // the 900 padding back.
        assertPadding(8, 0, 0);
        page(true);
        TestHost.dispatch(decor, 60, 40, 900);
        assertPadding(8, 0, 900);
    }

    @Test
    public void ownScreenOutranksTheSitesReport() throws Exception {
        start("144.0.7000.1", true);
        page(true);
        TestHost.callPlugin(bridge, "setSiteBars", "{\"topDark\":false,\"bottomDark\":false}");
        // The cover is still up, so after a report of a light top and bottom the window stays
        // black with light icons.
        assertTrue(TestHost.ownScreen(activity));
    }

    @Test
    public void onEdgePagesTheSitesReportPicksTheIconsUntilTheNextPage() throws Exception {
        start("144.0.7000.1", false);
        page(true);
        TestHost.callPlugin(bridge, "setSiteBars", "{\"topDark\":true,\"bottomDark\":false}");
        // topDark true gives light status icons and bottomDark false gives dark navigation icons.
        assertLightIcons(true, false);
        page(true);
        // The next edge page drops the report, and the default configuration then gives dark icons
        // on both bars.
        assertLightIcons(false, false);
        page(false);
        TestHost.callPlugin(bridge, "setSiteBars", "{\"topDark\":true,\"bottomDark\":true}");
        // On a non-edge page the report is ignored and the icons stay dark.
        assertLightIcons(false, false);
    }

    @Test
    @Config(qualifiers = "night")
    public void withoutAReportTheThemePicksTheIcons() throws Exception {
        start("144.0.7000.1", false);
        page(true);
        TestHost.callPlugin(bridge, "setSiteBars", "{\"bottomDark\":false}");
        // Under the night qualifier the missing topDark leaves the status icons to the theme,
        // which gives light ones, while the given bottomDark false still makes the navigation
        // icons dark.
        assertLightIcons(true, false);
    }
}
