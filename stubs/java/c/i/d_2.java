package c.i;

/**
 * Stand-in for the obfuscated Kotlin string search (indexOf with default arguments): the index of
 * other in s from startIndex, or -1. Mask bits 2 and 4 give startIndex and ignoreCase their
 * defaults, 0 and false.
 */
public final class d_2 {

    public static int a(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        int from = (mask & 2) != 0 ? 0 : Math.max(startIndex, 0);
        boolean ic = (mask & 4) == 0 && ignoreCase;
        for (int i = from; i + other.length() <= s.length(); i++) {
            if (s.toString().regionMatches(ic, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }
}
