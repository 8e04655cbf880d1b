/*
 * Covers RetroAchievements through the setup screen's dialog and through RaBridge directly. Login
 * tests run against a separate process started from stubs/RaStub.java once for the class, at the
 * port of ra.dorequest.url, and killed after the last test. These tests check what
 * RaBridge.CREDENTIALS_FILE holds. The request test uses its own in-process HTTP server instead,
 * and the toast test needs only the started activity.
 */
package com.dranerel.mother3recomp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RetroAchievementsTest extends ScreenTestBase {
    /**
     * Shared by all tests of the class; set by startStub before any test runs.
     */
    private static Process stub;

    /** Starts the sign-in stand-in where ra.dorequest.url (set in the pom) points. */
    @BeforeClass
    public static void startStub() throws Exception {
        int port = URI.create(System.getProperty("ra.dorequest.url")).getPort();
        // Runs the stub as a single-file source program on the same Java that runs the tests. Its
        // arguments are the port and the user:password pair the login tests use, and inheritIO
        // sends its output to the test console.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RaStub.java",
                Integer.toString(port), "ness:pk-fire").inheritIO().start();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), and returns at the first
        // accepted connection. If none succeeds, the loop ends without error and the tests fail at
        // login instead.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Test
    public void loginKeepsTheTokenAndLogOutClearsIt() throws Exception {
        start();
        Launch.logIn(activity, "ness", "pk-fire");
        assertFalse(dialog().isShowing());
        // The file keeps the user name and a 32-hex-digit token, never the password.
        assertTrue(read(RaBridge.CREDENTIALS_FILE).matches("user=ness\ntoken=[0-9a-f]{32}\n"));
        assertEquals("RetroAchievements: ness", view(TextView.class, "RetroAchievements").getText().toString());

        click("RetroAchievements");
        // The dialog opened while logged in offers logout on its negative button.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(files(RaBridge.CREDENTIALS_FILE).exists());
        assertEquals("RetroAchievements: log in", view(TextView.class, "RetroAchievements").getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndEmptyFieldsAreRefused() throws Exception {
        start();
        // An empty password is refused with the status line's prompt.
        assertEquals("Enter username and password.", Launch.logIn(activity, "ness", "").getText().toString());
        dialog().dismiss();
        TextView status = Launch.logIn(activity, "ness", "pk-thunder");
        assertEquals("Invalid username/password combination. Please try again.", status.getText().toString());
        // After the server rejects the password, the dialog stays open with Log in enabled again,
        // so the user can retry.
        assertTrue(dialog().isShowing());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(files(RaBridge.CREDENTIALS_FILE).exists());
    }

    @Test
    public void requestGetsPostsAndReportsErrors() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the method, Content-Type and
        // body, so each call shows how request built it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // /gone answers 404 but still sends the echo, so the body of an error response must
            // come back too.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, 0);
            exchange.getResponseBody().write(body.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            RaBridge.Response get = RaBridge.request(url + "/ok", null, null, RaBridge.userAgent());
            assertEquals(200, get.status);
            // A null body means GET with no Content-Type: the header prints as null and the body
            // is empty.
            assertEquals("GET null ", new String(get.body, UTF_8));
            RaBridge.Response post = RaBridge.request(url + "/ok", "{\"a\":1}", "application/json", "ua");
            assertEquals("POST application/json {\"a\":1}", new String(post.body, UTF_8));
            // A body with no content type given is posted as form-urlencoded.
            RaBridge.Response form = RaBridge.request(url + "/ok", "r=x", null, "ua");
            assertEquals("POST application/x-www-form-urlencoded r=x", new String(form.body, UTF_8));
            RaBridge.Response gone = RaBridge.request(url + "/gone", null, null, "ua");
            assertEquals(404, gone.status);
            assertEquals("GET null ", new String(gone.body, UTF_8));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the connection fails. request is expected to report status -2
        // with an empty body instead of throwing.
        RaBridge.Response refused = RaBridge.request(url + "/ok", null, null, "ua");
        assertEquals(-2, refused.status);
        assertEquals(0, refused.body.length);
    }

    @Test
    public void toastShowsTheNativeClientsMessage() throws Exception {
        // toast takes UTF-8 bytes. Idling the main looper runs any queued work before the latest
        // toast is read.
        RaBridge.toast(start(), "Achievement unlocked: Pork Bean".getBytes(UTF_8));
        ShadowLooper.idleMainLooper();
        assertEquals("Achievement unlocked: Pork Bean", ShadowToast.getTextOfLatestToast());
    }
}
