package net.raltenix.customseekbar;

public final class R {
    private R() {
    }
}
