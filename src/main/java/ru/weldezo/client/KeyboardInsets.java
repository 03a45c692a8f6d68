/*
 * Makes the window draw behind the system bars. A root-view insets listener then decides, per
 * page, whether the WebView content lies under the bars (edge) or is padded away from them, and
 * how the keyboard shifts it. install must run first: it makes the bars transparent, creates the
 * single static instance and registers its listeners, and setOverlay and release act on that
 * instance. Page events update edgePage through EDGE_JS, which in turn updates BarsStyle and
 * requests a new insets pass. Each pass pads the decor view, rewrites the bar insets handed down
 * and copies them into CSS variables.
 */
package ru.weldezo.client;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public final class KeyboardInsets {
    // Страница хочет лежать под барами: viewport-fit=cover в последнем meta viewport
    // или meta weldezo-edge.
    private static final String EDGE_JS = "(function(){var m=document.querySelectorAll('meta[name=viewport]');return (m.length>0&&m[m.length-1].content.indexOf('viewport-fit=cover')>=0)||!!document.querySelector('meta[name=weldezo-edge]');})()";
    // Мажорная версия WebView, с которой страницу кладём под бары.
    private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_FIX = 140;
    // Мажорная версия WebView, с которой нижний инсет отдаётся и при открытой клавиатуре.
    private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX = 144;

    /**
     * The one active instance. release clears it only for the matching bridge, so a release from
     * an older bridge does not drop a newer install.
     */
    private static KeyboardInsets instance;

    private final Bridge bridge;
    private final View root;
    private final int webViewMajor;
    /**
     * Starts true, so until the first page has been checked edge() depends only on the WebView
     * version.
     */
    private boolean edgePage = true;
    /**
     * When true, the keyboard does not shrink the page.
     */
    private boolean overlay = false;

    private KeyboardInsets(Bridge bridge) {
        this.bridge = bridge;
        this.root = bridge.getActivity().getWindow().getDecorView();
        this.webViewMajor = readWebViewMajor(bridge);
    }

    public static void install(Bridge bridge) {
        Window window = bridge.getActivity().getWindow();
        // Lets the decor view receive the raw bar insets, so the listener below decides all
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        instance = new KeyboardInsets(bridge);
        instance.attach();
        // At this point edgePage is still true, so the initial edge mode follows the WebView
        // version alone.
        BarsStyle.setEdge(bridge, instance.edge());
    }

    public static void setOverlay(boolean above) {
        KeyboardInsets target = instance;
        if (target == null) return;
        // May be called from any thread; the change is posted to the main thread, where the insets
        // listener reads overlay.
        target.bridge.executeOnMainThread(() -> target.applyOverlay(above));
    }

    public static void release(Bridge bridge) {
        if (instance != null && instance.bridge == bridge) {
            instance = null;
        }
    }

    private void applyOverlay(boolean above) {
        // An unchanged mode triggers no extra insets pass.
        if (overlay == above) return;
        overlay = above;
        ViewCompat.requestApplyInsets(root);
    }

    private boolean edge() {
        return webViewMajor >= WEBVIEW_VERSION_WITH_SAFE_AREA_FIX && edgePage;
    }

    private void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                super.onPageStarted(view);
                // Each new page starts without overlay and without site bar colors, so the
                // previous page's choices do not carry over.
                applyOverlay(false);
                BarsStyle.resetSite(bridge);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                WebView wv = bridge.getWebView();
                if (wv == null) return;
                wv.evaluateJavascript(EDGE_JS, result -> {
                    // evaluateJavascript returns JSON text, so a boolean true arrives as "true";
                    // false, null or an error result all count as a non-edge page.
                    edgePage = "true".equals(result);
                    BarsStyle.setEdge(bridge, edge());
                    ViewCompat.requestApplyInsets(root);
                });
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            boolean edge = edge();
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Клавиатура в режиме overlay места у страницы не отнимает.
            boolean showIme = imeVisible && !overlay;

            if (edge) {
                // Страница под барами: верх и низ отдаются ей как safe-area.
                v.setPadding(bars.left, 0, bars.right, showIme ? ime.bottom : 0);
                // Children see only the top and bottom bar insets. Left and right are zero because
                // the padding already takes them.
                WindowInsetsCompat result = new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                        Insets.of(0, bars.top, 0, bottomInset(bars, imeVisible)))
                    .build();
                injectSafeAreaCss(result);
                return result;
            }
            // Without edge mode, the padding covers every bar, and a shown keyboard's height
            // replaces the navigation bar's. For example, ime.bottom 900 and bars.bottom 60 give a
            // bottom padding of 900.
            v.setPadding(bars.left, bars.top, bars.right, showIme ? ime.bottom : bars.bottom);
            // All bar insets are zeroed for children because the padding above has already applied
            // them.
            WindowInsetsCompat result = new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                    Insets.NONE)
                .build();
            injectSafeAreaCss(result);
            return result;
        });
    }

    // Переносит инсеты в css-переменные --safe-area-inset-* (в dp).
    private void injectSafeAreaCss(WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        float density = bridge.getActivity().getResources().getDisplayMetrics().density;
        // Pixels are converted to dp with truncation. For example, 84 px at density 2.625 gives
        // 32.
        int top = (int) (bars.top / density);
        int right = (int) (bars.right / density);
        // The bottom variable is 0 whenever the keyboard is visible, whatever the insets carry.
        int bottom = (int) ((imeVisible ? 0 : bars.bottom) / density);
        int left = (int) (bars.left / density);
        // The script is run from the main thread, where WebView calls belong.
        bridge.executeOnMainThread(() -> {
            WebView wv = bridge.getWebView();
            if (wv == null) return;
            wv.evaluateJavascript(String.format(Locale.US,
                "try{var s=document.documentElement.style;s.setProperty('--safe-area-inset-top','%dpx');s.setProperty('--safe-area-inset-right','%dpx');s.setProperty('--safe-area-inset-bottom','%dpx');s.setProperty('--safe-area-inset-left','%dpx');}catch(e){}",
                top, right, bottom, left), null);
        });
    }

    private int bottomInset(Insets bars, boolean imeVisible) {
        // Below version 144 an open keyboard zeroes the bottom inset. For example, version 120
        // with the keyboard open gives 0, while version 144 gives bars.bottom.
        if (webViewMajor < WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX && imeVisible) {
            return 0;
        }
        return bars.bottom;
    }

    // Мажорная версия установленного WebView; 0, если не узнать.
    private static int readWebViewMajor(Bridge bridge) {
        try {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(bridge.getContext());
            if (info != null && info.versionName != null) {
                // For example, "124.0.6367.82" gives 124. A missing package or a parse failure
                // falls through to 0, which keeps edge() false.
                return Integer.parseInt(info.versionName.split("\\.")[0]);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }
}
