package client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test-only: the carrier's subscription service answering SubscriptionScreen as it would for a subscribed user
 * (the program's start and stubs/carrier.py never answer so). Tests start it in place of the carrier stand-in,
 * on the ports SubscriptionScreen asks (80: m1.three.com.hk, 9566: inf.gameportal.example).
 */
final class SubscribedCarrier implements HttpHandler {

    private final String msisdn;
    private final HttpServer[] servers = new HttpServer[2];

    private SubscribedCarrier(String msisdn) {
        this.msisdn = msisdn;
    }

    /** Starts answering for the phone number msisdn ("852..."). */
    static SubscribedCarrier start(String msisdn) throws IOException {
        SubscribedCarrier carrier = new SubscribedCarrier(msisdn);
        int[] ports = {80, 9566};
        for (int i = 0; i < ports.length; i++) {
            // the previous test's stand-in may still hold the port for a moment
            for (int attempt = 0; carrier.servers[i] == null; attempt++) {
                try {
                    carrier.servers[i] = HttpServer.create(new InetSocketAddress("127.0.0.2", ports[i]), 0);
                } catch (java.net.BindException e) {
                    if (attempt == 25) {
                        throw e;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException stop) {
                        throw e;
                    }
                }
            }
            carrier.servers[i].createContext("/", carrier);
            carrier.servers[i].start();
        }
        return carrier;
    }

    void stop() {
        for (int i = 0; i < servers.length; i++) {
            if (servers[i] != null) {
                servers[i].stop(0);
            }
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/games_e/getMsisdn.jsp") || path.equals("/games_e/getAlias.jsp")) {
            body = "<html><body>msisdn=" + msisdn + "</body></html>";
        } else if (path.equals("/three/auth/preload_3_subscribeinfo_mas.jsp")) {
            body = "1:" + msisdn;
        } else if (path.equals("/three/auth/three_subscribeinfo.jsp")) {
            body = "2:A";
        }
        byte[] data = (body == null ? "not found" : body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
