package com.dranerel.mother3recomp;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RetroAchievements integration for the Android host: sign-in, credentials
 * storage and HTTP transport.
 *
 * Credentials are kept in retroachievements.ini in the given directory as
 * plaintext "user=" and "token=" lines. The password is never stored, only
 * the token.
 */
public final class RaBridge {

    static final String CLIENT_NAME = "Mother3Recomp";
    static final String CLIENT_VERSION = "0.1.3";

    static final String CREDENTIALS_FILE = "retroachievements.ini";

    // Status reported when no HTTP response was received (network failure).
    private static final int RETRYABLE_CLIENT_ERROR = -2;

    // The system property ra.dorequest.url points sign-in at another server, such as the
    // stand-in in stubs/.
    private static final String DOREQUEST_URL =
            System.getProperty("ra.dorequest.url", "https://retroachievements.org/dorequest.php");
    private static final int TIMEOUT_MS = 15000;

    private RaBridge() {}

    /**
     * Performs an HTTP request: a null payload means GET, otherwise POST with
     * the given Content-Type (null falls back to form-urlencoded).
     * The call is synchronous.
     */
    public static Response request(String url, String payload, String contentType, String userAgent) {
        Response result = new Response();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", userAgent);

            if (payload != null) {
                byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        contentType != null ? contentType : "application/x-www-form-urlencoded");
                // Sends a fixed Content-Length of the UTF-8 byte count, not the char count, so the
                // body is streamed without being buffered first.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }

            result.status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx/5xx statuses, so the error
            // stream is read instead; it can be null, which gives an empty body.
            InputStream stream = result.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            result.body = stream != null ? readAll(stream) : new byte[0];
        } catch (IOException e) {
            // Any IOException, including a timeout after 15 s, ends up here; callers get -2 rather
            // than a real HTTP status, and an empty body.
            result.status = RETRYABLE_CLIENT_ERROR;
            result.body = new byte[0];
        } finally {
            if (conn != null) {
                // Runs on every path, so the connection is released after both success and
                // failure.
                conn.disconnect();
            }
        }
        return result;
    }

    /** Shows a long toast with the given UTF-8 message. */
    public static void toast(Activity activity, byte[] message) {
        if (activity == null || message == null) {
            return;
        }
        String text = new String(message, StandardCharsets.UTF_8);
        // Toast must be shown on the UI thread; the text is decoded here first, so the posted task
        // does not use the caller's array.
        activity.runOnUiThread(
                () -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    /** User-Agent: client name + version + OS info. */
    static String userAgent() {
        // For example "Mother3Recomp/0.1.3 (Android 14)".
        return CLIENT_NAME + '/' + CLIENT_VERSION + " (Android " + Build.VERSION.RELEASE + ')';
    }

    /**
     * Performs login2 and returns {user, token}. The connection is
     * synchronous, so this must not run on the UI thread.
     */
    static String[] login(String user, String password) throws IOException {
        String body = "r=login2"
                + "&u=" + URLEncoder.encode(user, "UTF-8")
                + "&p=" + URLEncoder.encode(password, "UTF-8");

        Response resp = request(DOREQUEST_URL, body, "application/x-www-form-urlencoded", userAgent());
        // Only a missing response counts as a network error; an HTTP error status still goes on to
        // JSON parsing, because its body was read from the error stream.
        if (resp.status == RETRYABLE_CLIENT_ERROR) {
            throw new IOException("Network error: check the Wi-Fi connection.");
        }

        try {
            JSONObject json = new JSONObject(new String(resp.body, StandardCharsets.UTF_8));
            // A missing or false Success is a failure, and the server's Error text is used when
            // present.
            if (!json.optBoolean("Success", false)) {
                String msg = json.optString("Error", "Login failed (HTTP " + resp.status + ").");
                throw new IOException(msg);
            }
            // getString throws JSONException if User or Token is missing, which is reported as an
            // unexpected response below.
            return new String[] { json.getString("User"), json.getString("Token") };
        } catch (JSONException e) {
            throw new IOException("Unexpected server response (HTTP " + resp.status + ").");
        }
    }

    /** Saves the credentials as user=/token= lines, written atomically via a temp file. */
    static void saveCredentials(File filesDir, String user, String token) throws IOException {
        File file = new File(filesDir, CREDENTIALS_FILE);
        File tmp = new File(filesDir, CREDENTIALS_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(("user=" + user + "\ntoken=" + token + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The rename puts the complete file in place in one step; on failure the temp file is
        // removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to save " + file);
        }
    }

    /** Username of the stored credentials, or null when there is no session. */
    static String savedUser(File filesDir) {
        File file = new File(filesDir, CREDENTIALS_FILE);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The file is split on \n only; the trim below removes a trailing \r left by CRLF line
            // endings.
            String[] lines = new String(readAll(in), StandardCharsets.UTF_8).split("\n");
            for (String line : lines) {
                if (line.startsWith("user=")) {
                    // Skips the five characters of "user="; the first matching line wins.
                    return line.substring(5).trim();
                }
            }
        } catch (IOException ignored) {
            // Unreadable credentials file: treat as "not logged in".
        }
        return null;
    }

    /** Deletes the stored credentials. */
    static void logout(File filesDir) {
        // The delete result is ignored, so having no file is not an error.
        new File(filesDir, CREDENTIALS_FILE).delete();
    }

    // ---- result of request(): HTTP status (or RETRYABLE_CLIENT_ERROR) and body ----
    public static final class Response {
        public int status;
        public byte[] body;
    }

    // ---- internals ----
    /** Reads the stream to the end and closes it. */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream source = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // read returns -1 at end of stream, and 0 never occurs with a non-empty buffer.
            while ((n = source.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
