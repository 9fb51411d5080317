/*
 * Robolectric tests that start MainActivity against StandInServer over HTTPS and check its login
 * screen, auto-login, register page and web app view. Each test seeds users with
 * TestSupport.register and saved logins with the auth preferences, then clicks, and then uses
 * await to idle the main looper until a network answer has been handled. StandInServer keeps users
 * in static memory, and start() returns early while it runs, so a name registered earlier may
 * still exist. Because register asserts a 302 and a taken name gets 409, each test uses its own
 * user.
 */
package com.example.papertradelap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;



import com.example.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.example.papertradelap.TestSupport.await;
import static com.example.papertradelap.TestSupport.awaitWebView;
import static com.example.papertradelap.TestSupport.logIn;
import static com.example.papertradelap.TestSupport.openSheet;
import static com.example.papertradelap.TestSupport.register;
import static com.example.papertradelap.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences auth;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The tests seed and read the keys logged_in, username and password here, the file the app
        // is expected to keep remembered logins in.
        auth = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTheLoginScreenAndForgotPasswordOpensTheSheetAtStepOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(Color.parseColor("#0D1117"), activity.getWindow().getStatusBarColor());
        for (int id : new int[] {R.id.username, R.id.password, R.id.loginBtn, R.id.registerBtn}) {
            assertNotNull(activity.findViewById(id));
        }
        View sheet = openSheet(activity);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.step1Layout).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.step2Layout).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.step3Layout).getVisibility());
        // At step one the first dot shows its number; after a code is sent, the sheet test expects
        // a check mark there instead.
        assertEquals("1", ((TextView) sheet.findViewById(R.id.dot1)).getText().toString());
    }

    @Test
    public void aRegisteredUserLogsInAndTheWebAppOpensWithItsSession() throws Exception {
        register("alice", "alice@example.com", "alice-password");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The spaces test trimming: StandInServer looks the name up exactly as sent, so " alice "
        // would be refused, and "alice" is the name expected to be stored.
        Button loginBtn = logIn(activity, " alice ", "alice-password");
        // This is checked straight after the click, before any idling, so the busy state is seen
        // before the login answer's callback can run.
        assertEquals("Logging in...", loginBtn.getText().toString());
        assertFalse(loginBtn.isEnabled());
        WebView webView = awaitWebView(activity);

        assertTrue(auth.getBoolean("logged_in", false));
        assertEquals("alice", auth.getString("username", null));
        assertEquals("alice-password", auth.getString("password", null));
        assertEquals("https://app.example/mobile", shadowOf(webView).getLastLoadedUrl());
        // This is the WebView's cookie store, not the java.net one in RetrofitClient; the session
        // value is the token that StandInServer's login set.
        String cookies = CookieManager.getInstance().getCookie("https://app.example");
        assertTrue(cookies, cookies.contains("session="));
        // Replaying the cookie proves it is a live session: StandInServer maps the token back to
        // its user and names them on the page, and without a known token it redirects instead.
        Request mobile = new Request.Builder().url("https://app.example/mobile").header("Cookie", cookies).build();
        try (Response page = new OkHttpClient().newCall(mobile).execute()) {
            assertTrue(page.body().string().contains("Welcome, alice"));
        }
    }

    @Test
    public void loginRefusesAWrongPasswordAndSendsNothingForAnEmptyField() throws Exception {
        register("bob", "bob@example.com", "bob-password");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // A blank password is expected to count as empty, so the toast appears and the button
        // keeps its idle state, with no request sent.
        Button loginBtn = logIn(activity, "bob", " ");
        assertEquals("Enter username & password", ShadowToast.getTextOfLatestToast());
        assertEquals("Login", loginBtn.getText().toString());
        assertTrue(loginBtn.isEnabled());

        logIn(activity, "bob", "wrong-password");
        // The 401 answer is handled only through the main looper, so the test idles until the
        // button is enabled again before it reads the toast.
        await(loginBtn::isEnabled);
        assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast());
        assertEquals("Login", loginBtn.getText().toString());
        assertFalse(auth.getBoolean("logged_in", false));
    }

    @Test
    public void autoLoginOpensTheWebAppAndRefusedCredentialsAreCleared() throws Exception {
        register("carol", "carol@example.com", "carol-password");
        saveCredentials("carol", "carol-password");
        WebView webView = awaitWebView(Robolectric.setupActivity(MainActivity.class));
        assertEquals("https://app.example/mobile", shadowOf(webView).getLastLoadedUrl());

        // The stored password no longer matches, so StandInServer answers 401; the test expects a
        // toast and every auth key removed.
        saveCredentials("carol", "old-password");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        await(() -> activity.findViewById(R.id.loginBtn) != null);
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertTrue(auth.getAll().isEmpty());
    }

    @Test
    public void autoLoginWithTheServerUnreachableShowsTheLoginScreen() throws Exception {
        saveCredentials("dave", "dave-password");
        // Stopped so the auto-login cannot connect; the finally block restarts it even when an
        // assert fails.
        StandInServer.stop();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            await(() -> activity.findViewById(R.id.loginBtn) != null);
            assertEquals("Auto login failed — Network error, try again", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void registerOpensTheRegisterPageAndItsLoginRedirectBringsTheLoginScreenBack() throws Exception {
        auth.edit().putBoolean("logged_in", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.registerBtn).performClick();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://app.example/register?app=1", shadow.getLastLoadedUrl());
        // The default is true, so merely removing the key would fail this; the app is expected to
        // store false.
        assertFalse(auth.getBoolean("logged_in", true));
        // The error is passed as null, so only the request reaches the handler; the page finishing
        // afterwards is expected to leave the error layout shown.
        shadow.getWebViewClient().onReceivedError(webView, request("https://app.example/register?app=1"), null);
        shadow.getWebViewClient().onPageFinished(webView, "https://app.example/register?app=1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());

        // StandInServer answers a registration with a redirect to its login page; loading that in
        // the WebView is expected to be intercepted and to bring the login screen back.
        String next = register("erin", "erin@example.com", "erin-password");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(next)));
        assertNotNull(activity.findViewById(R.id.loginBtn));
    }

    @Test
    public void theWebAppShowsProgressAndLoadErrorsAndALoginPageLogsOut() throws Exception {
        register("frank", "frank@example.com", "frank-password");
        saveCredentials("frank", "frank-password");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = awaitWebView(activity);
        View loader = activity.findViewById(R.id.loaderLayout);
        View errorLayout = activity.findViewById(R.id.errorLayout);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals("Loading... 42%", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
        // The error comes before the finish, as a WebView reports them; afterwards the loader must
        // be hidden and the error layout must stay up.
        client.onReceivedError(webView, request("https://app.example/mobile"), null);
        client.onPageFinished(webView, "https://app.example/mobile");
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
        activity.findViewById(R.id.retryBtn).performClick();
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());

        // Pages under the mobile path stay in the WebView, while the login page is taken over as a
        // logout that clears auth and shows the login screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/mobile/orders")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.example/login")));
        assertTrue(auth.getAll().isEmpty());
        assertNotNull(activity.findViewById(R.id.loginBtn));
    }

    /**
     * commit() writes synchronously, so the values are in place before the next setupActivity
     * reads them; apply() would write in the background.
     */
    private void saveCredentials(String username, String password) {
        auth.edit().putBoolean("logged_in", true).putString("username", username).putString("password", password).commit();
    }
}
