package com.cyrifen.flight;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 2131230846;
        public static int cyrifen = 2131230860;
        private drawable() {}
    }

    public static final class style {
        public static int CyriFenTheme = 2131689643;
        private style() {}
    }

    public static final class string {
        public static int activation_key = 2131623963;
        public static int game_services_project_id = 2131624001;
        public static int recording_indicator = 2131624006;
        public static int stop_recording = 2131624009;
        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820545;
        private xml() {}
    }
}
