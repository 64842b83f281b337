/*
 * Measures system-bar and display-cutout insets in density-independent pixels and writes them into
 * the page as --safe-t/-b/-l/-r CSS variables and window.__gbSafeArea. load turns on edge-to-edge
 * drawing and installs a WebView inset listener. It then requests insets immediately and again
 * after 200 and 800 ms, and every dispatch re-applies the values. getInsets returns the current
 * values to the caller and re-applies them too.
 */
package com.dorsara.pda;

import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SafeArea")
public class SafeAreaPlugin extends Plugin {

  /**
   * Stays 1 when no activity exists, in which case raw pixel values are reported.
   */
  private float density = 1f;

  @Override
  public void load() {
    super.load();
    if (getActivity() != null) {
      density = getActivity().getResources().getDisplayMetrics().density;
      Window window = getActivity().getWindow();
      if (window != null) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
      }
    }
    final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) return;
    wv.post(() -> {
      ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
        applyInsets(insets);
        // Returns the insets unchanged after pushing them to the page.
        return insets;
      });
      ViewCompat.requestApplyInsets(wv);
      // The delayed requests run the listener again, refreshing the CSS values after the first
      // pass.
      wv.postDelayed(() -> ViewCompat.requestApplyInsets(wv), 200);
      wv.postDelayed(() -> ViewCompat.requestApplyInsets(wv), 800);
    });
  }

  @PluginMethod
  public void getInsets(PluginCall call) {
    final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) {
      call.reject("WebView no listo");
      return;
    }
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(wv);
    float[] vals = readInsets(insets);
    JSObject o = toJs(vals);
    applyInsets(insets);
    call.resolve(o);
  }

  /**
   * Returns {top, bottom, left, right}, all zero when insets are null. For example, a 72 px top
   * bar at density 3 gives 24.0.
   */
  private float[] readInsets(WindowInsetsCompat insets) {
    float t = 0f, b = 0f, l = 0f, r = 0f;
    if (insets != null) {
      Insets sys = insets.getInsets(
          WindowInsetsCompat.Type.systemBars()
              | WindowInsetsCompat.Type.displayCutout());
      t = sys.top / density;
      b = sys.bottom / density;
      l = sys.left / density;
      r = sys.right / density;
    }
    return new float[] { t, b, l, r };
  }

  private JSObject toJs(float[] vals) {
    JSObject o = new JSObject();
    o.put("top", vals[0]);
    o.put("bottom", vals[1]);
    o.put("left", vals[2]);
    o.put("right", vals[3]);
    return o;
  }

  /**
   * Float concatenation prints values like 24.0, so top becomes '24.0px'. The script is posted to
   * run on the WebView's thread.
   */
  private void applyInsets(WindowInsetsCompat insets) {
    float[] vals = readInsets(insets);
    String js = "document.documentElement.style.setProperty('--safe-t','" + vals[0]
        + "px');document.documentElement.style.setProperty('--safe-b','" + vals[1]
        + "px');document.documentElement.style.setProperty('--safe-l','" + vals[2]
        + "px');document.documentElement.style.setProperty('--safe-r','" + vals[3]
        + "px');window.__gbSafeArea={top:" + vals[0] + ",bottom:" + vals[1]
        + ",left:" + vals[2] + ",right:" + vals[3] + "};";
    if (getBridge() == null || getBridge().getWebView() == null) return;
    getBridge().getWebView().post(() -> {
      try {
        getBridge().eval(js, null);
      } catch (Exception ignore) {
      }
    });
  }
}
