/*
 * Covers the app's main WebView with a separate WebView that shows a bundled launch page. The
 * cover is removed once the main WebView has loaded and its background picture has appeared, or
 * once a time limit passes. show creates the single static instance, and attach builds the view
 * and hooks into the bridge's page events. onPageLoaded triggers leave, which schedules waitPhoto
 * polling and a hard-deadline fade; fade animates the view out, and remove destroys it. The flags
 * leaving, fading and polling stop these overlapping timers from repeating a step, a null view
 * means the overlay is gone, and BarsStyle's own-screen mode stays on while the overlay or the
 * error page is showing.
 */
package ru.weldezo.client;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

// Лоадер поверх WebView из локальной страницы launch.html. Исчезает фадом,
// когда страница загрузилась и её фоновая картинка проявилась полностью.
public final class LaunchOverlay {
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * The asset loader below maps the /assets/ path on this host to the app's assets, so this
     * serves public/launch.html from them.
     */
    private static final String LAUNCH_URL = "https://" + ASSET_HOST + "/assets/public/launch.html";
    /**
     * Used both as the delay before the fallback poll and as part of the hard deadline.
     */
    private static final long FADE_FALLBACK_MS = 1000L;
    // Сколько после загрузки ждать фоновую картинку страницы.
    private static final long PHOTO_WAIT_MS = 1500L;

    // 'none' — картинки нет, 'ready' — фон проявился полностью, 'wait' — ещё нет.
    private static final String SITE_PHOTO_JS =
        "(function(){if(!document.querySelector('img.cb-splashlogo'))return'none';"
        + "var b=document.querySelector('[style*=\"login-bg\"]');"
        + "return b&&parseFloat(getComputedStyle(b).opacity)>=0.99?'ready':'wait';})()";

    /**
     * The active overlay. release acts only when its bridge matches.
     */
    private static LaunchOverlay current;

    private final Bridge bridge;
    /**
     * Fixed at construction and reported to the launch page through elapsed().
     */
    private final long startedAt = SystemClock.uptimeMillis();

    private boolean leaving = false;
    private boolean fading = false;
    private boolean polling = false;
    private boolean onErrorPage = false;
    private WebView view;

    private LaunchOverlay(Bridge bridge) {
        this.bridge = bridge;
    }

    public static void show(Bridge bridge) {
        current = new LaunchOverlay(bridge);
        current.attach();
    }

    public static void release(Bridge bridge) {
        if (current == null || current.bridge != bridge) return;
        // Passing false removes the view without touching BarsStyle.
        current.remove(false);
        current = null;
    }

    private void attach() {
        ViewGroup content = bridge.getActivity().findViewById(android.R.id.content);
        if (content == null) return;

        // Страница лоадера и её ресурсы отдаются из assets приложения.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(bridge.getContext()))
            .build();

        view = new WebView(bridge.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Every request goes through the asset loader, which returns null for URLs outside
                // its host and path; the WebView then loads those as usual.
                return loader.shouldInterceptRequest(req.getUrl());
            }

            // Никаких переходов из лоадера.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the app has handled the renderer loss; the dead
                // view is dropped and the bars are restored.
                remove(true);
                return true;
            }
        });

        view.addJavascriptInterface(new Js(), "WeldezoLaunch");
        content.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        view.loadUrl(LAUNCH_URL);
        bridge.executeOnMainThread(() -> {
            // Checked because the overlay may already have been removed by the time this runs.
            if (view != null) BarsStyle.setOwnScreen(bridge, true);
        });

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView v, String url) {
                String errorUrl = bridge.getErrorUrl();
                // While the overlay is up, own-screen mode stays on; once it is gone, the mode
                // follows whether the main WebView shows the error page.
                onErrorPage = errorUrl != null && errorUrl.equals(url);
                if (view == null) BarsStyle.setOwnScreen(bridge, onErrorPage);
            }

            @Override
            public void onPageLoaded(WebView v) {
                // leaving ensures that only the first page load starts the exit.
                if (view != null && !leaving) leave(v);
            }
        });
    }

    private void leave(WebView v) {
        leaving = true;
        // Общий срок ожидания фоновой картинки страницы.
        long deadline = SystemClock.uptimeMillis() + PHOTO_WAIT_MS;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            // Polling starts either when the first frame after the load is drawn or after the
            // fallback delay; the later call returns early while a poll is running or a fade has
            // begun.
            WebViewCompat.postVisualStateCallback(v, 1, id -> waitPhoto(v, deadline));
        }
        // Запасной запуск ожидания, если кадр так и не придёт.
        v.postDelayed(() -> waitPhoto(v, deadline), FADE_FALLBACK_MS);
        // Крайний срок: лоадер гаснет в любом случае.
        v.postDelayed(this::fade, PHOTO_WAIT_MS + FADE_FALLBACK_MS);
    }

    private void waitPhoto(WebView v, long deadline) {
        if (fading || view == null || polling) return;
        polling = true;
        v.evaluateJavascript(SITE_PHOTO_JS, result -> {
            polling = false;
            // The result arrives JSON-quoted, so "wait" is compared with its quotes. A wait result
            // retries every 80 ms until the deadline; 'none', 'ready', an error or a passed
            // deadline all go on to the fade.
            if ("\"wait\"".equals(result) && SystemClock.uptimeMillis() < deadline) {
                v.postDelayed(() -> waitPhoto(v, deadline), 80);
                return;
            }
            // Гаснем после того, как страница отрисует кадр.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
                WebViewCompat.postVisualStateCallback(v, 2, id -> fade());
            } else {
                fade();
            }
        });
    }

    private void fade() {
        if (fading || view == null) return;
        fading = true;
        // A 220 ms fade ends in remove(true), which restores the bars.
        view.animate().alpha(0f).setDuration(220).withEndAction(() -> remove(true)).start();
    }

    private void remove(boolean restoreBars) {
        WebView v = view;
        if (v == null) return;
        // Clearing view first makes remove run only once and tells every pending callback that the
        // overlay is gone.
        view = null;
        leaving = true;
        // Stops a running fade when removal comes from release or a renderer loss.
        v.animate().cancel();
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) parent.removeView(v);
        v.destroy();
        // After removal, own-screen mode stays on only if the main WebView is showing the error
        // page.
        if (restoreBars) BarsStyle.setOwnScreen(bridge, onErrorPage);
    }

    /**
     * Methods exposed to the launch page's JavaScript as WeldezoLaunch. They are called off the
     * main thread, so retry posts its work to the main thread.
     */
    private final class Js {
        // Сколько миллисекунд прошло с создания лоадера.
        @JavascriptInterface
        public long elapsed() {
            return SystemClock.uptimeMillis() - startedAt;
        }

        // Перезагрузить приложение в основном WebView, пока лоадер на экране.
        @JavascriptInterface
        public void retry() {
            bridge.executeOnMainThread(() -> {
                // Ignored once the overlay has started leaving or has been removed.
                if (leaving || view == null) return;
                WebView wv = bridge.getWebView();
                if (wv == null) return;
                wv.stopLoading();
                wv.loadUrl(bridge.getAppUrl());
            });
        }
    }
}
