/*
 * A bottom-sheet dialog runs a three-step password reset: the user enters an email to request a
 * one-time code, then enters that code with a new password, then sees a final screen whose button
 * closes the sheet. The send, resend and verify buttons each post JSON to the server through the
 * one shared OkHttp client. Replies arrive on a background thread, so UI changes made from a
 * callback go back through the activity's UI thread. goToStep is the only place that switches
 * which of the three layouts is visible and redraws the step dots. A sixty-second countdown
 * controls when resending is allowed; it is cancelled once the reset succeeds or the view is
 * destroyed.
 */
package com.example.papertradelap;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordBottomSheet extends BottomSheetDialogFragment {

    /**
     * Every request URL is this base plus an /api path, so changing it moves both endpoints
     * together.
     */
    private static final String BASE_URL = "https://practice-app.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * startResendCountdown multiplies this by 1000, so 60 becomes a 60000 ms timer that ticks once
     * per second.
     */
    private static final int RESEND_SECS = 60;

    private TextView dot1, dot2, dot3;
    private View line1, line2;
    private TextView alertBanner;

    private LinearLayout step1Layout, step2Layout, step3Layout;

    private EditText resetEmail, resetOtp, newPassword, confirmPassword;
    private TextView errEmail, errOtp, errPw, step2SubText;

    private MaterialButton btnSendOtp, btnVerifyReset, btnDone;
    private TextView resendOtpBtn, resendTimer;

    private View str1, str2, str3, str4;

    /**
     * Set by goToStep to the step number now shown, 1 to 3.
     */
    private int currentStep = 1;
    /**
     * At most one timer is live: startResendCountdown cancels any existing timer before it
     * replaces this one.
     */
    private CountDownTimer countDownTimer;
    /**
     * The send, resend and verify paths all share this client.
     */
    private final OkHttpClient client = new OkHttpClient();

    // Strength colours
    
    private final int[] STRENGTH_COLORS = {
            Color.parseColor("#EF4444"),
            Color.parseColor("#F97316"),
            Color.parseColor("#EAB308"),
            Color.parseColor("#22C55E") 
    };
    /**
     * Used for strength segments that are not lit and for connector lines before their step is
     * done; lit segments take STRENGTH_COLORS at index score minus one.
     */
    private final int INACTIVE_COLOR = Color.parseColor("#1E293B");

    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_reset_password_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because setupListeners and goToStep dereference the bound
        // fields and would throw on nulls otherwise.
        bindViews(view);
        setupListeners();
        // Starting at step 1 sets the first layout's visibility and draws the dots before any user
        // input.
        goToStep(1);
    }

    private void bindViews(View v) {
        
        dot1  = v.findViewById(R.id.dot1);
        dot2  = v.findViewById(R.id.dot2);
        dot3  = v.findViewById(R.id.dot3);
        line1 = v.findViewById(R.id.line1);
        line2 = v.findViewById(R.id.line2);

        
        alertBanner = v.findViewById(R.id.alertBanner);

        
        step1Layout = v.findViewById(R.id.step1Layout);
        step2Layout = v.findViewById(R.id.step2Layout);
        step3Layout = v.findViewById(R.id.step3Layout);

        
        resetEmail    = v.findViewById(R.id.resetEmail);
        errEmail      = v.findViewById(R.id.errEmail);
        btnSendOtp    = v.findViewById(R.id.btnSendOtp);

        
        step2SubText    = v.findViewById(R.id.step2SubText);
        resetOtp        = v.findViewById(R.id.resetOtp);
        errOtp          = v.findViewById(R.id.errOtp);
        newPassword     = v.findViewById(R.id.newPassword);
        confirmPassword = v.findViewById(R.id.confirmPassword);
        errPw           = v.findViewById(R.id.errPw);
        resendOtpBtn    = v.findViewById(R.id.resendOtpBtn);
        resendTimer     = v.findViewById(R.id.resendTimer);
        btnVerifyReset  = v.findViewById(R.id.btnVerifyReset);

        
        str1 = v.findViewById(R.id.str1);
        str2 = v.findViewById(R.id.str2);
        str3 = v.findViewById(R.id.str3);
        str4 = v.findViewById(R.id.str4);

        
        btnDone = v.findViewById(R.id.btnDone);
    }

    private void setupListeners() {
        btnSendOtp.setOnClickListener(v -> sendOtp());
        btnVerifyReset.setOnClickListener(v -> verifyAndReset());
        btnDone.setOnClickListener(v -> dismiss());
        resendOtpBtn.setOnClickListener(v -> resendOtp());

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                updateStrengthBar(s.toString());
            }
        });
    }

    /**
     * Shows exactly one of the three layouts and clears any alert left from the previous step.
     * Callbacks reach it only through runOnUiThread, because it touches views.
     */
    private void goToStep(int step) {
        currentStep = step;

        step1Layout.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        step2Layout.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        step3Layout.setVisibility(step == 3 ? View.VISIBLE : View.GONE);

        
        clearAlert();

        updateStepDots(step);
    }

    /**
     * Dots before the active step show a check mark, the active dot shows its number, and later
     * dots are dimmed. For example, with active 2: dot1 shows ✓, dot2 shows "2" styled active, and
     * dot3 shows "3" styled inactive.
     */
    private void updateStepDots(int active) {
        TextView[] dots = { dot1, dot2, dot3 };
        View[] lines    = { line1, line2 };

        for (int i = 0; i < dots.length; i++) {
            int n = i + 1;
            if (n < active) {
                dots[i].setText("✓");
                setDotDone(dots[i]);
            } else if (n == active) {
                dots[i].setText(String.valueOf(n));
                setDotActive(dots[i]);
            } else {
                dots[i].setText(String.valueOf(n));
                setDotInactive(dots[i]);
            }
        }

        // Lines: done lines are green, others dim
        for (int i = 0; i < lines.length; i++) {
            // Line i joins dot i+1 to dot i+2 and turns green once step i+1 is done. With active
            // 2, line1 is green (1 < 2) and line2 stays dim (2 < 2 is false).
            lines[i].setBackgroundColor(
                    (i + 1) < active ? Color.parseColor("#166534") : INACTIVE_COLOR
            );
        }
    }

    private void setDotActive(TextView dot) {
        dot.setTextColor(Color.parseColor("#022c22"));
        dot.setBackgroundResource(R.drawable.bg_step_active);
    }

    private void setDotDone(TextView dot) {
        dot.setTextColor(Color.parseColor("#86EFAC"));
        dot.setBackgroundResource(R.drawable.bg_step_done);
    }

    private void setDotInactive(TextView dot) {
        dot.setTextColor(Color.parseColor("#8B949E"));
        dot.setBackgroundResource(R.drawable.bg_step_inactive);
    }

    /**
     * Safe to call from OkHttp threads because the view work is posted to the UI thread. When the
     * fragment is detached, getActivity is null and the message is silently dropped.
     */
    private void showAlert(String msg, boolean success) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            alertBanner.setText(msg);
            alertBanner.setVisibility(View.VISIBLE);
            if (success) {
                alertBanner.setTextColor(Color.parseColor("#BBF7D0"));
                alertBanner.setBackgroundResource(R.drawable.bg_alert_success);
            } else {
                alertBanner.setTextColor(Color.parseColor("#FECACA"));
                alertBanner.setBackgroundResource(R.drawable.bg_alert_error);
            }
        });
    }

    private void showAlert(String msg) { showAlert(msg, false); }

    /**
     * Touches views directly with no thread hop, so it must only run on the UI thread. Its callers
     * here are button handlers and goToStep.
     */
    private void clearAlert() {
        alertBanner.setVisibility(View.GONE);
        alertBanner.setText("");
    }
    
    private void showFieldErr(TextView tv) { tv.setVisibility(View.VISIBLE); }
    private void hideFieldErr(TextView tv) { tv.setVisibility(View.GONE); }
    /**
     * Scores one point each for length of at least 8, an uppercase letter, a digit, and any other
     * character (spaces count). All lit segments share the colour for the total score. For
     * example, "Abcdefg1" scores 3, so segments 0 to 2 take STRENGTH_COLORS[2] and segment 3 stays
     * inactive. An empty string scores 0, so no segment is lit and score - 1 is never used as an
     * index.
     */
    private void updateStrengthBar(String pw) {
        int score = 0;
        if (pw.length() >= 8)                         score++;
        if (pw.chars().anyMatch(Character::isUpperCase)) score++;
        if (pw.chars().anyMatch(Character::isDigit))     score++;
        if (pw.chars().anyMatch(c -> !Character.isLetterOrDigit(c))) score++;

        View[] segs = { str1, str2, str3, str4 };
        for (int i = 0; i < segs.length; i++) {
            segs[i].setBackgroundColor(
                    i < score ? STRENGTH_COLORS[score - 1] : INACTIVE_COLOR
            );
        }
    }

    /**
     * Hides the resend button for the countdown's length and shows the timer text in its place.
     */
    private void startResendCountdown() {
        resendOtpBtn.setVisibility(View.GONE);
        resendTimer.setVisibility(View.VISIBLE);

        // Cancelling the earlier timer first stops two timers from writing to the same label at
        // once.
        if (countDownTimer != null) countDownTimer.cancel();

        countDownTimer = new CountDownTimer(RESEND_SECS * 1000L, 1000) {
            // Integer division truncates the remaining time, so 59,990 ms remaining shows as
            // "Resend in 59s".
            @Override public void onTick(long ms) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() ->
                            resendTimer.setText("Resend in " + ms / 1000 + "s"));
            }
            // When time runs out, the timer text is swapped back for the resend button.
            @Override public void onFinish() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        resendTimer.setVisibility(View.GONE);
                        resendOtpBtn.setVisibility(View.VISIBLE);
                    });
            }
        }.start();
    }

    /**
     * Validates the email locally and shows only the field error, with no network call, when the
     * email is empty or malformed. Otherwise it posts the email and moves to step 2 when the
     * server accepts it.
     */
    private void sendOtp() {
        hideFieldErr(errEmail);
        clearAlert();

        String email = resetEmail.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showFieldErr(errEmail);
            return;
        }

        // Disables the button while the request is pending, so repeated taps cannot start more
        // requests.
        setLoading(btnSendOtp, true);

        try {
            JSONObject json = new JSONObject();
            json.put("email", email);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder()
                    .url(BASE_URL + "/api/forgot-password")
                    .post(body)
                    .build();

            // enqueue returns at once, and these callbacks run on an OkHttp worker thread rather
            // than the UI thread.
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    setLoading(btnSendOtp, false);
                    showAlert("Network error. Check your connection.");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                        throws IOException {
                    setLoading(btnSendOtp, false);
                    // A missing body is treated as "{}", so status reads as empty and the error
                    // branch shows its default message.
                    String rawBody = response.body() != null ? response.body().string() : "{}";
                    try {
                        JSONObject res = new JSONObject(rawBody);
                        String status = res.optString("status");

                        // Either "ok" or "sent" counts as success here, whereas verifyAndReset
                        // accepts only "ok".
                        if ("ok".equals(status) || "sent".equals(status)) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The email captured before the request is echoed back, so the
                                    // user can see where the code went.
                                    step2SubText.setText(
                                            "A code was sent to " + email + ". It expires in 5 minutes."
                                    );
                                    goToStep(2);
                                    // The resend countdown starts only after a successful send, so
                                    // the resend button begins hidden.
                                    startResendCountdown();
                                    resetOtp.requestFocus();
                                });
                            }
                        } else {
                            // The server's own message is shown when present, with a generic
                            // fallback otherwise.
                            showAlert(res.optString("message", "Something went wrong."));
                        }
                    } catch (Exception e) {
                        // Also catches a body that is not valid JSON, such as an HTML error page.
                        showAlert("Unexpected response from server.");
                    }
                }
            });

        } catch (Exception ex) {
            // Reached if building the JSON or the request throws; the button is re-enabled so the
            // user can retry.
            setLoading(btnSendOtp, false);
            showAlert("Failed to build request.");
        }
    }

    
    /**
     * Re-reads the email field without re-validating it, since sendOtp already accepted it. It
     * posts to the same endpoint as the first send and does not toggle a loading state.
     */
    private void resendOtp() {
        clearAlert();
        String email = resetEmail.getText().toString().trim();

        try {
            JSONObject json = new JSONObject();
            json.put("email", email);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder()
                    .url(BASE_URL + "/api/forgot-password")
                    .post(body)
                    .build();

            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    showAlert("Network error.");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                        throws IOException {
                    String rawBody = response.body() != null ? response.body().string() : "{}";
                    try {
                        JSONObject res = new JSONObject(rawBody);
                        String status = res.optString("status");
                        if ("ok".equals(status) || "sent".equals(status)) {
                            // Uses the success styling so that this confirmation shows as green
                            // rather than as an error.
                            showAlert("New OTP sent to your email.", true);
                            if (getActivity() != null) {
                                // Restarting the countdown hides the resend button again for
                                // another 60 seconds.
                                getActivity().runOnUiThread(() -> startResendCountdown());
                            }
                        } else {
                            showAlert(res.optString("message", "Could not resend OTP."));
                        }
                    } catch (Exception e) {
                        showAlert("Unexpected server response.");
                    }
                }
            });

        } catch (Exception ex) {
            showAlert("Failed to resend OTP.");
        }
    }

    
    /**
     * Both field checks run before any return, so a wrong-length code and mismatched passwords are
     * flagged together. The password is not trimmed, so leading and trailing spaces are part of
     * it.
     */
    private void verifyAndReset() {
        hideFieldErr(errOtp);
        hideFieldErr(errPw);
        clearAlert();

        String email   = resetEmail.getText().toString().trim();
        String otp     = resetOtp.getText().toString().trim();
        String pw      = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();

        boolean valid = true;

        // The trimmed code must be exactly 6 characters; whether those characters are digits is
        // not checked.
        if (otp.length() != 6) {
            showFieldErr(errOtp);
            valid = false;
        }

        if (!pw.equals(confirm)) {
            showFieldErr(errPw);
            valid = false;
        }

        if (!valid) return;

        // The minimum length is checked only after the fields match, and a failure appears in the
        // banner rather than as a field error. It uses the same 8-character threshold as the
        // strength bar's first point.
        if (pw.length() < 8) {
            showAlert("Password must be at least 8 characters.");
            return;
        }

        setLoading(btnVerifyReset, true);

        try {
            JSONObject json = new JSONObject();
            json.put("email",        email);
            json.put("otp",          otp);
            json.put("new_password", pw);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder()
                    .url(BASE_URL + "/api/reset-password-otp")
                    .post(body)
                    .build();

            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    setLoading(btnVerifyReset, false);
                    showAlert("Network error. Check your connection.");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                        throws IOException {
                    setLoading(btnVerifyReset, false);
                    String rawBody = response.body() != null ? response.body().string() : "{}";
                    try {
                        JSONObject res = new JSONObject(rawBody);
                        String status = res.optString("status");

                        // Only "ok" moves the sheet on; any other status keeps the user on step 2
                        // to retry.
                        if ("ok".equals(status)) {
                            // Stops the resend countdown, since no further code is needed once the
                            // password is reset.
                            if (countDownTimer != null) countDownTimer.cancel();

                            if (getActivity() != null) {
                                // Step 3 shows btnDone, which dismisses the sheet.
                                getActivity().runOnUiThread(() -> goToStep(3));
                            }
                        } else {
                            showAlert(res.optString("message", "Invalid or expired OTP. Please try again."));
                        }

                    } catch (Exception e) {
                        showAlert("Unexpected response from server.");
                    }
                }
            });

        } catch (Exception ex) {
            setLoading(btnVerifyReset, false);
            showAlert("Failed to build request.");
        }
    }

    
    /**
     * Dims the button to 60% opacity while it is disabled. If the fragment is detached when this
     * runs, nothing changes.
     */
    private void setLoading(MaterialButton btn, boolean loading) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                btn.setEnabled(!loading);
                btn.setAlpha(loading ? 0.6f : 1f);
            });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops ticks from firing against views that no longer belong to a live
        // fragment.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
