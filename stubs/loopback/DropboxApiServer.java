// Stand-in for the Dropbox API servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
// had: the calls files/list_folder, files/download and files/upload that the Dropbox SDK makes,
// answered from a folder on this machine. Mount it on an HTTP(S) server under "/2/files/"; each
// request must carry the bearer token it was made with.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxApiServer implements HttpHandler {
    private final File root;
    private final String accessToken;

    public DropboxApiServer(File root, String accessToken) {
        this.root = root;
        this.accessToken = accessToken;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            } else if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "invalid_access_token", new JSONObject().put(".tag", "invalid_access_token"));
            } else {
                switch (exchange.getRequestURI().getPath()) {
                    case "/2/files/list_folder":
                        listFolder(exchange);
                        break;
                    case "/2/files/download":
                        download(exchange);
                        break;
                    case "/2/files/upload":
                        upload(exchange);
                        break;
                    default:
                        send(exchange, 404, "text/plain", "Unknown API function".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The file or folder at a Dropbox path ("" is the root); names match without regard to case. */
    private File resolve(String path) {
        File current = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File[] children = current.listFiles();
            File next = null;
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(name)) next = child;
                }
            }
            if (next == null) return null;
            current = next;
        }
        return current;
    }

    private String displayPath(File file) {
        String relative = root.toURI().relativize(file.toURI()).getPath();
        if (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
        return "/" + relative;
    }

    private static String rev(File file) {
        return String.format(Locale.ROOT, "%012x", file.lastModified());
    }

    private JSONObject metadata(File file) throws JSONException {
        String display = displayPath(file);
        String lower = display.toLowerCase(Locale.ROOT);
        JSONObject json = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(lower.hashCode()))
                .put("path_lower", lower)
                .put("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            json.put("client_modified", time).put("server_modified", time)
                    .put("rev", rev(file)).put("size", file.length()).put("is_downloadable", true);
        }
        return json;
    }

    private void listFolder(HttpExchange exchange) throws IOException, JSONException {
        JSONObject arg = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        // resolve skips empty names, so "/" also reaches the root here, while Dropbox refuses "/"
        // and wants the root given as an empty string.
        File folder = resolve(arg.getString("path"));
        // A path naming a file gets not_found here, where Dropbox answers with not_folder.
        if (folder == null || !folder.isDirectory()) {
            sendPathError(exchange, "not_found");
            return;
        }
        File[] children = folder.listFiles();
        if (children == null) children = new File[0];
        Arrays.sort(children);
        JSONArray entries = new JSONArray();
        for (File child : children) entries.put(metadata(child));
        // recursive and limit in the argument are ignored, and all entries come at once with
        // has_more false. The cursor leads nowhere, since files/list_folder/continue gets the 404
        // branch.
        JSONObject result = new JSONObject().put("entries", entries)
                .put("cursor", Integer.toHexString(folder.hashCode())).put("has_more", false);
        send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException, JSONException {
        JSONObject arg = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        File file = resolve(arg.getString("path"));
        // Only the newest revision is kept here.
        if (file == null || !file.isFile() || (arg.has("rev") && !arg.getString("rev").equals(rev(file)))) {
            sendPathError(exchange, "not_found");
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", asciiJson(metadata(file)));
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void upload(HttpExchange exchange) throws IOException, JSONException {
        JSONObject arg = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        String path = arg.getString("path");
        Object modeArg = arg.opt("mode");
        String mode = modeArg instanceof JSONObject ? ((JSONObject) modeArg).getString(".tag")
                : modeArg == null ? "add" : modeArg.toString();
        // Dropbox also takes "update" mode with a rev. Here that mode gets a 400, and autorename
        // is never read, so a taken name in add mode always conflicts.
        if (!mode.equals("add") && !mode.equals("overwrite")) {
            send(exchange, 400, "text/plain", ("Error in call: write mode " + mode + " is not kept here")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String parentPath = path.substring(0, path.lastIndexOf('/') + 1);
        File parent = resolve(parentPath);
        if (parent == null) {
            parent = new File(root, parentPath);
            parent.mkdirs();
        }
        File existing = resolve(path);
        File target = existing != null ? existing : new File(parent, path.substring(path.lastIndexOf('/') + 1));
        if (target.isDirectory() || (existing != null && mode.equals("add"))) {
            JSONObject reason = new JSONObject().put(".tag", "conflict")
                    .put("conflict", new JSONObject().put(".tag", target.isDirectory() ? "folder" : "file"));
            sendError(exchange, 409, "path/conflict/", new JSONObject().put(".tag", "path")
                    .put("reason", reason).put("upload_session_id", "none"));
            return;
        }
        File part = new File(parent, target.getName() + ".part");
        // No size limit is kept on the body, where Dropbox refuses uploads past 150 MiB on this
        // call.
        Files.copy(exchange.getRequestBody(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 200, "application/json", metadata(target).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendPathError(HttpExchange exchange, String tag) throws IOException, JSONException {
        sendError(exchange, 409, "path/" + tag + "/", new JSONObject().put(".tag", "path")
                .put("path", new JSONObject().put(".tag", tag)));
    }

    private void sendError(HttpExchange exchange, int code, String summary, JSONObject error)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("error_summary", summary).put("error", error);
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** JSON text for an HTTP header: characters past ASCII as \\u escapes. */
    private static String asciiJson(JSONObject json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            if (c < 0x80) out.append(c);
            else out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
