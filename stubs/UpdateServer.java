/*
 * Stand-in for the app's update server (the real one is not available here). It serves the files
 * of one folder at the root path, read fresh on every request:
 *   GET /latest.json   the release info UpdateChecker reads, e.g.
 *                      {"versionCode": 33, "versionName": "1.1.0", "file": "garsavik-33.apk"}
 *   GET /<file>        the release file named in "file"
 * Anything else is 404. It listens on 127.0.0.1 only; the default port is the one in the app's
 * update_base_url string resource (src/main/res/values/strings.xml).
 * Run with the JDK 17 source launcher, no build needed: java stubs/UpdateServer.java <folder> [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/UpdateServer.java <folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 47231;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                // Only plain files directly inside the folder are served.
                if (!"GET".equals(exchange.getRequestMethod()) || !folder.equals(file.getParent())
                        || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type",
                        file.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
        });
        server.start();
        System.out.println("update stub: serving " + folder + " at http://127.0.0.1:" + port + "/");
    }
}
