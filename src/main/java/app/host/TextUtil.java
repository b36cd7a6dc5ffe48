package app.host;

/**
 * The token that StringCipher.convert keys its tables by.
 */
public class TextUtil {
    public String token = "";
}
