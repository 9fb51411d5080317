/*
 * Robolectric tests of the reset-password sheet. setUp opens it afresh through forgotPasswordBtn,
 * and small helpers type into and click views inside its root view. Requests go to StandInServer's
 * forgot-password and reset endpoints, and the tests await their answers. The code sent by mail is
 * read back from StandInServer.mailbox.
 */
package com.example.papertradelap;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.example.papertradelap.TestSupport.await;
import static com.example.papertradelap.TestSupport.idle;
import static com.example.papertradelap.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordBottomSheetTest {

    private MainActivity activity;
    /**
     * Root view of the fragment tagged reset_password; every helper looks its views up here.
     */
    private View sheet;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        sheet = TestSupport.openSheet(activity);
    }

    @Test
    public void sendCodeChecksTheEmailAndMovesToStepTwoForAKnownOne() throws Exception {
        register("grace", "grace@example.com", "grace-password");

        // An address the form is expected to reject locally: the inline error shows and the button
        // stays enabled.
        type(R.id.resetEmail, "grace@example");
        click(R.id.btnSendOtp);
        assertEquals(View.VISIBLE, view(R.id.errEmail).getVisibility());
        assertTrue(view(R.id.btnSendOtp).isEnabled());

        // The address is well formed but unknown, so StandInServer answers 404 with the message
        // the banner is expected to show.
        type(R.id.resetEmail, "nobody@example.com");
        click(R.id.btnSendOtp);
        assertEquals(View.GONE, view(R.id.errEmail).getVisibility());
        await(() -> view(R.id.alertBanner).getVisibility() == View.VISIBLE);
        assertEquals("No account uses that email.", text(R.id.alertBanner));
        assertEquals(View.VISIBLE, view(R.id.step1Layout).getVisibility());

        sendCode("grace@example.com");
        assertEquals(View.GONE, view(R.id.step1Layout).getVisibility());
        assertEquals(View.GONE, view(R.id.alertBanner).getVisibility());
        assertTrue(text(R.id.step2SubText).contains("grace@example.com"));
        assertEquals("✓", text(R.id.dot1));
        // Accepts counts such as 59 or 57, so a second or two passing before the check does not
        // fail it.
        assertTrue(text(R.id.resendTimer).matches("Resend in 5?[0-9]s"));
        assertEquals(View.GONE, view(R.id.resendOtpBtn).getVisibility());
    }

    @Test
    public void resendOnceTheCountdownEndsSendsANewCodeAndRestartsIt() throws Exception {
        register("heidi", "heidi@example.com", "heidi-password");
        sendCode("heidi@example.com");
        // Counted so the resend can be shown to add exactly one mail.
        int mails = StandInServer.mailbox.size();

        // Advances the main looper's simulated clock by 60 seconds without real waiting, running
        // every task delayed until then, so the countdown is expected to have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, view(R.id.resendTimer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.resendOtpBtn).getVisibility());

        click(R.id.resendOtpBtn);
        await(() -> view(R.id.alertBanner).getVisibility() == View.VISIBLE);
        assertEquals("New OTP sent to your email.", text(R.id.alertBanner));
        assertEquals(Color.parseColor("#BBF7D0"), ((TextView) view(R.id.alertBanner)).getCurrentTextColor());
        assertEquals(mails + 1, StandInServer.mailbox.size());
        assertEquals(View.VISIBLE, view(R.id.resendTimer).getVisibility());
        assertEquals(View.GONE, view(R.id.resendOtpBtn).getVisibility());
    }

    @Test
    public void verifyChecksTheFormThenTheMailedCodeResetsThePassword() throws Exception {
        register("ivan", "ivan@example.com", "old-password");
        sendCode("ivan@example.com");
        String mail = StandInServer.mailbox.get(StandInServer.mailbox.size() - 1);
        // StandInServer prints the code with %06d at the end of the mail, so the last six
        // characters are the code with leading zeros kept: 7 becomes "000007".
        String code = mail.substring(mail.length() - 6);

        // A five-digit code and a mismatched confirmation are expected to show both inline errors.
        verify("12345", "new-password", "new-passw0rd");
        assertEquals(View.VISIBLE, view(R.id.errOtp).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.errPw).getVisibility());

        verify(code, "short", "short");
        assertEquals(View.GONE, view(R.id.errOtp).getVisibility());
        assertEquals(View.GONE, view(R.id.errPw).getVisibility());
        // There is no await here: the length rule is expected to be checked before any request,
        // within the click and one idle.
        assertEquals("Password must be at least 8 characters.", text(R.id.alertBanner));

        // Always differs from the code that was sent: if that were 000000, 000001 is sent instead.
        verify(code.equals("000000") ? "000001" : "000000", "new-password", "new-password");
        // The earlier length message is still visible, so the wait also needs the button enabled
        // again, which the test expects only once the refused request is answered.
        await(() -> view(R.id.btnVerifyReset).isEnabled() && view(R.id.alertBanner).getVisibility() == View.VISIBLE);
        assertEquals("Invalid or expired code.", text(R.id.alertBanner));

        verify(code, "new-password", "new-password");
        await(() -> view(R.id.step3Layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.step2Layout).getVisibility());
        click(R.id.btnDone);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reset_password"));

        // The old password must now fail, seen as no WebView once the button is enabled again, and
        // the new one must log in.
        TestSupport.logIn(activity, "ivan", "old-password");
        await(() -> activity.findViewById(R.id.loginBtn).isEnabled());
        assertNull(activity.findViewById(R.id.webView));
        TestSupport.logIn(activity, "ivan", "new-password");
        TestSupport.awaitWebView(activity);
    }

    @Test
    public void theStrengthBarLightsOneSegmentPerRuleInTheColourOfTheScore() {
        assertStrength("abcdefgh", 1, "#EF4444");
        assertStrength("Abc12345", 3, "#EAB308");
        assertStrength("Abc 1234", 4, "#22C55E");
        // With zero segments lit, the null colour is never parsed, because every segment takes the
        // unlit colour.
        assertStrength("", 0, null);
    }

    /**
     * Types the password, then checks all four segments: the first lit ones in the given colour
     * and the rest in the unlit one, with the segment named in any failure message.
     */
    private void assertStrength(String password, int lit, String colour) {
        type(R.id.newPassword, password);
        int[] segments = {R.id.str1, R.id.str2, R.id.str3, R.id.str4};
        for (int i = 0; i < segments.length; i++) {
            int expected = Color.parseColor(i < lit ? colour : "#1E293B");
            assertEquals(password + " segment " + (i + 1), expected,
                    ((ColorDrawable) view(segments[i]).getBackground()).getColor());
        }
    }

    private void sendCode(String email) throws InterruptedException {
        type(R.id.resetEmail, email);
        click(R.id.btnSendOtp);
        // Returns once step two shows, that is, once StandInServer's answer has been handled.
        await(() -> view(R.id.step2Layout).getVisibility() == View.VISIBLE);
    }

    private void verify(String otp, String password, String confirm) {
        type(R.id.resetOtp, otp);
        type(R.id.newPassword, password);
        type(R.id.confirmPassword, confirm);
        click(R.id.btnVerifyReset);
    }

    private View view(int id) {
        return sheet.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Idling runs work that the click posted to the main looper; answers that arrive later still
     * need await.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }
}
