/*
 * Tests how SafeAreaPlugin turns insets into CSS pixels. One test applies insets to the WebView
 * and reads the last script evaluated; the other asks getInsets for the root insets that the
 * status and navigation bars of AppHost produce.
 */
package com.dorsara.pda;

import static org.junit.Assert.assertEquals;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaPluginTest {

  @Test
  public void insetsReachingTheWebViewArePublishedInCssPixels() throws Exception {
    AppHost app = AppHost.start(null);
    // Settling first ensures the last script read below comes from the dispatch, not from startup.
    app.settle();
    // left 6, top 90, right 12, bottom 30 physical pixels at density 3.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(6, 90, 12, 30)).build();
    ViewCompat.dispatchApplyWindowInsets(app.webView, insets);
    app.settle();
    List<String> scripts = app.scripts();
    // Each inset is divided by density 3: top 90 to 30, bottom 30 to 10, left 6 to 2, right 12 to
    // 4. The variables come before window.__gbSafeArea.
    assertEquals("document.documentElement.style.setProperty('--safe-t','30.0px');"
        + "document.documentElement.style.setProperty('--safe-b','10.0px');"
        + "document.documentElement.style.setProperty('--safe-l','2.0px');"
        + "document.documentElement.style.setProperty('--safe-r','4.0px');"
        + "window.__gbSafeArea={top:30.0,bottom:10.0,left:2.0,right:4.0};",
        scripts.get(scripts.size() - 1));
  }

  @Test
  public void getInsetsResolvesTheRootInsetsInCssPixels() throws Exception {
    AppHost app = AppHost.start(null);
    // A 24 dp status bar and a 48 dp navigation bar.
    assertEquals("{\"top\":24,\"bottom\":48,\"left\":0,\"right\":0}",
        app.reply(app.call("SafeArea", "getInsets", "{}")).getJSONObject("data").toString());
  }
}
