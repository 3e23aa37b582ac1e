package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.Random;

/**
 * Stand-in for the speed-test servers: like a plain HTTP file server on this machine, it streams
 * a download body (GET) and reads and drops what is uploaded to it (POST).
 */
public class SpeedTestStub {

    public static final String DOWNLOAD_PATH = "/speedtest/random.jpg";
    public static final String UPLOAD_PATH = "/speedtest/upload";

    protected final HttpServer server;
    protected final byte[] body;
    protected volatile long bytesSent;
    protected volatile long bytesReceived;

    public SpeedTestStub(String host, int port, int downloadSize) throws IOException {
        body = new byte[downloadSize];
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(DOWNLOAD_PATH, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0, chunk; sent < body.length; sent += chunk) {
                    chunk = Math.min(16384, body.length - sent);
                    out.write(body, sent, chunk);
                    bytesSent += chunk;
                }
            } catch (IOException clientStopped) {
                // the app stops reading at its time or size limit
            }
        });
        server.createContext(UPLOAD_PATH, exchange -> {
            byte[] buffer = new byte[16384];
            try (InputStream in = exchange.getRequestBody()) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytesReceived += read;
                }
            } catch (IOException clientStopped) {
                // the app stops sending at its time or size limit
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public long bytesSent() {
        return bytesSent;
    }

    public long bytesReceived() {
        return bytesReceived;
    }

    public void stop() {
        server.stop(0);
    }
}
