// Stand-in for the app's news server (https://news.example), which can't be had here.
// Run by hand: java stubs/NewsServer.java PORT DIR, then point the app at it with the
// "news_server" key of the "notify_data" preferences, e.g. http://127.0.0.1:PORT.
// /android/?ajax=notify&act=get answers {"res":"yes","news":ITEM} with the item held in
// DIR/news.json, or {"res":"no"} when there is none; any other path serves that file of DIR.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class NewsServer {

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            List<String> params = Arrays.asList(query == null ? new String[0] : query.split("&"));
            byte[] body = null;
            if (path.equals("/android/") && params.contains("ajax=notify") && params.contains("act=get")) {
                Path news = dir.resolve("news.json");
                String answer = Files.isRegularFile(news)
                        ? "{\"res\":\"yes\",\"news\":" + Files.readString(news) + "}" : "{\"res\":\"no\"}";
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else if (Files.isRegularFile(dir.resolve(path.substring(1)))) {
                body = Files.readAllBytes(dir.resolve(path.substring(1)));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
