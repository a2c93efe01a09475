// Stand-in for the PostGIS export web service (cloud.gis-service.example/pgexport/), which can't be
// had: takes the {"jwt": ...} that JwtPoster posts, checks the token (HS512 with the secret
// JwtPoster signs with, not expired), and writes the GeoJSON features of its subject into the
// PostgreSQL/PostGIS database the subject names (connection values encrypted as ExportTask does),
// through JDBC. Answers {"result": 1} when the features are written, else {"result": 0}.
// Mount it on an HTTP(S) server under "/pgexport/".
package loopback;

import com.elnono.spatial.exportimport.exports.ExportObject;
import com.elnono.spatial.utilities.AesCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PgExportServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(DropboxApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject claims = verify(request.getString("jwt"));
            if (claims == null) {
                code = 403;
                answer.put("result", 0).put("error", "invalid or expired token");
            } else {
                int written = write(new JSONObject(claims.getString("sub")));
                answer.put("result", 1).put("features", written);
            }
        } catch (JSONException | SQLException | RuntimeException e) {
            code = e instanceof JSONException ? 400 : 500;
            try {
                answer.put("result", 0).put("error", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        DropboxApiServer.send(exchange, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    /** The claims of an HS512 token signed with the export secret that has not expired, else null. */
    static JSONObject verify(String jwt) throws JSONException {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
        if (!"HS512".equals(header.optString("alg"))) return null;
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(ExportObject.Companion.getFileName().getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected, decoder.decode(parts[2]))) return null;
        JSONObject claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
        if (!claims.has("exp") || claims.getLong("exp") * 1000 < System.currentTimeMillis()) return null;
        return claims;
    }

    private static String decrypt(JSONObject payload, String name) throws JSONException {
        String value = AesCrypto.decryptString(payload.getString(name), ExportObject.Companion.getPublicKey());
        if (value == null) throw new IllegalArgumentException(name + " cannot be decrypted");
        return value;
    }

    private static String identifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static Connection connect(String url, String user, String password) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        for (Driver driver : ServiceLoader.load(Driver.class, PgExportServer.class.getClassLoader())) {
            if (driver.acceptsURL(url)) return driver.connect(url, properties);
        }
        throw new SQLException("no JDBC driver for " + url);
    }

    /**
     * Writes the features into the table: a new table unless append is true; one text column per
     * property; the geometry (2D unless includeZ) in a PostGIS column "geom" with the SRID of the
     * collection's "crs" (4326 when none). Returns the number of features written.
     */
    private static int write(JSONObject payload) throws JSONException, SQLException {
        String url = "jdbc:postgresql://" + decrypt(payload, "pgHost") + ":" + decrypt(payload, "pgPort")
                + "/" + decrypt(payload, "dbName");
        String table = identifier(payload.getString("tablename"));
        JSONObject data = payload.getJSONObject("data");
        JSONArray features = data.optJSONArray("features");
        if (features == null) features = new JSONArray();
        boolean includeZ = payload.optInt("includeZ", 0) != 0 || payload.optBoolean("includeZ", false);
        int srid = 4326;
        JSONObject crs = data.optJSONObject("crs");
        if (crs != null && crs.optJSONObject("properties") != null) {
            String name = crs.getJSONObject("properties").optString("name").replaceAll(".*\\D", "");
            if (!name.isEmpty()) srid = Integer.parseInt(name);
        }
        Set<String> columns = new LinkedHashSet<>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject properties = features.getJSONObject(i).optJSONObject("properties");
            if (properties == null) continue;
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) columns.add(keys.next());
        }
        try (Connection db = connect(url, decrypt(payload, "pgUser"), decrypt(payload, "pgPassword"))) {
            db.setAutoCommit(false);
            try (Statement statement = db.createStatement()) {
                if (!payload.optBoolean("append", false)) statement.execute("DROP TABLE IF EXISTS " + table);
                statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (gid serial PRIMARY KEY, geom geometry)");
                for (String column : columns) {
                    statement.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + identifier(column) + " text");
                }
            }
            List<String> names = new ArrayList<>(columns);
            StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (geom");
            for (String name : names) sql.append(", ").append(identifier(name));
            sql.append(includeZ ? ") VALUES (ST_SetSRID(ST_GeomFromGeoJSON(?), ?)"
                    : ") VALUES (ST_Force2D(ST_SetSRID(ST_GeomFromGeoJSON(?), ?))");
            for (int i = 0; i < names.size(); i++) sql.append(", ?");
            sql.append(")");
            try (PreparedStatement insert = db.prepareStatement(sql.toString())) {
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject geometry = feature.optJSONObject("geometry");
                    JSONObject properties = feature.optJSONObject("properties");
                    insert.setString(1, geometry == null ? null : geometry.toString());
                    insert.setInt(2, srid);
                    for (int c = 0; c < names.size(); c++) {
                        Object value = properties == null ? null : properties.opt(names.get(c));
                        insert.setString(3 + c, value == null || value == JSONObject.NULL ? null : value.toString());
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            db.commit();
        }
        return features.length();
    }
}
