package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi router (a device): HTTP on the gateway address, answering the paths of
 * its API that the app's router client asks for in the API's XML, from the device name it is
 * started with. A path it does not serve gets the API's error document.
 */
public class RouterStub {

    protected final HttpServer server;
    protected final String deviceName;

    public RouterStub(String host, int port, String deviceName) throws IOException {
        this.deviceName = deviceName;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    protected String answer(String path) {
        switch (path) {
            case "/api/webserver/SesTokInfo":
                return response("<SesInfo>SessionID=" + Long.toHexString(System.nanoTime()) + "</SesInfo><TokInfo>"
                        + Long.toHexString(System.nanoTime() * 31) + "</TokInfo>");
            case "/api/device/basic_information":
                return response("<productfamily>LTE</productfamily><classify>hilink</classify><devicename>"
                        + deviceName + "</devicename>");
            case "/api/device/api-version":
                return response("<Version>1</Version>");
            case "/api/user/state-login":
                // nobody logs in to the stand-in
                return response("<State>-1</State>");
            case "/api/sms/sms-count":
                return response("<NewMsg>0</NewMsg>");
            case "/api/monitoring/check-notifications":
                return response("<UnreadMessage>0</UnreadMessage>");
            default:
                // the API's code for a request it does not support
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><code>100002</code><message></message></error>";
        }
    }

    protected static String response(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>";
    }

    public void stop() {
        server.stop(0);
    }
}
