// Stand-in for the game library's core (net.talveren.gamelib.core.Core). The real descramble is
// the game's own decoder; this stand-in decodes nothing and returns its input unchanged.
package net.talveren.gamelib.core;

public final class Core {
    private Core() {}

    public static String descramble(String text) {
        return text;
    }
}
