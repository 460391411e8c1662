/*
 * Stand-in for the media channel's update server, on 127.0.0.1 at the port of the SDK config's
 * "media_channel.server_url". GET /update_info answers the update info of the APK it was given
 * (version, download URL under its own address); GET /download/<name> serves that APK, from the
 * offset of a "Range: bytes=N-" request as the downloader resumes.
 */
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final int CHUNK = 1024;

    private final String serverUrl;
    private final byte[] apk;
    private final String apkPath;
    private final long versionCode;
    private final String versionName;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Pause after each KB of the APK, as a slow network, so a download can be paused midway.
     */
    public volatile int chunkDelayMs;
    /**
     * The Range header of the last APK request, null when it had none.
     */
    public volatile String lastRange;

    public MediaServer(String serverUrl, File apkFile, long versionCode, String versionName) throws IOException {
        this.serverUrl = serverUrl;
        this.apk = Files.readAllBytes(apkFile.toPath());
        this.apkPath = "/download/app-" + versionCode + ".apk";
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serverUrl).getPort()), 0);
        server.createContext("/update_info", this::updateInfo);
        server.createContext("/download/", this::download);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void updateInfo(HttpExchange exchange) throws IOException {
        String json = String.format("{\"code\":0,\"data\":{\"versionName\":\"%s\",\"versionCode\":%d,\"downloadUrl\":\"%s\"}}",
                versionName, versionCode, serverUrl + apkPath);
        StandInHttp.json(exchange, 200, json);
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!apkPath.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        lastRange = exchange.getRequestHeaders().getFirst("Range");
        Matcher range = lastRange == null ? null : RANGE.matcher(lastRange);
        int start = range != null && range.matches() ? Integer.parseInt(range.group(1)) : 0;
        if (start >= apk.length && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (apk.length - 1) + "/" + apk.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, apk.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = start; offset < apk.length; offset += CHUNK) {
                out.write(apk, offset, Math.min(CHUNK, apk.length - offset));
                out.flush();
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
