/*
 * Registers both custom plugins before the bridge starts, then lets the WebView extend under
 * system bars so SafeArea insets control padding.
 */
package com.dorsara.pda;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge loads them.
    registerPlugin(LanDiscoverPlugin.class);
    registerPlugin(SafeAreaPlugin.class);
    super.onCreate(savedInstanceState);
    // WebView ocupa todo el ancho/alto util (incluye zonas de sistema).
    if (getWindow() != null) {
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
  }
}
