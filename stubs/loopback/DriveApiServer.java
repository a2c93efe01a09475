// Stand-in for the Google Drive v3 server (www.googleapis.com), which can't be had: the files
// list (with the q forms the app sends), create, resumable upload, update and get (metadata or
// alt=media) calls of the Drive v3 client, kept in a folder on this machine. Mount it on an
// HTTP(S) server under "/drive/v3/files" and "/upload/drive/v3/files"; each request must carry
// the bearer token it was made with.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class DriveApiServer implements HttpHandler {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final String accessToken;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, String> mimeTypes = new HashMap<>();
    /** Resumable uploads in progress: upload id to {metadata, received bytes, file id or null}. */
    private final Map<String, Object[]> uploads = new HashMap<>();
    private int nextId = 1;

    public DriveApiServer(File root, String accessToken) {
        this.accessToken = accessToken;
        files.put("root", root);
        mimeTypes.put("root", FOLDER);
        index(root);
    }

    private void index(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            add(child, child.isDirectory() ? FOLDER : null);
            if (child.isDirectory()) index(child);
        }
    }

    private String add(File file, String mimeType) {
        String id = String.format(Locale.ROOT, "f%08d", nextId++);
        files.put(id, file);
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(file.getName());
        mimeTypes.put(id, mimeType == null ? "application/octet-stream" : mimeType);
        return id;
    }

    private String idOf(File file) {
        for (Map.Entry<String, File> entry : files.entrySet()) {
            if (entry.getValue().equals(file)) return entry.getKey();
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange);
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "Request had invalid authentication credentials.");
            } else if (path.equals(FILES) && method.equals("GET")) {
                // Drive also serves calls such as delete and copy on this path. It also serves a
                // metadata-only PATCH on a file id and media or multipart uploads. Each of these
                // falls to the 400 branch here.
                list(exchange, query.get("q"));
            } else if (path.equals(FILES) && method.equals("POST")) {
                JSONObject created = create(new JSONObject(body(exchange)), new byte[0]);
                if (created != null) sendJson(exchange, 200, created);
                else sendError(exchange, 409, "A file with this name is already in the folder.");
            } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
                get(exchange, path.substring(FILES.length() + 1), "media".equals(query.get("alt")));
            } else if (path.startsWith(UPLOAD) && query.containsKey("upload_id") && method.equals("PUT")) {
                receive(exchange, query.get("upload_id"));
            } else if (path.startsWith(UPLOAD) && "resumable".equals(query.get("uploadType"))
                    && (method.equals("POST") || method.equals("PATCH"))) {
                String fileId = path.equals(UPLOAD) ? null : path.substring(UPLOAD.length() + 1);
                if (fileId != null && !files.containsKey(fileId)) {
                    sendError(exchange, 404, "File not found: " + fileId + ".");
                    return;
                }
                String text = body(exchange);
                String uploadId = Integer.toString(nextId++);
                uploads.put(uploadId, new Object[]{new JSONObject(text.isEmpty() ? "{}" : text),
                        new ByteArrayOutputStream(), fileId});
                exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host")
                        + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
                DropboxApiServer.send(exchange, 200, "text/plain", new byte[0]);
            } else {
                sendError(exchange, 400, "Not a call this server answers: " + method + " " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            sendError(exchange, 400, "Invalid Value: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private JSONObject resource(String id) throws JSONException {
        File file = files.get(id);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray parents = new JSONArray();
        String parent = idOf(file.getParentFile());
        if (parent != null && !id.equals("root")) parents.put(parent);
        return new JSONObject().put("kind", "drive#file").put("id", id).put("name", file.getName())
                .put("mimeType", mimeTypes.get(id)).put("parents", parents)
                .put("modifiedTime", format.format(new Date(file.lastModified())));
    }

    /** Answers the q forms: mimeType = '..', name = '..', '..' in parents, trashed = false, joined by "and". */
    private void list(HttpExchange exchange, String q) throws IOException, JSONException {
        List<String> conditions = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) conditions = splitAnd(q);
        JSONArray found = new JSONArray();
        // Every match comes back in one answer, with no nextPageToken, and any fields parameter is
        // ignored, so each entry carries parents and modifiedTime. Drive pages its lists and
        // returns only the fields asked for or a short default set.
        for (String id : new ArrayList<>(files.keySet())) {
            if (id.equals("root") || !files.get(id).exists()) continue;
            boolean all = true;
            for (String condition : conditions) all &= matches(id, condition.trim());
            if (all) found.put(resource(id));
        }
        sendJson(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("files", found));
    }

    private static List<String> splitAnd(String q) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') i++;
            else if (c == '\'') quoted = !quoted;
            else if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(q.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        parts.add(q.substring(start));
        return parts;
    }

    private static String literal(String text) {
        text = text.trim();
        if (text.length() < 2 || !text.startsWith("'") || !text.endsWith("'")) {
            throw new IllegalArgumentException(text);
        }
        return text.substring(1, text.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
    }

    private boolean matches(String id, String condition) {
        if (condition.endsWith(" in parents")) {
            File parent = files.get(literal(condition.substring(0, condition.length() - " in parents".length())));
            return parent != null && parent.equals(files.get(id).getParentFile());
        }
        int eq = condition.indexOf('=');
        if (eq < 0) throw new IllegalArgumentException(condition);
        String field = condition.substring(0, eq).trim();
        String value = condition.substring(eq + 1).trim();
        switch (field) {
            case "trashed":
                // "trashed = false" matches every file and "trashed = true" matches none, since
                // nothing is ever trashed here. Drive would list its trashed files for the second
                // form.
                return value.equals("false");
            case "name":
                return files.get(id).getName().equals(literal(value));
            case "mimeType":
                return mimeTypes.get(id).equals(literal(value));
            default:
                // Only name, mimeType, trashed and the "in parents" form are read. Operators Drive
                // accepts in q, such as contains, !=, or and not, and any other field end in a 400
                // here.
                throw new IllegalArgumentException(condition);
        }
    }

    /** Makes the file or folder the metadata names; null when the name is taken in that folder. */
    private JSONObject create(JSONObject metadata, byte[] content) throws IOException, JSONException {
        JSONArray parents = metadata.optJSONArray("parents");
        File parent = files.get(parents != null && parents.length() > 0 ? parents.getString(0) : "root");
        if (parent == null || !parent.isDirectory()) throw new IllegalArgumentException("parents");
        File file = new File(parent, metadata.getString("name"));
        // Drive lets one folder hold many items of the same name. Here a taken name gives null,
        // which the callers turn into a 409.
        if (file.exists()) return null;
        String mimeType = metadata.optString("mimeType", null);
        if (FOLDER.equals(mimeType)) {
            if (!file.mkdir()) throw new IOException("cannot make " + file);
        } else {
            Files.write(file.toPath(), content);
        }
        return resource(add(file, mimeType));
    }

    private void get(HttpExchange exchange, String id, boolean media) throws IOException, JSONException {
        File file = files.get(id);
        if (file == null || !file.exists()) {
            sendError(exchange, 404, "File not found: " + id + ".");
        } else if (!media) {
            sendJson(exchange, 200, resource(id));
        } else if (file.isDirectory()) {
            sendError(exchange, 403, "Only files with binary content can be downloaded.");
        } else {
            byte[] content = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null || content.length == 0 || !range.startsWith("bytes=")) {
                DropboxApiServer.send(exchange, 200, mimeTypes.get(id), content);
                return;
            }
            // Only "bytes=first-last" and "bytes=first-" are read. A suffix range such as
            // "bytes=-500", which Drive answers with the last 500 bytes, makes parseInt throw and
            // so gets a 400.
            String[] bounds = range.substring(6).split("-", 2);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? content.length - 1 : (int) Math.min(Long.parseLong(bounds[1]), content.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            DropboxApiServer.send(exchange, 206, mimeTypes.get(id), Arrays.copyOfRange(content, from, to + 1));
        }
    }

    /** One part of a resumable upload; the last part makes or replaces the file. */
    private void receive(HttpExchange exchange, String uploadId) throws IOException, JSONException {
        Object[] upload = uploads.get(uploadId);
        if (upload == null) {
            sendError(exchange, 404, "No upload " + uploadId + ".");
            return;
        }
        ByteArrayOutputStream received = (ByteArrayOutputStream) upload[1];
        // Parts of any size are appended as they arrive, whereas Drive wants every part but the
        // last in multiples of 256 KiB.
        received.write(DropboxApiServer.readAll(requestBody(exchange)));
        // Content-Range: "bytes first-last/total" or "bytes */total"; total is "*" while unknown.
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "" : range.substring(range.lastIndexOf('/') + 1);
        if (range != null && (total.equals("*") || Long.parseLong(total) > received.size())) {
            if (received.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            DropboxApiServer.send(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        JSONObject metadata = (JSONObject) upload[0];
        String fileId = (String) upload[2];
        if (fileId == null) {
            JSONObject created = create(metadata, received.toByteArray());
            if (created != null) sendJson(exchange, 200, created);
            else sendError(exchange, 409, "A file with this name is already in the folder.");
            return;
        }
        File file = files.get(fileId);
        Files.write(file.toPath(), received.toByteArray());
        // Of the update's metadata only mimeType is applied. A new name or parents, which Drive
        // would apply, leave the file where and as it is.
        if (metadata.has("mimeType")) mimeTypes.put(fileId, metadata.getString("mimeType"));
        sendJson(exchange, 200, resource(fileId));
    }

    private static InputStream requestBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(DropboxApiServer.readAll(requestBody(exchange)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        DropboxApiServer.send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        try {
            // The error body holds only code and message, while Drive's errors also carry an
            // errors array and a status.
            sendJson(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
