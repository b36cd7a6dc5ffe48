/*
 * Holds one page-to-native call (callback name, raw params and callback style) and builds the
 * JavaScript that hands a result back to the page.
 */
package app.bridge.command;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsBridgeScript {
    public final static Type TYPE_HASH_MAP = new TypeToken<HashMap<String,String>>(){}.getType();

    public final String callbackName;
    public final String params;
    public final boolean useNativeCallback;

    public JsBridgeScript(String callbackName, String params, boolean useNativeCallback) {
        this.callbackName = callbackName;
        this.params = params;
        this.useNativeCallback = useNativeCallback;
    }



    /**
     * Trims and escapes the message, then sets it as the nativeRespond element's text, guarded so
     * a page without that element is left untouched.
     */
    public static String buildRespondScript(String message) {
        message = TextCodec.escapeForJs(message.trim());
        return "if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").textContent = \""+message+"\"; } ";
    }

    public String buildCallbackScript(String flag, String message) {
        // The native style passes name, flag and message in one call; otherwise the message goes
        // through the nativeRespond element and nativeCallBack gets only the name.
        if (this.useNativeCallback) {
            return "if (window && window.AbacusNative && window.AbacusNative.nativeCallBack) { AbacusNative.nativeCallBack(\""+TextCodec.escapeForJs(this.callbackName)+"\", \""+TextCodec.encodeString(flag)+"\", \""+TextCodec.escapeForJs(message.trim())+"\"); }";
        }
        return buildRespondScript(message)+
               "if (window && window.nativeCallBack) { nativeCallBack(\""+TextCodec.escapeForJs(this.callbackName)+"\"); }";
    }
}
