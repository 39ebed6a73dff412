package network;

public final class R {

    public static final class drawable {
        public static int ic_launcher_foreground=0x7f0700a9;
        private drawable() {}
    }

    private R() {
    }
}
