/*
 * Returns a builder holding first, second, separator, third and suffix, so "a", "b", ':', "c", ';'
 * gives "ab:c;".
 */
package app.ble;

public abstract class TextJoiner {

    public static StringBuilder joinParts(String first, String second, char separator, String third, char suffix){
        return new StringBuilder(first).append(second).append(separator).append(third).append(suffix);
    }
}
