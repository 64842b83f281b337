package com.dorsara.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import tpv.TpvServer;

@RunWith(RobolectricTestRunner.class)
public class LanDiscoverPluginTest {

  /**
   * The script expected for any 127.0.0.x address: only the first three octets of the /24 are
   * injected.
   */
  private static final String PREFIX_127_0_0 = "window.__gbWifiPrefix='127.0.0';";

  @Test
  public void getWifiInfoAndRefreshReadTheLinkAddressesElseTheDhcpInfo() throws Exception {
    AppHost app = AppHost.start("127.0.0.9");
    app.settle();
    // Settling first lets the startup scripts run, so the first script after this count belongs to
    // the call.
    int before = app.scripts().size();
    assertEquals("{\"ip\":\"127.0.0.9\",\"prefix\":\"127.0.0\",\"prefixes\":\"127.0.0.0\\/24\","
        + "\"prefixLength\":24,\"netmask\":\"255.255.255.0\",\"network\":\"127.0.0.0\"}",
        data(app, "getWifiInfo", "{}").toString());
    assertEquals(PREFIX_127_0_0, app.scripts().get(before));

    // The link-local address is skipped; the Wi-Fi network's address comes before the DHCP info,
    // and the active mobile network's is not taken for it.
    ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
    LinkProperties mobile = new LinkProperties();
    mobile.addLinkAddress(new LinkAddress("100.64.0.5/10"));
    // This address is set on the active network, and the assertions below expect it never to
    // appear in the Wi-Fi info.
    shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), mobile);
    LinkProperties lp = new LinkProperties();
    lp.addLinkAddress(new LinkAddress("169.254.7.7/16"));
    lp.addLinkAddress(new LinkAddress("10.1.2.3/24"));
    shadowOf(cm).setLinkProperties(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), lp);
    before = app.scripts().size();
    JSONObject info = data(app, "refresh", "{}");
    assertEquals("10.1.2.3", info.getString("ip"));
    assertEquals("10.1.2.0/24", info.getString("prefixes"));
    assertEquals("window.__gbWifiPrefix='10.1.2';", app.scripts().get(before));
  }

  @Test
  public void withoutAnAddressGetWifiInfoRejectsAndDiscoverFindsNothing() throws Exception {
    // With no address, no DHCP info is set, so the app starts with no Wi-Fi IPv4.
    AppHost app = AppHost.start(null);
    JSONObject reply = app.reply(app.call("LanDiscover", "getWifiInfo", "{}"));
    assertEquals("Sin IPv4 Wi-Fi activa", reply.getJSONObject("error").getString("message"));
    // discover does not reject: it resolves with no servers, an empty prefixes string and a detail
    // starting with the reason.
    JSONObject found = data(app, "discover", "{}");
    assertEquals(0, found.getJSONArray("servers").length());
    assertEquals("", found.getString("prefixes"));
    assertTrue(found.getString("detail").startsWith("Sin IPv4 Wi-Fi"));
  }

  @Test
  public void discoverFindsOneServerByUdpAndAnotherByHttp() throws Exception {
    // The UDP pass reaches .5 among the first hosts; its HTTP port is not the one scanned.
    try (TpvServer udp = new TpvServer("127.0.0.5", 9797, "Caja 1");
        TpvServer http = new TpvServer("127.0.0.200", 8787, "Caja 2")) {
      AppHost app = AppHost.start("127.0.0.9");
      app.settle();
      int before = app.scripts().size();
      // HTTP port 8787 is scanned; the UDP server at .5 is still found, and its entry keeps the
      // 9797 port it reported.
      JSONObject found = data(app, "discover", "{\"port\":8787}");
      assertEquals("[{\"host\":\"127.0.0.5\",\"port\":9797,\"nombre\":\"Caja 1\"},"
          + "{\"host\":\"127.0.0.200\",\"port\":8787,\"nombre\":\"Caja 2\"}]",
          found.getJSONArray("servers").toString());
      assertEquals("127.0.0.0/24", found.getString("prefixes"));
      assertEquals("wifi=127.0.0.9 scan=127.0.0.0/24 hosts=253 found=2", found.getString("detail"));
      assertEquals(PREFIX_127_0_0, app.scripts().get(before));
    }
  }

  @Test
  public void discoverKeepsOnlyWellFormedRepliesAndFillsTheirDefaults() throws Exception {
    // Of these five, .4 lacks the GB-PDA-OK tag, .201 reports ok false and .202 answers with
    // status 500, so none of the three may appear.
    List<AutoCloseable> servers = List.of(
        udpReply("127.0.0.3", "GB-PDA-OK {\"host\":\"0.0.0.0\",\"name\":\" \"}"),
        udpReply("127.0.0.4", "GB-PDA-NO {\"host\":\"127.0.0.4\"}"),
        health("127.0.0.201", 200, "{\"ok\":false,\"host\":\"127.0.0.201\"}"),
        health("127.0.0.202", 500, "{\"ok\":true,\"host\":\"127.0.0.202\"}"),
        health("127.0.0.203", 200, "{\"ok\":true,\"host\":\" \",\"name\":\"\"}"));
    // finally closes every server, even when start or an assertion fails, so the fixed ports are
    // free for the next test.
    try {
      AppHost app = AppHost.start("127.0.0.9");
      assertEquals("[{\"host\":\"127.0.0.3\",\"port\":8787,\"nombre\":\"Dorsara\"},"
          + "{\"host\":\"127.0.0.203\",\"port\":8787,\"nombre\":\"Dorsara\"}]",
          data(app, "discover", "{}").getJSONArray("servers").toString());
    } finally {
      for (AutoCloseable server : servers) server.close();
    }
  }

  @Test
  public void thePrefixIsInjectedOnLoadAndAtEachPageStart() throws Exception {
    // A /24 used by no other test, so the expected 127.0.1 prefix can only come from this start.
    AppHost app = AppHost.start("127.0.1.9");
    app.settle();
    String prefix = "window.__gbWifiPrefix='127.0.1';";
    assertEquals(prefix, app.scripts().get(0));
    int before = app.scripts().size();
    // Calling onPageStarted directly must inject the same prefix once and nothing more.
    shadowOf(app.webView).getWebViewClient().onPageStarted(app.webView, "https://localhost", null);
    assertEquals(List.of(prefix), app.scripts().subList(before, app.scripts().size()));
  }

  /**
   * An error reply has no data object, so getJSONObject throws a JSONException and fails the test.
   */
  private static JSONObject data(AppHost app, String method, String options) throws Exception {
    return app.reply(app.call("LanDiscover", method, options)).getJSONObject("data");
  }

  /** Answers every datagram on the probe port with the given text. */
  private static AutoCloseable udpReply(String address, String text) throws Exception {
    // The same probe port as TpvServer's UDP_PORT, bound only on the given loopback address.
    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 8788));
    Thread thread = new Thread(() -> {
      byte[] buf = new byte[512];
      byte[] reply = text.getBytes(StandardCharsets.UTF_8);
      try {
        while (true) {
          DatagramPacket probe = new DatagramPacket(buf, buf.length);
          socket.receive(probe);
          // Replies to the sender of any datagram, whatever its text, unlike TpvServer, which
          // answers only the probe text.
          socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
        }
      } catch (Exception closed) {
        // close() ends the loop.
      }
    });
    // A daemon thread, so a receive that is still blocked does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    // Closing the socket makes the blocked receive throw, which ends the loop.
    return socket::close;
  }

  /** Answers /pda/health on port 8787 with the given status and body. */
  private static AutoCloseable health(String address, int status, String body) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 8787), 0);
    server.createContext("/pda/health", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The length is known before writing, so the response is sent with a fixed Content-Length.
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    // stop(0) returns without waiting for open exchanges to finish.
    return () -> server.stop(0);
  }
}
