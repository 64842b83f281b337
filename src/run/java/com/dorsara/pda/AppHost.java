/*
 * The app's host here: starts MainActivity under Robolectric as Android starts the launcher
 * activity, on a device with a WebView provider, a status bar and a three-button navigation bar,
 * and plays the web page's part. It posts plugin calls to the bridge object that the page uses
 * and records every script that the app evaluates in the WebView. AppRun runs it from the README.
 */
package com.dorsara.pda;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

final class AppHost {

  /**
   * Keeps every script evaluated in a WebView, in order. Like a real WebView, it refuses calls
   * from any thread but the UI thread. robolectric.properties installs it.
   */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException("WebView method called off the UI thread");
      }
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  private static final String REPLY = "window.Capacitor.fromNative(";

  final MainActivity activity;
  final WebView webView;
  private int lastCallbackId;

  private AppHost(MainActivity activity) {
    this.activity = activity;
    this.webView = activity.getBridge().getWebView();
  }

  /** Starts the app; wifiIp, when given, is the phone's address in the Wi-Fi DHCP info. */
  static AppHost start(String wifiIp) throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    showSystemBars();
    Application app = RuntimeEnvironment.getApplication();
    if (wifiIp != null) {
      DhcpInfo dhcp = new DhcpInfo();
      dhcp.ipAddress = ByteBuffer.wrap(InetAddress.getByName(wifiIp).getAddress())
          .order(ByteOrder.LITTLE_ENDIAN).getInt();
      shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }
    RecordingWebView.SCRIPTS.clear();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return new AppHost((MainActivity) Robolectric.buildActivity(launcher, launch).setup().get());
  }

  /** The status bar and three-button navigation bar of Robolectric's package-private SystemUi. */
  private static void showSystemBars() throws Exception {
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    Object display = open(systemUi.getMethod("systemUiForDefaultDisplay")).invoke(null);
    Field status = open(systemUi.getField("STANDARD_STATUS_BAR"));
    Field navigation = open(systemUi.getField("THREE_BUTTON_NAVIGATION"));
    open(systemUi.getMethod("setBehavior", status.getType(), navigation.getType()))
        .invoke(display, status.get(null), navigation.get(null));
  }

  private static <T extends AccessibleObject> T open(T member) {
    member.setAccessible(true);
    return member;
  }

  /** Posts a call as the page's Capacitor JavaScript does, and returns its callback id. */
  String call(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++lastCallbackId);
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).put("type", "message");
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    return id;
  }

  /** Runs the UI thread until the reply to a call is evaluated in the page, and returns it. */
  JSONObject reply(String callbackId) throws Exception {
    String key = "\"callbackId\":\"" + callbackId + "\"";
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      for (String script : scripts()) {
        if (script.startsWith(REPLY) && script.contains(key)) {
          return new JSONObject(script.substring(REPLY.length(), script.length() - 1));
        }
      }
      if (shadowMainLooper().getNextScheduledTaskTime().isZero()) {
        Thread.sleep(10);
      } else {
        shadowMainLooper().runOneTask();
      }
    }
    throw new AssertionError("No reply to call " + callbackId);
  }

  /** Runs what the UI thread has due within the next second. */
  void settle() {
    shadowMainLooper().idleFor(Duration.ofSeconds(1));
  }

  List<String> scripts() {
    return new ArrayList<>(RecordingWebView.SCRIPTS);
  }
}
