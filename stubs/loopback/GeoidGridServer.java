// Stand-in for the geoid grid download server (geodata.example/download/geoid/), which can't be had:
// answers GET <context>/<file name> with the file of that name from a local folder (404 when there is
// none). Mount it on an HTTP(S) server on the loopback address under "/download/geoid/".
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class GeoidGridServer implements HttpHandler {
    private final File folder;

    public GeoidGridServer(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(exchange.getHttpContext().getPath().length());
        File file = new File(folder, name);
        boolean found = "GET".equals(exchange.getRequestMethod()) && !name.isEmpty()
                && !name.contains("/") && !name.contains("..") && file.isFile();
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
        exchange.close();
    }
}
