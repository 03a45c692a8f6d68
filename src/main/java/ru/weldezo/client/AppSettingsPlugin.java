/*
 * The app's Capacitor plugin, JavaScript name AppSettings. load starts the insets handling, the
 * launch cover and the network check for the bridge, and handleOnDestroy releases them. The site
 * calls setKeyboardOverlay and setSiteBars to pick the keyboard mode and tell how dark its top
 * and bottom are.
 */
package ru.weldezo.client;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {

    @Override
    public void load() {
        // Posted: the bridge builder replaces the bridge's WebView listeners after the plugins
        // load, so the listeners are added once the bridge is built.
        bridge.executeOnMainThread(() -> {
            KeyboardInsets.install(bridge);
            LaunchOverlay.show(bridge);
            NetProbe.install(bridge);
        });
    }

    @Override
    protected void handleOnDestroy() {
        KeyboardInsets.release(bridge);
        LaunchOverlay.release(bridge);
        NetProbe.release(bridge);
    }

    // { above: boolean } — клавиатура поверх страницы, не сжимая её.
    @PluginMethod
    public void setKeyboardOverlay(PluginCall call) {
        KeyboardInsets.setOverlay(call.getBoolean("above", false));
        call.resolve();
    }

    // { topDark?: boolean, bottomDark?: boolean } — тёмные ли верх и низ сайта.
    @PluginMethod
    public void setSiteBars(PluginCall call) {
        Boolean topDark = call.getBoolean("topDark");
        Boolean bottomDark = call.getBoolean("bottomDark");
        bridge.executeOnMainThread(() -> BarsStyle.setSite(bridge, topDark, bottomDark));
        call.resolve();
    }
}
