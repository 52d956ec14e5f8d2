/*
 * Tests for the portal screen and the JavaScript bridge it exposes. Before each test, openPortal
 * goes through MainActivityTest.start and a click on the default server, then keeps the WebView,
 * its shadow, its WebViewClient and the object registered as "interface". The tests call the
 * client's callbacks directly with URLs, as page loads would. They then check the progress bar,
 * the "ConfigFile" preferences the app shares, toasts and dialogs.
 */
package com.example.embeddeddeveloper.timelinetelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalScreenTest {
    private static final String HOME = "https://web.fleetportal.example:1122";
    /**
     * The portal's login page; finishing a load of this URL is what triggers the stored
     * credentials being sent into the page.
     */
    private static final String LOGIN = HOME + "/Account/Login?ReturnUrl=%2f";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads and writes, so tests can seed credentials and
     * inspect what the screen saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
    private webviewactivity portal;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;
    private WebAppInterface bridge;

    /** Opens the portal screen as the start screen does for the default server. */
    @Before
    public void openPortal() {
        MainActivity main = MainActivityTest.start(app);
        main.findViewById(R.id.button).performClick();
        portal = Robolectric.buildActivity(webviewactivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        webView = portal.findViewById(R.id.webviewID);
        web = shadowOf(webView);
        client = web.getWebViewClient();
        // The bridge object is taken from the WebView under the JavaScript name "interface"; the
        // bridge tests call its methods as page script would.
        bridge = (WebAppInterface) web.getJavascriptInterface("interface");
    }

    /**
     * Runs main-looper work such as task listeners and dialog button clicks, whose effects the
     * assertions then check.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsPortalAndLogsInOnLoginPage() {
        View progress = portal.findViewById(R.id.progressbar);
        assertFalse(portal.getSupportActionBar().isShowing());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(HOME, web.getLastLoadedUrl());

        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Values with a quote and a backslash, to check how they are escaped before going into the
        // page script.
        prefs.edit().putString("username", "o'neil\\x").putString("password", "p'w").commit();
        // Finishing the login page hides the bar and saves init, plus the host and port taken from
        // the URL (1122 from HOME); count becomes "1".
        client.onPageFinished(webView, LOGIN);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("true", prefs.getString("init", null));
        assertEquals("web.fleetportal.example", prefs.getString("ip", null));
        assertEquals("1122", prefs.getString("port", null));
        assertEquals("1", prefs.getString("count", null));
        // Worked example: o'neil\x becomes 'o\'neil\\x' and p'w becomes 'p\'w'. Each quote gains a
        // backslash and each backslash is doubled inside the single-quoted arguments of the
        // javascript: URL.
        assertEquals("javascript:ShowUserInfo('o\\'neil\\\\x','p\\'w');", web.getLastLoadedUrl());

        client.onPageStarted(webView, HOME, null);
        // After the login page has finished once, later page starts no longer show the progress
        // bar.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void otherPagesGetNoLogin() {
        prefs.edit().putString("username", "user").putString("password", "pass").commit();
        // An /Error page gives the reachability toast and leaves init unset.
        client.onPageFinished(webView, HOME + "/Error");
        assertEquals("Server is not Reachable. Verify IP/Port or Check Internet Connectivity", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("init", null));

        client.onPageFinished(webView, "https://other.example:1122/Account/Login?ReturnUrl=%2f");
        client.onPageFinished(webView, "https://web.fleetportal.example/Account/Login?ReturnUrl=%2f");
        // The login path on another host, or on the same host without port 1122, sends no
        // credentials, so the last loaded URL is still HOME.
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void certificateErrorAsksTheUser() {
        boolean[] proceeded = {false};
        // Only proceed is overridden to record the choice; a null SslError is enough for the
        // dialog to appear.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Want to proceed next", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button is expected to call proceed on the handler it was given.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(proceeded[0]);
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceAfterLogin() {
        // While the WebView can go back, the back key goes back one page instead of closing the
        // screen.
        web.setCanGoBack(true);
        portal.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history and no login page yet seen, back finishes the screen at once.
        portal.onBackPressed();
        assertTrue(portal.isFinishing());

        client.onPageFinished(webView, LOGIN);
        // After the login page, the first back press only shows a toast asking for a second press.
        portal.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeSavesUserAndSubscribes() {
        // The name becomes the topic john_smith: lower-cased, with the space replaced by an
        // underscore.
        bridge.JavaFuncSaveUserInfo("John Smith", "secret");
        idle();
        assertEquals("John Smith", prefs.getString("username", null));
        assertEquals("secret", prefs.getString("password", null));
        assertEquals("Subscribed For Notificaions To Topic: john_smith", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeRefusesBadTopics() {
        // A plain name is still expected to get the invalid-topic toast.
        bridge.JavaFuncSaveUserInfo("Bob", "secret");
        idle();
        assertEquals("Subscription For Notifications Failed. Invalid Topic Name Passed!!", ShadowToast.getTextOfLatestToast());
        // The '@' falls outside the allowed topic characters [a-zA-Z0-9_.~%-], so the messaging
        // library fails the task and the failure toast names the raw topic.
        bridge.JavaFuncSaveUserInfo("bob@home", "secret");
        idle();
        assertEquals("Subscribing to Topic bob@home Failed!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeLogOffClearsUserAndUnsubscribes() {
        bridge.JavaFuncSaveUserInfo("John Smith", "secret");
        idle();
        bridge.JavaFuncLogOff();
        // This toast is shown before the idle, so log-off shows it at once; the clearing and
        // unsubscribe happen in posted work.
        assertEquals("LogoFF function called....", ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(prefs.getString("username", null));
        assertNull(prefs.getString("password", null));
        // The unsubscribe uses the same derived topic as the earlier subscription.
        assertEquals("Un subscribe to: john_smith", ShadowToast.getTextOfLatestToast());
    }
}
