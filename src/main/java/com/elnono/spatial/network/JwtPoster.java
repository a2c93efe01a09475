/*
 * Sends a JSON payload to a server inside a signed JWT and reports success from the server's JSON
 * reply. createJwt places the payload text in the token's subject and signs it with HS512, keyed
 * by the UTF-8 bytes of ExportObject.Companion.getFileName(). postJwt wraps the token as {"jwt":
 * token}, posts it, reads the reply with readStream and returns true only when the reply's
 * "result" field is 1. Any failure along the way is printed and turns into false.
 */
package com.elnono.spatial.network;

import android.content.Context;

import com.elnono.spatial.exportimport.exports.ExportObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class JwtPoster {

    private JSONObject payload;

    static private String createJwt(JSONObject payload) {

        try {

            Calendar c = Calendar.getInstance();
            Calendar soon = Calendar.getInstance();
            // 1,500,000 ms is 25 minutes, so the token expires 25 minutes after issue.
            soon.add(Calendar.MILLISECOND, 1500000);

            String jwt = Jwts.builder()
                    .setAudience("server.example")
                    .setIssuedAt(c.getTime())
                    .setExpiration(soon.getTime())
                    .setIssuer("com.elnono.spatial")
                    .setSubject(payload.toString())
                    .signWith(SignatureAlgorithm.HS512, ExportObject.Companion.getFileName().getBytes("UTF-8"))
                    .compact();

            return jwt;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string is returned on failure, and postJwt still sends it as the jwt value.
        return "";
    }


    public JwtPoster(Context context, JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks until read returns -1. Returns null if
     * decoding or reading fails.
     */
    private String readStream(InputStream stream) {

        try {
            int len = 1024;
            char[] buffer = new char[len];
            StringBuilder sb = new StringBuilder();
            Reader reader = null;
            try {
                reader = new InputStreamReader(stream, "UTF-8");

                while (true) {

                    int rc = reader.read(buffer, 0, buffer.length);

                    if (rc < 0) {
                        break;
                    }
                    sb.append(buffer, 0, rc);
                }

                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Boolean postJwt(String... urls) {
        try {

            // Only the first URL is used; an empty array throws here, and the outer catch turns
            // that into false.
            URL url = new URL(urls[0]);

            HttpURLConnection connection;
            String request;
            OutputStream os;
            InputStream is;

            String jwt = createJwt(payload);
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("jwt", jwt);
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }


            connection = (HttpURLConnection) url.openConnection();
            // 180000 ms gives three minutes each for connecting and for reading.
            connection.setConnectTimeout(180000);
            connection.setReadTimeout(180000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Fixed-length mode needs the exact body byte count, and the same getBytes() call is
            // used when writing, so the declared length and the bytes sent match.
            connection.setFixedLengthStreamingMode(jsonObject.toString().getBytes().length);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            //open
            connection.connect();

            //send
            os = null;
            is = null;
            try {
                os = new BufferedOutputStream(connection.getOutputStream());
                os.write(jsonObject.toString().getBytes());
                os.flush();

                //read the response
                if (connection.getResponseCode() >= 201) {
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }

                request = readStream(is);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Streams are closed and the connection released even when writing or reading
                // throws.
                connection.disconnect();
            }

            try {
                String msg = request;
                // A reply that is not JSON, lacks an integer "result", or was not read at all ends
                // in the catch below and gives false.
                JSONObject jObject = new JSONObject(msg);
                int result = jObject.getInt("result");

                if (result == 1) {
                    return true;
                }
                else {
                    return false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
