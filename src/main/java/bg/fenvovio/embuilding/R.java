package bg.fenvovio.embuilding;

/** Resource ids of the app. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2130837506;
        public static int gold = 2130837509;
        public static int navy = 2130837510;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int em_building_logo_variant10 = 2130968576;
        public static int ic_launcher = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131492864;
    }
}
