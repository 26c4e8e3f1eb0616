package com.ly.updatechecker.unity;

public final class R {
    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131820627;
        public static final int reward_btn = 2131820740;
        public static final int reward_content = 2131820741;
        public static final int reward_title = 2131820742;
        public static final int update_dialog_cancel = 2131820756;
        public static final int update_dialog_content_1 = 2131820757;
        public static final int update_dialog_content_2 = 2131820758;
        public static final int update_dialog_content_3 = 2131820759;
        public static final int update_dialog_quit = 2131820760;
        public static final int update_dialog_title_1 = 2131820761;
        public static final int update_dialog_title_2 = 2131820762;
        public static final int update_dialog_title_3 = 2131820763;
        public static final int update_dialog_update = 2131820764;
    }
}
