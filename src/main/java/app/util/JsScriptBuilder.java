package app.util;

/**
 * Joins the pieces of the scripts and paths the views build.
 */
public final class JsScriptBuilder {

    private JsScriptBuilder() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startWith(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder toBuilder(String start) {
        return new StringBuilder(start);
    }
}
