/*
 * Appends an int's decimal text to a string: ("id", 7) gives "id7".
 */
package app.pairing;

public abstract class Strings {
    public static String concatInt(String str, int i) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        return sb.toString();
    }
}
