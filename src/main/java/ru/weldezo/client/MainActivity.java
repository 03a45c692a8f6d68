/*
 * Hosts the Capacitor web app, registering one custom plugin at startup and writing WebView
 * cookies to storage whenever the activity pauses.
 */
package ru.weldezo.client;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
      // Registration must come before super.onCreate, which builds the bridge from the plugins
      // registered so far.
      registerPlugin(AppSettingsPlugin.class);
      super.onCreate(savedInstanceState);
  }

  @Override
  public void onPause() {
      super.onPause();
      // Чтобы не потерять куки при закрытии
      CookieManager.getInstance().flush();
  }
}
