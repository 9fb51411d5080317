/*
 * Static, stateless helpers that act on the main looper and the activity's views. Network answers
 * reach the app through RetrofitClient's main-thread Handler, and Robolectric runs that posted
 * work only when the looper is idled. For this reason await alternates idling with short sleeps
 * until a condition shows the answer was handled.
 */
package com.example.papertradelap;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the main looper's work, the app's login and sheet, the stand-in's register form, and a WebView request. */
final class TestSupport {

    private TestSupport() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the network answer that the app waits for has been handled. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep each give about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            // Checked after idling, so an answer posted just before still counts.
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Taps forgotPasswordBtn and returns the view of the sheet that it opens. */
    static View openSheet(MainActivity activity) {
        activity.findViewById(R.id.forgotPasswordBtn).performClick();
        idle();
        // requireView throws if the sheet has no view, and a missing reset_password fragment fails
        // here with a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("reset_password").requireView();
    }

    /**
     * Neither idles nor waits, so callers see the state right after the click.
     */
    static Button logIn(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        Button loginBtn = activity.findViewById(R.id.loginBtn);
        loginBtn.performClick();
        return loginBtn;
    }

    static WebView awaitWebView(MainActivity activity) throws InterruptedException {
        await(() -> activity.findViewById(R.id.webView) != null);
        return activity.findViewById(R.id.webView);
    }

    /** Sends the stand-in's register form, as the register page does, and returns where it redirects. */
    static String register(String username, String email, String password) throws Exception {
        // Redirects are not followed, so the 302 itself and its Location header are seen.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request request = new Request.Builder().url("https://app.example/register")
                .post(new FormBody.Builder().add("username", username).add("email", email).add("password", password).build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(302, response.code());
            // A relative Location such as "/login" resolves against the request URL into an
            // absolute URL on the same host.
            return response.request().url().resolve(response.header("Location")).toString();
        }
    }

    /**
     * A minimal main-frame GET with no gesture or headers, used to call WebViewClient methods
     * directly.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
