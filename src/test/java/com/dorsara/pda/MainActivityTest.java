package com.dorsara.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherActivityStartsTheBridgeWithBothPluginsAndLoadsTheApp() throws Exception {
    // With a null address, no Wi-Fi DHCP info is set, and the launcher activity has already run
    // through setup.
    AppHost app = AppHost.start(null);
    Bridge bridge = app.activity.getBridge();
    assertTrue(bridge.getPlugin("LanDiscover").getInstance() instanceof LanDiscoverPlugin);
    assertTrue(bridge.getPlugin("SafeArea").getInstance() instanceof SafeAreaPlugin);
    assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
  }
}
