/*
 * Stand-in for the TPV server that the PDA app looks for on its /24 (the real server is not in
 * this repository). Bound to the address and HTTP port it is given, it answers LanDiscover's UDP
 * probe on port 8788 and GET /pda/health with its own address, HTTP port and name.
 *
 * Run: java stubs/tpv/TpvServer.java <address> <http port> <name>
 */
package tpv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TpvServer implements AutoCloseable {

  static final int UDP_PORT = 8788;

  private final DatagramSocket udp;
  private final HttpServer http;

  public TpvServer(String address, int httpPort, String name) throws IOException {
    InetAddress bound = InetAddress.getByName(address);
    String about = "\"host\":\"" + bound.getHostAddress() + "\",\"port\":" + httpPort
        + ",\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    udp = new DatagramSocket(new InetSocketAddress(bound, UDP_PORT));
    Thread probes = new Thread(() -> answerProbes(("GB-PDA-OK {" + about).getBytes(StandardCharsets.UTF_8)));
    probes.setDaemon(true);
    probes.start();
    byte[] health = ("{\"ok\":true," + about).getBytes(StandardCharsets.UTF_8);
    http = HttpServer.create(new InetSocketAddress(bound, httpPort), 0);
    http.createContext("/pda/health", exchange -> {
      boolean get = "GET".equals(exchange.getRequestMethod());
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(get ? 200 : 405, get ? health.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (get) out.write(health);
      }
    });
    http.start();
  }

  private void answerProbes(byte[] reply) {
    byte[] buf = new byte[512];
    while (!udp.isClosed()) {
      try {
        DatagramPacket probe = new DatagramPacket(buf, buf.length);
        udp.receive(probe);
        String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
        if ("GB-PDA-PROBE".equals(text.trim())) {
          udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
        }
      } catch (IOException closed) {
        // close() ends the loop.
      }
    }
  }

  @Override
  public void close() {
    http.stop(0);
    udp.close();
  }

  public static void main(String[] args) throws IOException {
    String name = args.length > 2 ? args[2] : "TPV";
    new TpvServer(args[0], Integer.parseInt(args[1]), name);
    System.out.println("TPV stand-in '" + name + "' on " + args[0] + ": HTTP " + args[1] + ", UDP " + UDP_PORT);
  }
}
