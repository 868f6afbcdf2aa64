// Stand-in for the licence server, on 127.0.0.1: it refuses every getlimit.php request, so it
// never hands out a licence line. Not the real server.
package com.example.mymatbtapp.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStandIn {
    /** The setting that CtrlActivity takes the licence server's address from. */
    public static final String SETTING = "mymatbtapp.getlimitURL";
    static final String REFUSAL = "E:0 (no licence for this device)";

    private final HttpServer server;

    /** Starts on a free port and points the setting at it. */
    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getlimit.php", exchange -> {
            byte[] body = REFUSAL.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/getlimit.php?MAC=");
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(SETTING);
    }
}
