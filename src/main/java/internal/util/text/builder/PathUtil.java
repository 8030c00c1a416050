package internal.util.text.builder;

/**
 * String-building helpers that the code calls to join paths, keys and messages.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /** A builder that starts with {@code prefix}. */
    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    /** Appends {@code parts} to {@code sb} and returns the whole text. */
    public static String join(StringBuilder sb, Object... parts) {
        for (Object part : parts) {
            // append(Object) writes a null part as "null".
            sb.append(part);
        }
        return sb.toString();
    }

    /** The parts one after another. */
    public static String concat(Object... parts) {
        return join(new StringBuilder(), parts);
    }
}
