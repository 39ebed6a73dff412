package render;

public final class R {

    private R() {
    }
}
