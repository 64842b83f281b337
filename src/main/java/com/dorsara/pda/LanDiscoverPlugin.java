/*
 * Finds servers on the phone's local IPv4 /24 subnet and publishes that subnet prefix to the page
 * as window.__gbWifiPrefix. readWifiIpv4 supplies the address, and load, getWifiInfo and
 * runDiscover store it in the static caches. injectPrefixInto reads the prefix cache whenever a
 * page starts and on several delayed retries. discover runs on the executor: it sends UDP probes
 * first, then HTTP health checks to hosts that gave no UDP row, and merges both into one server
 * list keyed by host.
 */
package com.dorsara.pda;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@CapacitorPlugin(name = "LanDiscover")
public class LanDiscoverPlugin extends Plugin {

  /**
   * Port for UDP probes only; HTTP checks default to 8787 in discover and in parsed replies.
   */
  private static final int UDP_PORT = 8788;
  private static final String PROBE = "GB-PDA-PROBE";
  /**
   * The trailing space is part of the prefix, so cutting it off leaves just the JSON text of the
   * reply.
   */
  private static final String REPLY_PREFIX = "GB-PDA-OK ";

  /**
   * Static, so the static injectPrefixInto can read it. It is atomic because worker threads write
   * it while the UI thread reads it.
   */
  private static final AtomicReference<String> CACHED_PREFIX = new AtomicReference<>(null);
  private static final AtomicReference<String> CACHED_SELF_IP = new AtomicReference<>(null);

  /**
   * Created in load, shut down and nulled in handleOnDestroy, and recreated on demand by discover.
   */
  private ExecutorService executor;

  @Override
  public void load() {
    super.load();
    executor = Executors.newCachedThreadPool();
    // Filling the cache first means the hook and the scheduled injections have a prefix to write.
    refreshWifiCache();
    installWebViewHook();
    scheduleInject();
  }

  @Override
  protected void handleOnDestroy() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    super.handleOnDestroy();
  }

  private void installWebViewHook() {
    try {
      final Bridge bridge = getBridge();
      if (bridge == null || bridge.getWebView() == null) return;
      // The client swap is posted so it runs on the WebView's UI thread, where WebView calls
      // belong.
      bridge.getWebView().post(() -> {
        try {
          // Extending BridgeWebViewClient keeps the bridge's own handling. Injecting on each page
          // start restores the global after navigation replaces the window.
          bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
              injectPrefixInto(view);
              super.onPageStarted(view, url, favicon);
            }
          });
          injectPrefixInto(bridge.getWebView());
        } catch (Exception ignore) {
          // If the hook cannot be installed, the timed injections at least set the global for the
          // current page.
          scheduleInject();
        }
      });
    } catch (Exception ignore) {
      scheduleInject();
    }
  }

  /**
   * Queues three attempts, at once and after 120 and 400 ms. Each attempt does nothing while no
   * prefix is cached.
   */
  private void scheduleInject() {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    getBridge().getWebView().post(this::injectNow);
    getBridge().getWebView().postDelayed(this::injectNow, 120);
    getBridge().getWebView().postDelayed(this::injectNow, 400);
  }

  private void injectNow() {
    if (getBridge() == null) return;
    injectPrefixInto(getBridge().getWebView());
  }

  /**
   * Static so the anonymous WebView client can call it. It does nothing until the cache holds a
   * non-empty prefix.
   */
  static void injectPrefixInto(final WebView wv) {
    if (wv == null) return;
    final String prefix = CACHED_PREFIX.get();
    if (prefix == null || prefix.isEmpty()) return;
    // For example, prefix "192.168.1" yields window.__gbWifiPrefix='192.168.1';. Stripping single
    // quotes keeps the value inside the JS string literal.
    final String js = "window.__gbWifiPrefix='" + prefix.replace("'", "") + "';";
    try {
      wv.evaluateJavascript(js, null);
    } catch (Exception ignore) {
    }
  }

  private static class WifiInfoData {
    final String ip;
    final String prefix3;
    final String network;
    final String cidr;

    WifiInfoData(String ip, String prefix3) {
      this.ip = ip;
      this.prefix3 = prefix3;
      this.network = prefix3 + ".0";
      this.cidr = prefix3 + ".0/24";
    }
  }

  private void refreshWifiCache() {
    WifiInfoData info = readWifiIpv4();
    if (info == null) return;
    CACHED_SELF_IP.set(info.ip);
    CACHED_PREFIX.set(info.prefix3);
  }

  @PluginMethod
  public void getWifiInfo(PluginCall call) {
    WifiInfoData info = readWifiIpv4();
    if (info == null) {
      call.reject("Sin IPv4 Wi-Fi activa");
      return;
    }
    CACHED_SELF_IP.set(info.ip);
    CACHED_PREFIX.set(info.prefix3);
    // Re-injects so the page sees the freshly cached prefix.
    getBridge().getWebView().post(this::injectNow);

    JSObject o = new JSObject();
    o.put("ip", info.ip);
    o.put("prefix", info.prefix3);
    o.put("prefixes", info.cidr);
    o.put("prefixLength", 24);
    o.put("netmask", "255.255.255.0");
    o.put("network", info.network);
    call.resolve(o);
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    getWifiInfo(call);
  }

  @PluginMethod
  public void discover(PluginCall call) {
    // The timeout is floored at 1500 ms: a request for 500 becomes 1500, and the default is 8000.
    final int httpPort = call.getInt("port", 8787);
    final int timeoutMs = Math.max(1500, call.getInt("timeoutMs", 8000));

    if (executor == null) executor = Executors.newCachedThreadPool();
    // Network I/O runs off the UI thread, and the call is resolved or rejected from the worker
    // thread.
    executor.execute(() -> {
      try {
        JSObject result = runDiscover(httpPort, timeoutMs);
        if (getBridge() != null && getBridge().getWebView() != null) {
          getBridge().getWebView().post(this::injectNow);
        }
        call.resolve(result);
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "Error LanDiscover");
      }
    });
  }

  /**
   * Always returns servers, prefixes and detail; with no usable IPv4 they are an empty list, an
   * empty string and a hint.
   */
  private JSObject runDiscover(int httpPort, int timeoutMs) {
    refreshWifiCache();
    WifiInfoData info = readWifiIpv4();
    JSObject out = new JSObject();
    if (info == null) {
      out.put("servers", new JSArray());
      out.put("prefixes", "");
      out.put("detail", "Sin IPv4 Wi-Fi (LinkProperties/wlan). Conecte el telefono a la red del TPV.");
      return out;
    }
    CACHED_SELF_IP.set(info.ip);
    CACHED_PREFIX.set(info.prefix3);

    List<String> hosts = new ArrayList<>();
    // Lists .1 through .254 minus the phone's own address, so 253 hosts when the own address falls
    // in that range.
    for (int i = 1; i <= 254; i++) {
      String h = info.prefix3 + "." + i;
      if (!h.equals(info.ip)) hosts.add(h);
    }

    // Keyed by the host each server reports, which removes duplicates. Insertion order is kept, so
    // results appear in the order found.
    Map<String, JSObject> found = new LinkedHashMap<>();
    long deadline = System.currentTimeMillis() + timeoutMs;

    // UDP gets half the timeout, capped at 2200 ms: 8000 gives min(2200, 4000) = 2200, and 1500
    // gives 750.
    probeUdp(hosts, found, Math.min(2200, timeoutMs / 2), deadline);

    // A host is skipped here only if its reply reported that same address. A server reporting a
    // different host is still probed over HTTP.
    List<String> pending = new ArrayList<>();
    for (String h : hosts) {
      if (!found.containsKey(h)) pending.add(h);
    }
    probeHttp(pending, httpPort, found, deadline);

    JSArray servers = new JSArray();
    for (JSObject row : found.values()) servers.put(row);

    String detail = "wifi=" + info.ip + " scan=" + info.cidr + " hosts=" + hosts.size()
        + " found=" + found.size();
    out.put("servers", servers);
    out.put("prefixes", info.cidr);
    out.put("detail", detail);
    return out;
  }

  /**
   * Probes hosts one at a time, waiting up to 80 ms for a reply after each send. A 2200 ms budget
   * therefore covers roughly 27 silent hosts, and the rest are left to probeHttp.
   */
  private void probeUdp(List<String> hosts, Map<String, JSObject> found, int budgetMs, long deadline) {
    DatagramSocket socket = null;
    try {
      socket = new DatagramSocket();
      socket.setSoTimeout(80);
      byte[] probe = PROBE.getBytes(StandardCharsets.UTF_8);
      byte[] buf = new byte[2048];
      // Stops at whichever comes first: the UDP budget or the overall deadline.
      long end = Math.min(deadline, System.currentTimeMillis() + budgetMs);
      for (String host : hosts) {
        if (System.currentTimeMillis() > end) break;
        try {
          InetAddress addr = InetAddress.getByName(host);
          socket.send(new DatagramPacket(probe, probe.length, addr, UDP_PORT));
          try {
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            // A reply read here may come from a host other than the one just probed; parseUdpReply
            // only uses the probed address when the reply names no host.
            String text = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8).trim();
            JSObject row = parseUdpReply(text, host);
            if (row != null) {
              found.put(row.getString("host"), row);
            }
          } catch (SocketTimeoutException ignore) {
            /* sin respuesta UDP en este host */
          }
        } catch (Exception ignore) {
        }
      }
    } catch (Exception ignore) {
    } finally {
      // Closed in finally, so the socket is released even when the loop exits through an
      // exception.
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  private JSObject parseUdpReply(String text, String fallbackHost) {
    if (text == null || !text.startsWith(REPLY_PREFIX)) return null;
    try {
      JSONObject j = new JSONObject(text.substring(REPLY_PREFIX.length()));
      String host = j.optString("host", fallbackHost).trim();
      if (host.isEmpty() || "0.0.0.0".equals(host) || "::".equals(host)) {
        host = fallbackHost;
      }
      int port = j.optInt("port", 8787);
      String nombre = j.optString("name", "Dorsara").trim();
      if (nombre.isEmpty()) nombre = "Dorsara";
      JSObject row = new JSObject();
      row.put("host", host);
      row.put("port", port);
      row.put("nombre", nombre);
      return row;
    } catch (Exception ignore) {
      return null;
    }
  }

  private void probeHttp(List<String> hosts, int port, Map<String, JSObject> found, long deadline) {
    if (hosts.isEmpty()) return;
    // Thread count is hosts/8 clamped to 4..32: 253 hosts give 31 threads, and 20 hosts give 4.
    ExecutorService pool = Executors.newFixedThreadPool(Math.min(32, Math.max(4, hosts.size() / 8)));
    try {
      List<Future<?>> futures = new ArrayList<>();
      for (String host : hosts) {
        futures.add(pool.submit(() -> {
          // Tasks that start after the deadline return without connecting.
          if (System.currentTimeMillis() > deadline) return;
          // Per-connection timeout is the time left, clamped to 120..400 ms: 1000 ms left gives
          // 400, and 50 ms left gives 120, which can run past the deadline.
          int to = (int) Math.max(120, Math.min(400, deadline - System.currentTimeMillis()));
          JSObject row = httpHealth(host, port, to);
          if (row != null) {
            // Workers write concurrently and LinkedHashMap is not thread-safe, so writes share
            // this lock.
            synchronized (found) {
              found.put(row.getString("host"), row);
            }
          }
        }));
      }
      // Waits on each future for the time left, at least 200 ms for the first and 50 ms for later
      // ones. A future that times out or fails is cancelled with interrupt.
      long remain = Math.max(200, deadline - System.currentTimeMillis());
      for (Future<?> f : futures) {
        try {
          f.get(remain, TimeUnit.MILLISECONDS);
        } catch (Exception ignore) {
          f.cancel(true);
        }
        remain = Math.max(50, deadline - System.currentTimeMillis());
      }
    } finally {
      // Interrupts any workers still running, so the scan returns close to the deadline.
      pool.shutdownNow();
    }
  }

  /**
   * Accepts a host only for a 2xx response whose JSON body has ok true. Body lines are joined
   * without newlines before parsing.
   */
  private JSObject httpHealth(String host, int port, int timeoutMs) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL("http://" + host + ":" + port + "/pda/health");
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return null;
      StringBuilder sb = new StringBuilder();
      try (BufferedReader br = new BufferedReader(
          new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      }
      JSONObject j = new JSONObject(sb.toString());
      if (!j.optBoolean("ok", false)) return null;
      String h = j.optString("host", host).trim();
      if (h.isEmpty() || "0.0.0.0".equals(h)) h = host;
      int p = j.optInt("port", port);
      String nombre = j.optString("name", "Dorsara").trim();
      if (nombre.isEmpty()) nombre = "Dorsara";
      JSObject row = new JSObject();
      row.put("host", h);
      row.put("port", p);
      row.put("nombre", nombre);
      return row;
    } catch (Exception ignore) {
      return null;
    } finally {
      // Disconnecting in finally also covers the early returns and parse failures.
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Tries the active network if it is Wi-Fi or Ethernet, then any Wi-Fi or Ethernet network, then
   * WifiManager DHCP info.
   * Returns null if none yields an IPv4 address.
   */
  private WifiInfoData readWifiIpv4() {
    Context ctx = getContext();
    if (ctx == null) return null;

    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        Network active = cm.getActiveNetwork();
        if (active != null && isWifiOrEthernet(cm.getNetworkCapabilities(active))) {
          // The active network is used first only when it is Wi-Fi or Ethernet.
          WifiInfoData d = fromLinkProperties(cm.getLinkProperties(active));
          if (d != null) return d;
        }
        // Fallback: the first Wi-Fi or Ethernet network with a usable IPv4 address wins.
        Network[] nets = cm.getAllNetworks();
        if (nets != null) {
          for (Network n : nets) {
            if (!isWifiOrEthernet(cm.getNetworkCapabilities(n))) continue;
            WifiInfoData d = fromLinkProperties(cm.getLinkProperties(n));
            if (d != null) return d;
          }
        }
      }
    } catch (Exception ignore) {
    }

    try {
      WifiManager wifi = (WifiManager) ctx.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
      if (wifi != null) {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // An ipAddress of 0 means DHCP reported no address.
        if (dhcp != null && dhcp.ipAddress != 0) {
          String ip = intToIpv4Le(dhcp.ipAddress);
          String[] p = ip.split("\\.");
          if (p.length == 4) {
            return new WifiInfoData(ip, p[0] + "." + p[1] + "." + p[2]);
          }
        }
      }
    } catch (Exception ignore) {
    }
    return null;
  }

  private static boolean isWifiOrEthernet(NetworkCapabilities caps) {
    return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  /**
   * Returns the first IPv4 address that is neither loopback (127.) nor link-local (169.254.); IPv6
   * entries are skipped.
   */
  private WifiInfoData fromLinkProperties(LinkProperties lp) {
    if (lp == null) return null;
    List<LinkAddress> addrs = lp.getLinkAddresses();
    if (addrs == null) return null;
    for (LinkAddress la : addrs) {
      InetAddress addr = la.getAddress();
      if (!(addr instanceof Inet4Address)) continue;
      String host = addr.getHostAddress();
      if (host == null || host.startsWith("127.") || host.startsWith("169.254.")) continue;
      String[] p = host.split("\\.");
      if (p.length != 4) continue;
      return new WifiInfoData(host, p[0] + "." + p[1] + "." + p[2]);
    }
    return null;
  }

  private static String intToIpv4Le(int le) {
    return String.format(Locale.US, "%d.%d.%d.%d",
        le & 0xff,
        (le >> 8) & 0xff,
        (le >> 16) & 0xff,
        (le >> 24) & 0xff);
  }
}
