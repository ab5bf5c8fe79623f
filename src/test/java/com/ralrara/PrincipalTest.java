/*
 * Drives the Principal activity under Robolectric through its login flow: each test seeds saved
 * credentials, builds the activity, then taps the form or calls the installed WebViewClient's
 * callbacks by hand with portal URLs to stand in for page loads. A custom WebView shadow records
 * postUrl calls so form posts can be checked, while the stock shadow's last loaded URL covers
 * plain loads. Results are read from view visibility, the newest alert dialog's title and the
 * activity's own preferences.
 */
package com.ralrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts Principal as Android does and plays the web engine's calls to the ClienteWeb it sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrincipalTest.ShadowPostWebView.class)
public class PrincipalTest {
    /**
     * Every expected URL is built from this base plus a path, so it must match the host the
     * activity loads.
     */
    private static final String PORTAL = "https://user.portal.example";

    /** The host's part that Robolectric's WebView lacks: it keeps what postUrl sends. */
    @Implements(WebView.class)
    public static class ShadowPostWebView extends ShadowWebView {
        /**
         * Both stay null until postUrl runs, which lets a test prove that no post happened.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Records the arguments instead of loading anything, and each call overwrites the previous
         * one, so only the latest post can be checked.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private ActivityController<Principal> controller;
    private Principal activity;

    private Principal open(String user, String pass) {
        // Activity.getPreferences names its file after the activity's local class name, so writing
        // "Principal" here seeds what the activity reads at startup; commit is synchronous, so the
        // values exist before onCreate runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("Principal", Activity.MODE_PRIVATE)
                .edit().putString("user", user).putString("pass", pass).commit();
        // setup drives the activity through create, start and resume, and the controller is kept
        // so a test can later pause, stop and destroy it.
        return activity = (controller = Robolectric.buildActivity(Principal.class).setup()).get();
    }

    private ShadowPostWebView web() {
        // The shadow that comes back is the ShadowPostWebView registered in @Config, which is why
        // both the recorded post and the loaded URL are available from it.
        return Shadow.extract(activity.findViewById(R.id.webview));
    }

    private WebView view() {
        return activity.findViewById(R.id.webview);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SharedPreferences prefs() {
        return activity.getPreferences(Activity.MODE_PRIVATE);
    }

    private void signIn(String user, String pass) {
        ((EditText) activity.findViewById(R.id.usuario)).setText(user);
        ((EditText) activity.findViewById(R.id.pass)).setText(pass);
        activity.findViewById(R.id.boton).performClick();
    }

    private void assertDialog(String title) {
        // Only the most recently shown dialog is checked, so an earlier dialog in the same test is
        // not seen here.
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private void assertFormOnly() {
        assertEquals(View.VISIBLE, shown(R.id.usuario));
        assertEquals(View.VISIBLE, shown(R.id.boton));
        assertEquals(View.GONE, shown(R.id.weblayout));
    }

    @Test
    public void opensWithFormWhenNoLoginIsSaved() {
        // Empty strings stand for no saved login, so the activity shows the form and loads the
        // logout URL instead of validating.
        open("", "");
        assertFormOnly();
        assertEquals(View.GONE, shown(R.id.loadinglayout));
        assertEquals(PORTAL + "/manager/mapp/logout", web().getLastLoadedUrl());
    }

    @Test
    public void opensValidatingASavedLogin() {
        open("ana", "secreto");
        assertEquals(View.GONE, shown(R.id.usuario));
        assertEquals(View.VISIBLE, shown(R.id.loadinglayout));
        assertEquals(PORTAL + "/mapp/validate.php", web().getLastLoadedUrl());
    }

    @Test
    public void signingInPostsTheEncodedFieldsOrWarns() {
        open("", "");
        // The short user "abc" is refused on the device itself, so a dialog appears and nothing is
        // posted.
        signIn("abc", "secreto");
        assertDialog("Form error");
        assertNull(web().postedUrl);

        signIn("ana@x", "p&ss word");
        assertEquals(PORTAL + "/mapp/form.php", web().postedUrl);
        // The fields are form-encoded: "@" becomes %40, "&" becomes %26 and the space becomes "+".
        assertEquals("user=ana%40x&password=p%26ss+word", new String(web().postedData));
        assertEquals(View.VISIBLE, shown(R.id.loadinglayout));
    }

    @Test
    public void acceptedLoginIsSavedAndThePortalShown() {
        open("", "");
        signIn("ana", "secreto");
        // The login=1 start followed by a finished index page is the sequence that makes the
        // activity save the typed credentials and reveal the web layout.
        web().getWebViewClient().onPageStarted(view(), PORTAL + "/mapp/index.php?login=1", null);
        web().getWebViewClient().onPageFinished(view(), PORTAL + "/mapp/index.php");
        assertEquals("ana", prefs().getString("user", ""));
        assertEquals("secreto", prefs().getString("pass", ""));
        assertEquals(View.GONE, shown(R.id.loadinglayout));
        assertEquals(View.VISIBLE, shown(R.id.weblayout));
    }

    @Test
    public void refusedLoginShowsTheFormAndForgetsTheUser() {
        open("ana", "secreto");
        web().getWebViewClient().onPageStarted(view(), PORTAL + "/mapp/form.php?ERROR=1", null);
        assertDialog("Login failure");
        assertFormOnly();
        assertEquals("", ((EditText) activity.findViewById(R.id.pass)).getText().toString());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void expiredSessionPostsTheCredentialsAgain() {
        open("ana", "secreto");
        // An ERROR on validate.php followed by form.php finishing leads the activity to re-post
        // the stored credentials without showing the form.
        web().getWebViewClient().onPageStarted(view(), PORTAL + "/mapp/validate.php?ERROR=1", null);
        web().getWebViewClient().onPageFinished(view(), PORTAL + "/mapp/form.php");
        assertEquals(PORTAL + "/mapp/form.php", web().postedUrl);
        assertEquals("user=ana&password=secreto", new String(web().postedData));
    }

    @Test
    public void failedLoadWarnsAndShowsTheForm() {
        open("ana", "secreto");
        // The error code and description are simply passed along to the client, and this test
        // checks only the dialog and the views.
        web().getWebViewClient().onReceivedError(view(), -2, "host lookup", PORTAL + "/mapp/validate.php");
        assertDialog("Failed to load");
        assertFormOnly();
        assertEquals(View.GONE, shown(R.id.loadinglayout));
    }

    @Test
    public void closingDuringALoadStopsItsTimer() throws InterruptedException {
        open("ana", "secreto");
        // The cast gives access to runner, the thread that onPageStarted starts for the load.
        ClienteWeb client = (ClienteWeb) web().getWebViewClient();
        client.onPageStarted(view(), PORTAL + "/mapp/validate.php", null);
        controller.pause().stop().destroy();
        // The join is bounded at five seconds, so a thread that never ends fails the assertion
        // instead of hanging the test.
        client.runner.join(5000);
        assertFalse(client.runner.isAlive());
    }

    @Test
    public void loggingOutForgetsTheUserAndShowsTheForm() {
        open("ana", "secreto");
        web().getWebViewClient().onPageFinished(view(), PORTAL + "/mapp/index.php");
        activity.findViewById(R.id.logout).performClick();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(PORTAL + "/manager/mapp/logout", web().getLastLoadedUrl());
        assertFormOnly();
    }

    @Test
    public void linksLoadInTheSameWebView() {
        open("", "");
        // A true result means the client has taken the navigation over and loaded the URL into the
        // same view itself.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view(), PORTAL + "/mapp/news.php"));
        assertEquals(PORTAL + "/mapp/news.php", web().getLastLoadedUrl());
    }
}
