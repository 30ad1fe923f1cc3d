package com.galteno.app.android;

/** Resource ids of the app module. */
public final class R {
    private R() { /* constants-only holder */ }

    public static final class color {
        public static int a2m_bg                 = 2130903040;
        public static int a2m_launcher_background = 2130903041;
        public static int a2m_launcher_foreground = 2130903042;

        private color() {}
    }
    public static final class string {
        public static int app_name            = 2131492867;
        public static int pair_prompt_title   = 2131492986;
        public static int pair_prompt_subtitle = 2131492985;
        public static int details_prompt_subtitle = 2131492900;
        public static int sent_prompt_title   = 2131492992;
        public static int signin_prompt_title = 2131492993;
        public static int approve_prompt_title = 2131492868;
        public static int switch_prompt_title = 2131492999;
        public static int quick_declining = 2131492988;
        public static int quick_checking = 2131492987;
        public static int notice_public_group = 2131492980;
        public static int notice_public_signin = 2131492981;
        public static int notice_public_confirmation = 2131492979;
        public static int notice_public_call  = 2131492978;
        public static int notice_confirmation = 2131492976;
        public static int notice_allow        = 2131492974;
        public static int notice_allow_always = 2131492975;
        public static int notice_decline      = 2131492977;
        public static int notice_sent         = 2131492982;
        public static int notification_waiting = 2131492984;
        public static int notification_signin = 2131492983;
        public static int channel_approvals   = 2131492876;
        public static int channel_approvals_description = 2131492877;

        public static int update_checking_file = 2131493011;
        public static int update_text         = 2131493032;
        public static int update_title        = 2131493033;
        public static int update_check        = 2131493009;
        public static int update_checking     = 2131493010;
        public static int update_available    = 2131493007;
        public static int update_switch       = 2131493030;
        public static int update_at_start     = 2131493005;
        public static int update_at_start_text = 2131493006;
        public static int update_heading      = 2131493013;
        public static int update_install      = 2131493014;
        public static int update_ok           = 2131493027;
        public static int update_later        = 2131493016;
        public static int update_cancel       = 2131493008;
        public static int update_downloading_title = 2131493012;
        public static int update_progress     = 2131493028;
        public static int update_progress_unknown = 2131493029;
        public static int update_installing   = 2131493015;
        public static int update_switch_again = 2131493031;
        public static int update_note_check_failed  = 2131493017;
        public static int update_note_damaged       = 2131493018;
        public static int update_note_download_failed = 2131493020;
        public static int update_note_not_this_app  = 2131493023;
        public static int update_note_no_space      = 2131493022;
        public static int update_note_too_large     = 2131493025;
        public static int update_note_declined      = 2131493019;
        public static int update_note_installed     = 2131493021;
        public static int update_note_refused        = 2131493024;
        public static int update_note_up_to_date    = 2131493026;

        public static int licence_push = 2131492905;
        private string() {}
    }
    public static final class plurals {
        public static int notice_group = 2131361792;
        private plurals() {}
    }
    public static final class array {
        public static int licences = 2130837504;
        private array() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground  = 2131034139;
        public static int ic_launcher_monochrome  = 2131034140;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }
    public static final class xml {
        public static int backup_rules             = 2131689472;
        public static int data_extraction_rules    = 2131689473;
        public static int network_security_config  = 2131689474;
        private xml() {}
    }
    public static final class style {
        public static int Theme_A2m        = 2131558409;
        public static int Theme_A2m_Window = 2131558410;
        private style() {}
    }
}
