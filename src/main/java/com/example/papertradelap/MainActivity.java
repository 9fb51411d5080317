/*
 * Logs the user in natively, then hands the session to a web app shown in a WebView, all within
 * one activity that swaps content views. On start it reads the "auth" preferences: a set logged_in
 * flag with stored credentials replays them through autoLogin, otherwise the login form appears. A
 * successful login stores the flag and credentials, and openWebView copies the Retrofit cookie jar
 * into the WebView cookie store before loading. Both WebView screens treat any navigation to a URL
 * containing "/login" as a return to the native form, so the web pages decide when the user is
 * sent back.
 */
package com.example.papertradelap;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned only by loadLoginScreen, so they are null until the form has been shown and point
     * at detached views after another layout replaces it.
     */
    EditText username, password;
    Button loginBtn;
    TextView forgotPasswordBtn, registerBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 🔥 Status bar fix
        getWindow().setStatusBarColor(Color.parseColor("#0D1117"));

        // The "auth" file is shared with login, autoLogin and both WebView screens; the defaults
        // false and "" make a fresh install fall through to the form.
        SharedPreferences pref = getSharedPreferences("auth", MODE_PRIVATE);
        boolean isLoggedIn = pref.getBoolean("logged_in", false);
        String saved_username = pref.getString("username", "");
        String saved_password = pref.getString("password", "");

        // All three must hold: after openRegister the credentials are still stored but logged_in
        // is false, so the form is shown instead of auto-login.
        if (isLoggedIn && !saved_username.isEmpty() && !saved_password.isEmpty()) {
            autoLogin(saved_username, saved_password);
            // No layout is set here; the screen stays blank until autoLogin's callback calls
            // openWebView or loadLoginScreen.
            return; // prevent loading login screen
        }

        loadLoginScreen();
    }

    private void loadLoginScreen() {
        // Re-inflating replaces whatever screen was showing, which makes this the way back from
        // either WebView; listeners are rebound because the views are new objects each time.
        setContentView(R.layout.activity_main);

        // 🔹 INIT
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        loginBtn = findViewById(R.id.loginBtn);
        forgotPasswordBtn = findViewById(R.id.forgotPasswordBtn);
        registerBtn = findViewById(R.id.registerBtn);

        // 🔹 LOGIN BUTTON
        loginBtn.setOnClickListener(v -> login());

        // 🔹 FORGOT PASSWORD BOTTOMSHEET
        forgotPasswordBtn.setOnClickListener(v -> {
            // A new sheet is created per tap and shown under the tag "reset_password".
            ResetPasswordBottomSheet sheet = new ResetPasswordBottomSheet();
            sheet.show(getSupportFragmentManager(), "reset_password");
        });

        // 🔹 REGISTER (WEBVIEW)
        registerBtn.setOnClickListener(v -> openRegister());
    }

    // 🔥 OPEN REGISTER
    private void openRegister() {
        // Uses the same layout as openWebView but wires its own clients, and does not copy any API
        // cookies.
        setContentView(R.layout.webview_layout);

        WebView webView = findViewById(R.id.webView);
        LinearLayout loader = findViewById(R.id.loaderLayout);
        LinearLayout errorLayout = findViewById(R.id.errorLayout);
        Button retryBtn = findViewById(R.id.retryBtn);
        TextView loadingText = findViewById(R.id.loadingText);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.BLACK);

        // Cookies are process-wide, so removing them and flushing starts registration with no web
        // session left from an earlier login.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        webView.clearCache(true);
        webView.clearHistory();

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A plain substring test, so any URL with "/login" anywhere, including in its
                // query, triggers it; returning true stops the WebView from loading it while the
                // native form replaces the layout.
                if (url.contains("/login")) {
                    view.stopLoading();
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    loadLoginScreen();
                    return true;
                }
                return false;
            }

            // Per-client flag, reset at each page start, that records only main-frame failures.
            boolean failed;

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                // A failed subresource shows the error layout in onReceivedError, but since failed
                // stays false this hides it again; a main-frame failure keeps it visible.
                if (!failed) errorLayout.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        android.webkit.WebResourceError error) {
                if (request.isForMainFrame()) failed = true;
                loader.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs 0 to 100; at 42 the loader reads "Loading... 42%", and at 100 it
                // is hidden.
                if (progress < 100) {
                    loader.setVisibility(View.VISIBLE);
                    loadingText.setText("Loading... " + progress + "%");
                } else {
                    loader.setVisibility(View.GONE);
                }
            }
        });

        // Hides the error, shows the loader and reloads the current URL, so the failed flag is
        // reset again by onPageStarted.
        retryBtn.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            webView.reload();
        });

        // 🔹 CLEAR OLD LOGIN
        getSharedPreferences("auth", MODE_PRIVATE)
                .edit()
                .putBoolean("logged_in", false)
                .apply();

        // The flag was cleared just above while the username and password remain, so the next
        // launch shows the form rather than auto-logging in.
        webView.loadUrl("https://app.example/register?app=1");
    }

    // 🔥 LOGIN + STORE CREDENTIALS
    private void login() {
        // Both fields are trimmed, so a password typed with leading or trailing spaces is sent and
        // stored without them.
        String u = username.getText().toString().trim();
        String p = password.getText().toString().trim();

        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, "Enter username & password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until a callback runs resetButton, which blocks duplicate submissions while a
        // request is in flight.
        loginBtn.setEnabled(false);
        loginBtn.setText("Logging in...");

        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.login(u, p).enqueue(new Callback<LoginResponse>() {

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Runs before the branch so the button is restored on both success and rejection.
                resetButton();

                // Needs a 2xx code, a parsed body and a status of exactly "success"; a 200 reply
                // with status "error" or a null status shows "Invalid credentials".
                if (response.isSuccessful()
                        && response.body() != null
                        && "success".equals(response.body().status)) {

                    SharedPreferences.Editor editor =
                            getSharedPreferences("auth", MODE_PRIVATE).edit();

                    editor.putBoolean("logged_in", true);
                    editor.putString("username", u);
                    // Stored exactly as sent, so onCreate can replay the same pair through
                    // autoLogin.
                    editor.putString("password", p);
                    editor.apply();

                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the new values.
                    openWebView();

                } else {
                    Toast.makeText(MainActivity.this, "Invalid credentials", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached on transport failures such as timeouts or DNS errors, not on HTTP error
                // codes, which arrive in onResponse.
                resetButton();
                Toast.makeText(MainActivity.this, getNetworkError(t), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Touches no form views, since the form has not been inflated on this path.
     */
    private void autoLogin(String u, String p) {
        ApiService api = RetrofitClient.getClient().create(ApiService.class);

        api.login(u, p).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()
                        && response.body() != null
                        && "success".equals(response.body().status)) {
                    openWebView();
                } else {
                    // clear() drops the flag and both credentials, so the next launch shows the
                    // form.
                    getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply();
                    Toast.makeText(MainActivity.this, "Session expired, please log in again", Toast.LENGTH_SHORT).show();
                    loadLoginScreen();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Auto login failed — " + getNetworkError(t), Toast.LENGTH_SHORT).show();
                // Unlike a rejection, the stored credentials are kept, so the next launch tries
                // auto-login again.
                loadLoginScreen();
            }
        });
    }

    private void resetButton() {
        loginBtn.setEnabled(true);
        loginBtn.setText("Login");
    }

    private String getNetworkError(Throwable t) {
        // instanceof also matches subclasses; for example an UnknownHostException gives "No
        // internet connection", and any other Throwable gets the generic text.
        if (t instanceof java.net.SocketTimeoutException) {
            return "Server is slow, please retry";
        } else if (t instanceof java.net.UnknownHostException) {
            return "No internet connection";
        }
        return "Network error, try again";
    }

    private void openWebView() {
        // Replaces the current layout, so the login form views become detached.
        setContentView(R.layout.webview_layout);

        WebView webView = findViewById(R.id.webView);
        LinearLayout loader = findViewById(R.id.loaderLayout);
        LinearLayout errorLayout = findViewById(R.id.errorLayout);
        Button retryBtn = findViewById(R.id.retryBtn);
        TextView loadingText = findViewById(R.id.loadingText);

        // 🔥 WebView settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.BLACK);

        // 🔥 Reset WebView cookies, cache and history
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        webView.clearCache(true);
        webView.clearHistory();

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // Copy all cookies from RetrofitClient's CookieManager into Android CookieManager
        java.net.CookieStore store = RetrofitClient.cookieManager.getCookieStore();
        // Each cookie becomes a header-style string such as "sid=abc; domain=…; path=/", and all
        // are set against one fixed origin whatever their own domain.
        for (java.net.HttpCookie cookie : store.getCookies()) {
            String cookieStr = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain()
                    + "; path=" + cookie.getPath();
            cm.setCookie("https://app.example", cookieStr);
        }
        // Flushed so the copied cookies are stored before the first page request is made.
        cm.flush();

        // 🔥 WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.contains("/login")) {
                    view.stopLoading();
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    // Unlike the register screen, this also clears the stored credentials, so
                    // reaching a login URL here ends the saved session.
                    getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply();
                    loadLoginScreen();
                    return true;
                }
                return false;
            }

            boolean failed;

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                if (!failed) errorLayout.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        android.webkit.WebResourceError error) {
                if (request.isForMainFrame()) failed = true;
                loader.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        // 🔥 Loader progress
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100) {
                    loader.setVisibility(View.VISIBLE);
                    loadingText.setText("Loading... " + progress + "%");
                } else {
                    loader.setVisibility(View.GONE);
                }
            }
        });

        retryBtn.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            webView.reload();
        });

        // 🔥 Load URL (cookies already synced above)
        webView.loadUrl("https://app.example/mobile");
    }
}
