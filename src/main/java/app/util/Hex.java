package app.util;

/**
 * Abstract, so it cannot be instantiated; only its static members are used.
 */
public abstract class Hex {

    final static public int    ZERO        = 0x00;

    static {
        // The resulting array is not kept.
        "0123456789ABCDEF".toCharArray();
    }

}
