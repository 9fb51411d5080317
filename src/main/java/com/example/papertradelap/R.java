package com.example.papertradelap;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main            = 2131427356;
        public static int webview_layout           = 2131427439;
        public static int fragment_reset_password_sheet = 2131427373;
        private layout() {}
    }

    public static final class id {
        // Login screen
        public static int username                  = 2131231247;
        public static int password                  = 2131231091;
        public static int loginBtn                  = 2131230981;
        public static int forgotPasswordBtn         = 2131230932;
        public static int registerBtn               = 2131231106;
        // WebView screen
        public static int webView                   = 2131231257;
        public static int loaderLayout              = 2131230979;
        public static int loadingText               = 2131230980;
        public static int errorLayout               = 2131230913;
        public static int retryBtn                  = 2131231113;
        // Reset bottomsheet
        public static int stepIndicator             = 2131231182;
        public static int dot1                      = 2131230884;
        public static int line1                     = 2131230973;
        public static int dot2                      = 2131230885;
        public static int line2                     = 2131230974;
        public static int dot3                      = 2131230886;
        public static int alertBanner               = 2131230792;
        public static int step1Layout               = 2131231178;
        public static int resetEmail                = 2131231110;
        public static int errEmail                  = 2131230910;
        public static int btnSendOtp                = 2131230824;
        public static int step2Layout               = 2131231179;
        public static int step2SubText              = 2131231180;
        public static int resetOtp                  = 2131231111;
        public static int resendTimer               = 2131231109;
        public static int resendOtpBtn              = 2131231108;
        public static int errOtp                    = 2131230911;
        public static int btnVerifyReset            = 2131230825;
        public static int step3Layout               = 2131231181;
        public static int newPassword               = 2131231054;
        public static int confirmPassword           = 2131230848;
        public static int str1                      = 2131231184;
        public static int str2                      = 2131231185;
        public static int str3                      = 2131231186;
        public static int str4                      = 2131231187;
        public static int errPw                     = 2131230912;
        public static int btnDone                   = 2131230823;
        private id() {}
    }

    public static final class drawable {
        public static int bg_alert_error            = 2131165306;
        public static int bg_alert_success          = 2131165307;
        public static int bg_bottom_sheet           = 2131165308;
        public static int bg_drag_handle            = 2131165309;
        public static int bg_glow_green             = 2131165310;
        public static int bg_gradient               = 2131165311;
        public static int bg_step_active            = 2131165312;
        public static int bg_step_done              = 2131165313;
        public static int bg_step_inactive          = 2131165314;
        public static int bg_success_circle         = 2131165315;
        public static int btn_bg                    = 2131165316;
        public static int btn_small                 = 2131165325;
        public static int edit_bg                   = 2131165331;
        public static int edit_bg_dark              = 2131165332;
        public static int ic_email                  = 2131165342;
        public static int ic_launcher_background    = 2131165346;
        public static int ic_launcher_foreground    = 2131165347;
        public static int ic_lock                   = 2131165348;
        private drawable() {}
    }

    public static final class color {
        public static int black                     = 2131034145;
        public static int purple_200                = 2131035043;
        public static int purple_500                = 2131035044;
        public static int purple_700                = 2131035045;
        public static int teal_200                  = 2131035058;
        public static int teal_700                  = 2131035059;
        public static int white                     = 2131035062;
        private color() {}
    }

    public static final class string {
        public static int app_name                  = 2131689500;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher               = 2131558400;
        public static int ic_launcher_foreground    = 2131558401;
        public static int ic_launcher_round         = 2131558402;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Papertradelap       = 2131755704;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules              = 2131886080;
        public static int data_extraction_rules     = 2131886081;
        private xml() {}
    }
}
