package com.example.mymatbtapp;

public final class R {

    public static final class id {

        private id() {
        }

        public static final int buttonCombi = 2131296354;
        public static final int buttonProgs = 2131296356;
        public static final int buttonStart = 2131296357;
        public static final int combiExpListView = 2131296380;
        public static final int connectButton = 2131296383;
        public static final int connectCombiButton = 2131296384;
        public static final int listViewDevice = 2131296498;
        public static final int progListView = 2131296599;
        public static final int textViewApplicator = 2131296708;
        public static final int textViewBattery = 2131296709;
        public static final int textViewDefaultCombi = 2131296710;
        public static final int textViewDefaultProg1 = 2131296711;
        public static final int textViewDefaultProg2 = 2131296712;
        public static final int textViewDefaultProg3 = 2131296713;
        public static final int textViewDefaultProg4 = 2131296714;
        public static final int textViewDevice = 2131296715;
        public static final int textViewDuration1 = 2131296716;
        public static final int textViewDuration2 = 2131296717;
        public static final int textViewDuration3 = 2131296718;
        public static final int textViewDuration4 = 2131296719;
        public static final int textViewInfohead = 2131296720;
        public static final int textViewLabelDevice = 2131296721;
        public static final int textViewLabelPaired = 2131296722;
        public static final int textViewLabelSeldProg = 2131296723;
        public static final int textViewNum = 2131296724;
        public static final int textViewOutResponse = 2131296725;
        public static final int textViewOvadur = 2131296726;
        public static final int textViewProg1 = 2131296727;
        public static final int textViewProg2 = 2131296728;
        public static final int textViewProg3 = 2131296729;
        public static final int textViewProg4 = 2131296730;
        public static final int textViewStart = 2131296731;
        public static final int textViewVersion = 2131296732;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static final int ic_launcher = 2131623936;

        public static final int ic_launcher_round = 2131623937;

    }

    public static final class drawable {

        private drawable() {
        }

        public static final int ic_launcher_background = 2131230859;

        public static final int ic_launcher_foreground = 2131230860;

    }

    public static final class color {

        private color() {
        }

        public static final int black = 2131099681;

        public static final int purple_200 = 2131100272;

        public static final int purple_500 = 2131100273;

        public static final int purple_700 = 2131100274;

        public static final int teal_200 = 2131100287;

        public static final int teal_700 = 2131100288;

        public static final int white = 2131100291;

    }



    public static final class style {

        private style() {
        }

        public static final int Theme_MyMatBTApp = 2131821154;

    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_ctrl = 2131492892;

        public static final int activity_main = 2131492893;

        public static final int activity_sel_combi = 2131492894;

        public static final int activity_sel_prog = 2131492895;

    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131755036;

        public static final int buttonCombie = 2131755044;

        public static final int buttonConnect = 2131755045;

        public static final int buttonFinish = 2131755046;

        public static final int buttonProgs = 2131755047;

        public static final int buttonStart = 2131755048;

        public static final int labelapplicator = 2131755061;

        public static final int labelbattery = 2131755062;

        public static final int labeldev = 2131755063;

        public static final int labelduration1 = 2131755064;

        public static final int labelduration2 = 2131755065;

        public static final int labelduration3 = 2131755066;

        public static final int labelduration4 = 2131755067;

        public static final int labelinfohead = 2131755068;

        public static final int labelovadur = 2131755069;

        public static final int labelpaired = 2131755070;

        public static final int labelseldcombi = 2131755071;

        public static final int labelseldprog = 2131755072;

        public static final int labelstart = 2131755073;

        public static final int labelversion = 2131755074;

        public static final int msgNoPairDev = 2131755108;

        public static final int msgSelDev = 2131755109;

        public static final int tap1 = 2131755184;

        public static final int tap2 = 2131755185;

        public static final int tap3 = 2131755186;

        public static final int tap4 = 2131755187;

        public static final int textseldcombi = 2131755188;

    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2131951616;

        public static final int data_extraction_rules = 2131951617;
    }

    public static final class array {

        private array() {
        }

        public static final int combiname = 2130903040;

        public static final int progname = 2130903041;
    }

    private R() {
    }

}
