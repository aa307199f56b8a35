package fr.zalvalia.foldio;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class plurals {

        private plurals() {}

        public static int shuffle_playlists = 2131296256;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131361793;
        public static int back_cd = 2131361794;
        public static int caching_tracks = 2131361795;
        public static int cancel = 2131361803;
        public static int change_root_folder = 2131361804;
        public static int choose_artwork = 2131361805;
        public static int clear_query_cd = 2131361806;
        public static int clear_root_folder = 2131361808;
        public static int clear_selection = 2131361807;
        public static int go_to_settings = 2131361840;
        public static int grant_access = 2131361841;
        public static int hide_playlist_cd = 2131361842;
        public static int music_root_folder = 2131361908;
        public static int next_cd = 2131361910;
        public static int no_folder_selected = 2131361911;
        public static int no_music_folder = 2131361912;
        public static int no_playlists_found = 2131361913;
        public static int no_search_results = 2131361914;
        public static int no_tracks = 2131361915;
        public static int no_tracks_in_playlist = 2131361916;
        public static int now_playing_arrow_cd = 2131361918;
        public static int now_playing_title = 2131361919;
        public static int pause_cd = 2131361920;
        public static int permission_required = 2131361921;
        public static int play_cd = 2131361922;
        public static int play_next = 2131361923;
        public static int play_now = 2131361924;
        public static int playlists = 2131361925;
        public static int previous_cd = 2131361926;
        public static int rebuild_cache = 2131361929;
        public static int rebuilding_cache = 2131361930;
        public static int remove_cd = 2131361931;
        public static int search_cd = 2131361932;
        public static int search_hint = 2131361933;
        public static int select_root_folder = 2131361934;
        public static int settings = 2131361936;
        public static int settings_cd = 2131361937;
        public static int show_all_playlists = 2131361938;
        public static int shuffle_cd = 2131361939;
        public static int tracks_count = 2131361949;
    }

    public static final class style {

        private style() {}

        public static int Theme_Foldio = 2131427343;
    }
}
