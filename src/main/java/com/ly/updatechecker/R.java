package com.ly.updatechecker;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {

        }

        public static final int reward_title = 0x7f1100c6;
        public static final int reward_content = 0x7f1100c5;
        public static final int reward_btn = 0x7f1100c4;

        public static final int update_dialog_cancel = 0x7f1100d4;
        public static final int update_dialog_update = 0x7f1100dc;
        public static final int update_dialog_quit = 0x7f1100d8;

        public static final int update_dialog_title_1 = 0x7f1100d9;
        public static final int update_dialog_title_2 = 0x7f1100da;
        public static final int update_dialog_title_3 = 0x7f1100db;

        public static final int update_dialog_content_1 = 0x7f1100d5;
        public static final int update_dialog_content_2 = 0x7f1100d6;
        public static final int update_dialog_content_3 = 0x7f1100d7;
    }
}
