/*
 * Sets the status- and navigation-bar icon contrast and the decor-view background from three
 * sources of state kept in static fields: the own-screen flag, the edge-to-edge flag and the
 * darkness the site reported for its top and bottom. Every setter stores its value and then calls
 * apply at once, so the result always reflects the latest combination whatever order the calls
 * come in. The own screen outranks edge mode, and the site's reported darkness is consulted only
 * in edge mode.
 */
package ru.weldezo.client;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

// Иконки на системных барах и фон decor-view: собственный чёрный экран
// (лоадер, страница ошибки), сайт под барами (edge-to-edge) или обычная тема.
final class BarsStyle {
    // Тёмный ли верх и низ сайта; null — сайт не сказал, решает тема.
    private static Boolean siteTopDark = null;
    private static Boolean siteBottomDark = null;
    private static boolean ownScreen = false;
    private static boolean edge = false;

    static void setSite(Bridge bridge, Boolean siteTopDark, Boolean siteBottomDark) {
        BarsStyle.siteTopDark = siteTopDark;
        BarsStyle.siteBottomDark = siteBottomDark;
        apply(bridge);
    }

    static void resetSite(Bridge bridge) {
        setSite(bridge, null, null);
    }

    // Лоадер и страница ошибки живут на собственном чёрном экране.
    static void setOwnScreen(Bridge bridge, boolean own) {
        ownScreen = own;
        apply(bridge);
    }

    static void setEdge(Bridge bridge, boolean edge) {
        BarsStyle.edge = edge;
        apply(bridge);
    }

    /**
     * Recomputes everything from the fields on each call, and does nothing while the bridge has no
     * activity.
     */
    static void apply(Bridge bridge) {
        Activity activity = bridge.getActivity();
        if (activity == null) return;
        Window window = activity.getWindow();
        View decor = window.getDecorView();

        int uiMode = activity.getResources().getConfiguration().uiMode;
        boolean themeNight = (uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;

        boolean statusDark;
        boolean navDark;
        if (ownScreen) {
            statusDark = true;
            navDark = true;
        } else if (edge) {
            // A null site value falls back to the theme. For example, siteTopDark null in night
            // theme gives statusDark true, so the status bar gets light icons.
            statusDark = siteTopDark != null ? siteTopDark : themeNight;
            navDark = siteBottomDark != null ? siteBottomDark : themeNight;
        } else {
            statusDark = themeNight;
            navDark = themeNight;
        }

        int background;
        if (ownScreen) {
            background = Color.BLACK;
        } else {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
            // The resolved windowBackground is used as a plain color value.
            background = value.data;
        }
        // Must be read before the next line, which always replaces the background with a
        // ColorDrawable.
        boolean filled = decor.getBackground() instanceof ColorDrawable;
        decor.setBackgroundColor(background);
        // Фон только что стал цветом — инсеты запрашиваем заново.
        if (!filled) {
            ViewCompat.requestApplyInsets(decor);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        // A light appearance means dark icons, so a dark area gets light icons.
        controller.setAppearanceLightStatusBars(!statusDark);
        controller.setAppearanceLightNavigationBars(!navDark);
    }

    private BarsStyle() {}
}
