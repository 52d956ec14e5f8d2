package com.example.embeddeddeveloper.timelinetelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetConstants() {
        constants.token = null;
        constants.ip = "0";
        constants.port = "0";
        constants.subscribed = false;
    }

    /** Starts the manifest's launcher, as the device would. */
    static MainActivity start(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The portal screen that the start screen opened, and the URL its WebView loads. */
    static String openedPortalUrl(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(webviewactivity.class.getName(), next.getComponent().getClassName());
        webviewactivity portal = Robolectric.buildActivity(webviewactivity.class, next).setup().get();
        return shadowOf((WebView) portal.findViewById(R.id.webviewID)).getLastLoadedUrl();
    }

    @Test
    public void startScreenShowsServersFooterAndKeepsToken() {
        MainActivity main = start(app);
        Spinner spin = main.findViewById(R.id.spinner);
        assertEquals(2, spin.getCount());
        assertEquals("Default Server", spin.getItemAtPosition(0).toString());
        assertEquals("API Level: 35", ((TextView) main.findViewById(R.id.apiID)).getText().toString());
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
        assertEquals("", ip.getText().toString() + port.getText());
    }

    @Test
    public void defaultServerOpensPortal() {
        MainActivity main = start(app);
        main.findViewById(R.id.button).performClick();
        assertEquals("https://web.fleetportal.example:1122", openedPortalUrl(main));
    }

    @Test
    public void subscribesToGlobalTopic() {
        MainActivity main = start(app);
        main.subscribe();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("subscribe to global-topic", ShadowToast.getTextOfLatestToast());
        main.unsubscribe();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("un subscribe to global-topic", ShadowToast.getTextOfLatestToast());
    }
}
