package com.syrovia.zxing;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static int DzCommon_debuggable=0x7f040000;

        public static int DzCommon_readWriteExternalStorage=0x7f040005;

        public static int DzCommon_requestPermissions=0x7f040004;

        public static int DzCommon_shouldShowRequestPermissionRationale=0x7f040003;

        public static int DzCommon_uncaughtExceptionDetail=0x7f040002;

        public static int DzCommon_uncaughtExceptionMessage=0x7f040001;

        public static int app_name=0x7f040006;

        public static int app_path=0x7f040007;

        public static int auto_commit_text_format=0x7f040017;

        public static int not_implemented=0x7f040008;

        public static int str_back=0x7f040010;

        public static int str_cancel=0x7f04000f;

        public static int str_close=0x7f04000b;

        public static int str_empty=0x7f040009;

        public static int str_find=0x7f040012;

        public static int str_name=0x7f040015;

        public static int str_no=0x7f04000d;

        public static int str_number=0x7f04000a;

        public static int str_ok=0x7f04000e;

        public static int str_retry=0x7f040014;

        public static int str_search=0x7f040011;

        public static int str_stop=0x7f040013;

        public static int str_value=0x7f040016;

        public static int str_yes=0x7f04000c;
    }
    public static final class style {
        public static int Animation_Activity=0x7f050002;

        public static int AppBaseTheme=0x7f050000;

        public static int AppTheme=0x7f050001;
    }


    public static final class anim {
        public static int activity_close_enter=0x7f030000,
        activity_close_exit=0x7f030001,
        activity_open_enter=0x7f030002,
        activity_open_exit=0x7f030003,
        app_close_enter=0x7f030004,
        app_close_exit=0x7f030005;
    }
}
