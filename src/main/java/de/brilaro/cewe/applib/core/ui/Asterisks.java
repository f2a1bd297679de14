package de.brilaro.cewe.applib.core.ui;

/**
 * The footnote marks put behind prices: none, one ("*") or more.
 */
public final class Asterisks {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE  = 1;
    public static final int LEVEL_TWO  = 2;

    private Asterisks() {
    }

    /**
     * @return as many asterisks as the level says
     */
    public static String get(int level) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < level; i++) {
            b.append('*');
        }
        return b.toString();
    }
}
