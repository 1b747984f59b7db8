/*
 * Reads and writes rows on the test Parse server over its REST API, apart from the app's own Parse
 * client, so tests can seed and remove server data. Every request goes through open, which adds
 * the application id from the app's resources and the master key. call then sends an optional JSON
 * body, reads the reply and fails the test on any status of 400 or more.
 */
package com.tallevia.smartairshow;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Test helper: rows on the backend stand-in through its REST API with the master key. */
public class Backend {
    private static final String MASTER_KEY = "smartairshow-local-master";

    /** Creates a row from key/value pairs and returns its objectId. */
    public static String create(String className, Object... fields) throws Exception {
        // The server answers a create with the new row's objectId.
        return call("POST", "classes/" + className, row(fields)).getString("objectId");
    }

    public static void update(String path, Object... fields) throws Exception {
        call("PUT", path, row(fields));
    }

    public static void delete(String className, String objectId) throws Exception {
        call("DELETE", "classes/" + className + "/" + objectId, null);
    }

    /** The rows of the class matching the where clause (JSON, "{}" for all). */
    public static JSONArray find(String className, String where) throws Exception {
        // Asks for up to 1000 rows; the where clause is JSON text in a query parameter, so it is
        // URL-encoded.
        return call("GET", "classes/" + className + "?limit=1000&where="
                + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** Ends a session on the server, as an expired one: the app's requests then fail at once. */
    public static void endSession(String sessionToken) throws Exception {
        // Logging out with the token ends that session on the server.
        HttpURLConnection connection = open("POST", "logout");
        connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        assertTrue(connection.getResponseCode() == 200);
    }

    private static JSONObject row(Object... fields) throws Exception {
        JSONObject row = new JSONObject();
        // Fields come as key/value pairs with String keys; an odd count reads past the array and
        // throws.
        for (int i = 0; i < fields.length; i += 2) {
            row.put((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = open(method, path);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Replies of 400 or more arrive on the error stream, which is read so a failure can quote
        // the server's answer.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply 4 KB at a time until read stops returning bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            String answer = text.toString("UTF-8");
            // Checked after reading, so a failing assertion carries the method, the path and the
            // server's reply.
            assertTrue(method + " " + path + ": " + answer, code < 400);
            return new JSONObject(answer);
        }
    }

    private static HttpURLConnection open(String method, String path) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        return connection;
    }
}
