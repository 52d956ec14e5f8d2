/*
 * Robolectric tests that drive the start screen from launch to the portal screen. start resets the
 * static fields in constants, launches the activity and drains the main looper. openedPortalUrl
 * follows the intent that start or a click produced into the portal screen and reads back the URL
 * its WebView loaded. connect picks the custom-server entry and taps the button. The tests cover
 * server choice, the default portal, a lookup against a local socket on port 1978, error toasts,
 * reopening the server saved in the "ConfigFile" preferences, and topic subscription.
 */
package com.example.embeddeddeveloper.timelinetelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher, as the device would in a new process. */
    static MainActivity start(Context context) {
        // constants holds static fields that outlive any one activity, so each launch resets them.
        // Otherwise a token, address or port left by an earlier test or lookup would carry over; a
        // null token also lets a test prove that start fills it.
        constants.token = null;
        constants.ip = "0";
        constants.port = "0";
        constants.subscribed = false;
        // The intent carries the manifest's launcher action and category, so the activity sees the
        // same intent a device launch would give it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during setup, such as task listeners and a reopened-server check, so
        // its toasts and started activities exist when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The portal screen that the start screen opened, and the URL its WebView loads. */
    static String openedPortalUrl(MainActivity main) {
        // Robolectric removes the intent it returns, so a second call gives null; the tests that
        // assert null rely on this after an earlier intent was taken.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(webviewactivity.class.getName(), next.getComponent().getClassName());
        // The portal is built from the very intent MainActivity sent, so any extras it carries
        // reach the portal screen.
        webviewactivity portal = Robolectric.buildActivity(webviewactivity.class, next).setup().get();
        return shadowOf((WebView) portal.findViewById(R.id.webviewID)).getLastLoadedUrl();
    }

    private static void connect(MainActivity main, String address) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        // Lets the spinner's selection listener run, which enables and clears both fields; the
        // address must be typed after this or it would be wiped.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.editTextIP)).setText(address);
        // Only the IP field is filled; the port field stays empty, so the port must come from the
        // DB server's reply.
        main.findViewById(R.id.button).performClick();
    }

    @Test
    public void startScreenShowsServersFooterAndKeepsToken() {
        MainActivity main = start(app);
        Spinner spin = main.findViewById(R.id.spinner);
        assertEquals(2, spin.getCount());
        assertEquals("Default Server", spin.getItemAtPosition(0).toString());
        assertEquals("API Level: 35", ((TextView) main.findViewById(R.id.apiID)).getText().toString());
        // The token was reset to null in start, so a non-null value here shows launch fetched one.
        assertNotNull(constants.token);
    }

    @Test
    public void choosingServerSwitchesFields() {
        MainActivity main = start(app);
        EditText ip = main.findViewById(R.id.editTextIP);
        EditText port = main.findViewById(R.id.editTextPort);
        assertEquals("Default Server", ip.getText().toString());
        assertEquals("Default Port", port.getText().toString());
        assertFalse(ip.isEnabled() || port.isEnabled());

        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ip.isEnabled() && port.isEnabled());
        // Concatenating both texts checks that both fields are empty in a single assertion.
        assertEquals("", ip.getText().toString() + port.getText());
    }

    @Test
    public void defaultServerOpensPortal() {
        MainActivity main = start(app);
        main.findViewById(R.id.button).performClick();
        // No socket is opened here; the default entry leads straight to this fixed https address.
        assertEquals("https://web.fleetportal.example:1122", openedPortalUrl(main));
    }

    @Test
    public void customServerOpensPortalNamedByDbServer() throws Exception {
        // Binds port 1978 on loopback with a backlog of one; the app is expected to contact the DB
        // server on that port at the typed IP.
        try (ServerSocket db = new ServerSocket(1978, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
                try (Socket s = db.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    // The reply is held back for 300 ms. openedPortalUrl never idles the looper,
                    // so a passing test shows the click itself waited for the reply before it
                    // started the portal.
                    Thread.sleep(300);
                    new PrintStream(s.getOutputStream(), true).println("OK|127.0.0.2:8443#");
                    return line;
                } catch (Exception e) {
                    // Returns the exception text rather than throwing, so a socket failure shows
                    // up as a mismatch in the assertion on the request line.
                    return e.toString();
                }
            });
            MainActivity main = start(app);
            connect(main, "127.0.0.1");
            assertEquals("https://127.0.0.2:8443", openedPortalUrl(main));
            assertEquals("*ANDROID", asked.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void customServerErrorsAreToasted() throws Exception {
        MainActivity main = start(app);
        // No server listens on 1978 at this point, so the lookup fails; the stale port must not be
        // enough to open the portal.
        constants.port = "8443"; // left by an earlier lookup
        connect(main, "127.0.0.1");
        assertEquals("Port Fetching Error From DBS, Please Verify IP Address And Try Again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // a DB server that closes without a reply, or answers without host and port, must not crash the app
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from background threads land in this list instead of killing the run. The
        // list is copy-on-write because those threads add to it concurrently.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Backlog two and two accepts, matching the two connects below: the first connection
        // closes with no reply, the second gets "OK#" with no host or port.
        try (ServerSocket db = new ServerSocket(1978, 2, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                try (Socket closed = db.accept(); Socket noAddress = db.accept()) {
                    new PrintStream(noAddress.getOutputStream(), true).println("OK#");
                } catch (Exception ignored) {
                }
            });
            connect(main, "127.0.0.1");
            connect(main, "127.0.0.1");
        } finally {
            // Restores the previous handler even if an assertion or socket call fails, so later
            // tests see the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("Port Fetching Error From DBS, Please Verify IP Address And Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", crashes.toString());

        // An IPv6 literal is expected to be rejected with the invalid-IP toast.
        connect(main, "::1");
        assertEquals("Invalid IP. Check IP Again", ShadowToast.getTextOfLatestToast());

        // A null active network makes the device look offline; the toast then names the missing
        // connection and no portal is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connect(main, "127.0.0.1");
        assertEquals("No Internet Connection Found!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reopensLastServer() {
        // commit writes synchronously, so the saved ip and port are in place before launch; start
        // then opens the portal without any click.
        app.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.5").putString("port", "8443").commit();
        MainActivity main = start(app);
        assertEquals("https://127.0.0.5:8443", openedPortalUrl(main));
    }

    @Test
    public void reopeningUnreachableServerIsToasted() {
        app.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE).edit()
                .putString("ip", "portal").putString("port", "8443").commit();
        MainActivity main = start(app);
        assertEquals("Server Is Not Reachable. Verify IP/Port Again", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A second launch made while offline; main still refers to the first activity, and the
        // final check shows that activity started nothing.
        start(app);
        assertEquals("No Internet Connection Found!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void subscribesToGlobalTopic() {
        MainActivity main = start(app);
        main.subscribe();
        // Each call is followed by an idle so the subscription task's listener can post its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("subscribe to global-topic", ShadowToast.getTextOfLatestToast());
        main.unsubscribe();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("un subscribe to global-topic", ShadowToast.getTextOfLatestToast());
    }
}
