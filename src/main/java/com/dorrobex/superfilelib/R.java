package com.dorrobex.superfilelib;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int activity_file_display = 0x7f08002b;
        public static final int mSuperFileView = 0x7f0800d6;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_file_display = 0x7f0a0001;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0e0007;
        public static final int hello_world = 0x7f0e004d;

        private string() {
        }

    }

    public static final class style {
        public static final int AppTheme = 0x7f0f0000;

        private style() {
        }

    }

    public static final class xml {
        public static final int provide_file_paths = 0x7f110000;

        private xml() {
        }

    }
}
