package player.model;

public final class R {

    private R() {
    }
}
