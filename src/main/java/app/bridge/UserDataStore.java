package app.bridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppHost;

import java.io.IOException;

/**
 * Stores the user data (SUD) and the selected kid (SHS) that the pages send, and keeps them in the
 * saved session that restoreSession reads.
 */
public class UserDataStore {

    private static UserDataStore instance;

    public static synchronized UserDataStore getInstance() {
        if (instance == null) {
            instance = new UserDataStore();
        }
        return instance;
    }

    // params: "<user data JSON, Base64>"
    public Runnable storeUserData(AppHost host, WebView webView, JsBridgeScript request) throws IOException {
        String json = TextCodec.decodeString(request.params.split("\\|")[0].trim());
        UserDataHolder holder = UserDataHolder.getInstance();
        holder.userInfo = new Gson().fromJson(json, Object.class);
        return AppCommands.saveSessionAndAnswer(host, webView, request);
    }

    // params: "<kid JSON, Base64>"
    public Runnable storeKid(AppHost host, WebView webView, JsBridgeScript request) throws IOException {
        String json = TextCodec.decodeString(request.params.split("\\|")[0].trim());
        UserDataHolder holder = UserDataHolder.getInstance();
        holder.kid = new Gson().fromJson(json, Object.class);
        return AppCommands.saveSessionAndAnswer(host, webView, request);
    }
}
