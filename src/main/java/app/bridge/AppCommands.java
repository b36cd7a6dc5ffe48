package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.bridge.command.CommandAbortedException;
import app.bridge.command.CommandException;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.ProgressListener;
import app.bridge.command.ResponseListener;
import app.bridge.command.TextCodec;
import app.bridge.command.ZipCommandTask;
import app.host.AppConfig;
import app.host.AppHost;
import app.host.FileUtils;
import app.host.callback.BoolCallback;
import app.host.callback.OptionListCallback;
import app.host.callback.PromptCallback;
import app.host.callback.HtmlShowPromptTask;
import app.host.callback.ProgressCancelCallback;
import app.host.callback.VoidCallback;
import hk.com.torvoria.android.lib.ACEng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The native side of the page commands that the command tasks route here. Each command method
 * runs on the task's thread and returns the Runnable that answers the page on the UI thread.
 */
public class AppCommands {

    private static AppCommands instance;

    public static synchronized AppCommands getInstance() {
        if (instance == null) {
            instance = new AppCommands();
        }
        return instance;
    }

    // ---- window dialogs

    /** The request field at index, or "" when the page sent fewer fields. */
    static String dialogField(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /**
     * Request fields (after the PN prefix, see requestFields): message|ok label. The page is
     * answered "true" when the alert is dismissed (ABC).
     */
    public Runnable showAlertWithCallback(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String[] fields = requestFields(callback);
        return new Runnable() {
            @Override
            public void run() {
                main.htmlWindow.showAlert(fields[0], main.languageId, new VoidCallback() {
                    @Override
                    public void call() {
                        answer(host, webView, callback, "true").run();
                    }
                }, dialogField(fields, 1));
            }
        };
    }

    /** Request: message|yes label|no label. The page is answered "true" or "false" (CBC). */
    public Runnable showConfirm(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String[] fields = requestFields(callback);
        return new Runnable() {
            @Override
            public void run() {
                main.htmlWindow.showConfirm(fields[0], new BoolCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        answer(host, webView, callback, String.valueOf(confirmed)).run();
                    }
                }, main.languageId, dialogField(fields, 1), dialogField(fields, 2));
            }
        };
    }

    /**
     * Request: message|default text|ok label|cancel label. The page is answered
     * "confirmed|Base64 text" (PBC).
     */
    public Runnable showPrompt(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String[] fields = requestFields(callback);
        String ok = dialogField(fields, 2);
        String cancel = dialogField(fields, 3);
        if (ok.equals("")) {
            ok = main.languageId == 1 ? "OK" : "\u78ba\u5b9a";
            cancel = main.languageId == 1 ? "Cancel" : "\u53d6\u6d88";
        }
        final String parameter = TextCodec.encodeString(fields[0]) + "|" + TextCodec.encodeString(dialogField(fields, 1))
                + "|" + TextCodec.encodeString(ok) + "|" + TextCodec.encodeString(cancel);
        return new Runnable() {
            @Override
            public void run() {
                main.htmlWindow.promptCallback = new PromptCallback() {
                    @Override
                    public void onResult(boolean confirmed, String text) {
                        answer(host, webView, callback, confirmed + "|" + TextCodec.encodeString(text)).run();
                    }
                };
                new HtmlShowPromptTask(main.htmlWindow, parameter).run();
            }
        };
    }

    /** Request: title|option|option... The page is answered with the chosen index (OBC). */
    public Runnable showOptionDialog(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String[] fields = requestFields(callback);
        final String title = fields[0];
        final List<String> options = new ArrayList<String>(Arrays.asList(fields).subList(1, fields.length));
        return new Runnable() {
            @Override
            public void run() {
                main.htmlWindow.showList(title, options, new OptionListCallback() {
                    @Override
                    public void onResult(int index) {
                        answer(host, webView, callback, String.valueOf(index)).run();
                    }
                });
            }
        };
    }

    /** Request: message. Opens the loading window and answers "true". */
    public Runnable showLoading(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String message = dialogField(requestFields(callback), 0);
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                main.showHtmlMessage(message);
                answer.run();
            }
        };
    }

    /**
     * Request: message|show yes|show no. Opens the progress window; the page is answered "true"
     * when the window is cancelled (PCBC).
     */
    public Runnable showSlider(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String[] fields = requestFields(callback);
        final String message = fields[0];
        final boolean showYes = Boolean.parseBoolean(dialogField(fields, 1));
        final boolean showNo = Boolean.parseBoolean(dialogField(fields, 2));
        return new Runnable() {
            @Override
            public void run() {
                main.showConfirm(message, showYes, showNo, new ProgressCancelCallback() {
                    @Override
                    public void cancelLoading() {
                        main.runOnUi(answer(host, webView, callback, "true"));
                    }
                });
            }
        };
    }

    /** Closes the window dialog and answers "true". */
    public Runnable hideLoading(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                main.closeHtmlWindow();
                answer.run();
            }
        };
    }

    // ---- files, storage and settings

    /** Values the pages keep with SAS; restoreSession fills it from the saved session. */
    public final Map<Object, Object> storage = new HashMap<Object, Object>();

    /**
     * The page's fields after the progress message|show yes|show no that every PN and PZ request
     * begins with. Missing fields throw, which answers the page through the error path.
     */
    static String[] requestFields(JsBridgeScript callback) {
        String[] all = callback.params.split("\\|", -1);
        return Arrays.copyOfRange(all, Math.min(3, all.length), all.length);
    }

    static File resolve(AppHost host, String path) {
        return FileUtils.resolvePath(((MainController) host).appConfig, path);
    }

    static File existing(AppHost host, String path) throws FileNotFoundException {
        File file = resolve(host, path);
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + path);
        }
        return file;
    }

    static Runnable answer(AppHost host, WebView webView, JsBridgeScript callback, String result) {
        return ((MainController) host).buildRunnableWithSuffix(webView, callback, result, "");
    }

    /** Request: path|Base64 text|"true" to append. */
    public Runnable writeFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        FileUtils.writeText(resolve(host, f[0]), TextCodec.decodeString(f[1]), Boolean.parseBoolean(dialogField(f, 2)));
        return answer(host, webView, callback, "true");
    }

    /** Request: path. Answers the text, Base64. */
    public Runnable readFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        File file = existing(host, requestFields(callback)[0]);
        return answer(host, webView, callback, TextCodec.encodeString(FileUtils.readFileAsString(file)));
    }

    /** Request: path. Answers the bytes, Base64. */
    public Runnable readRawFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        File file = existing(host, requestFields(callback)[0]);
        return answer(host, webView, callback, new String(TextCodec.encode(FileUtils.readFileBytes(file))));
    }

    /** Request: path (a file or a folder). Answers whether it is gone. */
    public Runnable deleteFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        File file = resolve(host, requestFields(callback)[0]);
        if (file.exists()) {
            FileUtils.deleteRecursively(file);
        }
        return answer(host, webView, callback, String.valueOf(!file.exists()));
    }

    /** Request: path. Answers the canonical path, Base64. */
    public Runnable getFileCanonicalPath(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        File file = resolve(host, requestFields(callback)[0]);
        return answer(host, webView, callback, TextCodec.encodeString(file.getCanonicalPath()));
    }

    /** Request: path. Answers the size in bytes. */
    public Runnable getFileSize(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        File file = existing(host, requestFields(callback)[0]);
        return answer(host, webView, callback, String.valueOf(file.length()));
    }

    /** Request: path|"true" for read-only. Answers whether the change was made. */
    public Runnable setFileProperties(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        File file = existing(host, f[0]);
        return answer(host, webView, callback, String.valueOf(file.setWritable(!Boolean.parseBoolean(f[1]))));
    }

    /** Request: source path|target path. */
    public Runnable copyFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        File source = existing(host, f[0]);
        File target = resolve(host, f[1]);
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return answer(host, webView, callback, "true");
    }

    /** Request: path. Answers "true" or "false". */
    public Runnable existFile(AppHost host, WebView webView, JsBridgeScript callback) {
        File file = resolve(host, requestFields(callback)[0]);
        return answer(host, webView, callback, String.valueOf(file.exists()));
    }

    /** Request: path|path. Answers whether both are files with the same bytes. */
    public Runnable sameFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        File a = resolve(host, f[0]);
        File b = resolve(host, f[1]);
        boolean same = a.isFile() && b.isFile() && a.length() == b.length()
                && Arrays.equals(FileUtils.readFileBytes(a), FileUtils.readFileBytes(b));
        return answer(host, webView, callback, String.valueOf(same));
    }

    /** Request: path|new path. Answers whether it was renamed. */
    public Runnable renameFile(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        File source = existing(host, f[0]);
        File target = resolve(host, f[1]);
        target.getParentFile().mkdirs();
        return answer(host, webView, callback, String.valueOf(source.renameTo(target)));
    }

    /** Request: folder path. Answers the JSON array of the names in it, sorted, Base64. */
    public Runnable listFiles(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] names = existing(host, requestFields(callback)[0]).list();
        if (names == null) {
            throw new IOException("Not a folder: " + requestFields(callback)[0]);
        }
        Arrays.sort(names);
        return answer(host, webView, callback, TextCodec.encodeString(new Gson().toJson(names)));
    }

    /** Request: image path|JPEG path|longest side in pixels (0 keeps the size)|quality (default 80). */
    public Runnable compressImage(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        Bitmap bitmap = decodeImage(host, f[0]);
        int maxSide = dialogField(f, 2).equals("") ? 0 : Integer.parseInt(f[2]);
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSide > 0 && side > maxSide) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * maxSide / side),
                    Math.max(1, bitmap.getHeight() * maxSide / side), true);
        }
        writeJpeg(bitmap, resolve(host, f[1]), dialogField(f, 3));
        return answer(host, webView, callback, "true");
    }

    /** Request: image path|JPEG path|quality (default 80). Re-encodes at the same size. */
    public Runnable compressJpeg(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        writeJpeg(decodeImage(host, f[0]), resolve(host, f[1]), dialogField(f, 2));
        return answer(host, webView, callback, "true");
    }

    static Bitmap decodeImage(AppHost host, String path) throws IOException {
        FileInputStream in = new FileInputStream(existing(host, path));
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        return bitmap;
    }

    static void writeJpeg(Bitmap bitmap, File target, String quality) throws IOException {
        target.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(target);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.equals("") ? 80 : Integer.parseInt(quality), out);
        } finally {
            out.close();
        }
    }

    /** Request: language UID (1 English, 2 traditional, 3 simplified Chinese), kept for later starts. */
    public Runnable setDefaultLanguageUID(AppHost host, WebView webView, JsBridgeScript callback) {
        String uid = requestFields(callback)[0].trim();
        ((MainController) host).languageId = Integer.parseInt(uid);
        Preferences.userRoot().node("abacus/language client").put("languageUID", uid);
        return answer(host, webView, callback, "true");
    }

    /** Request: key|Base64 value. The value is kept in the saved session. */
    public Runnable setApplicationStorage(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        String[] f = requestFields(callback);
        synchronized (storage) {
            storage.put(f[0], TextCodec.decodeString(f[1]));
        }
        return saveSessionAndAnswer(host, webView, callback);
    }

    /** Request: key. Answers the value, Base64 ("" when there is none). */
    public Runnable getApplicationStorage(AppHost host, WebView webView, JsBridgeScript callback) {
        Object value = storage.get(requestFields(callback)[0]);
        return answer(host, webView, callback, TextCodec.encodeString(value == null ? "" : value.toString()));
    }

    /** Answers every stored key and value as a JSON object, Base64. */
    public Runnable getAllApplicationStorage(AppHost host, WebView webView, JsBridgeScript callback) {
        String json;
        synchronized (storage) {
            json = new Gson().toJson(storage);
        }
        return answer(host, webView, callback, TextCodec.encodeString(json));
    }

    /** Writes %APPDATA%/lbk.dat in the form restoreSession reads. */
    public void saveSession(MainController main) throws IOException {
        Gson gson = new Gson();
        Map<String, String> session = new HashMap<String, String>();
        synchronized (storage) {
            session.put("storage", gson.toJson(storage));
        }
        session.put("userToken", main.appConfig.getUserToken());
        UserDataHolder holder = UserDataHolder.getInstance();
        if (holder.kid != null) {
            session.put("kid", gson.toJson(holder.kid));
        }
        if (holder.userInfo != null) {
            session.put("userInfo", gson.toJson(holder.userInfo));
        }
        byte[] data = ACEng.EABM(ACEng.EAMS2(TextCodec.encodeString(gson.toJson(session))).getBytes(StandardCharsets.UTF_8));
        FileUtils.writeBytes(FileUtils.resolvePath(main.appConfig, "%APPDATA%/lbk.dat"), data, false);
    }

    /** Saves the session; the Runnable answers the page "true". */
    public static Runnable saveSessionAndAnswer(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        getInstance().saveSession((MainController) host);
        return answer(host, webView, callback, "true");
    }

    /** Answers the configuration the app runs with, as a JSON object, Base64. */
    public Runnable loadApplicationSetting(AppHost host, WebView webView, JsBridgeScript callback) {
        AppConfig config = ((MainController) host).appConfig;
        Map<String, Object> setting = new HashMap<String, Object>();
        setting.put("domain", config.domain);
        setting.put("appName", config.appName);
        setting.put("localResource", config.localResource);
        setting.put("mode", config.mode);
        setting.put("selectableLanguage", config.selectableLanguages);
        setting.put("defaultCacheFile", config.defaultCacheFile);
        setting.put("doubleBlind", config.doubleBlind);
        setting.put("dashboardMode", config.dashboardMode);
        setting.put("extraData", config.extraData);
        setting.put("languageUID", config.getLanguageUid());
        setting.put("version", config.appVersion);
        setting.put("osDetails", HttpClient.osDetails);
        return answer(host, webView, callback, TextCodec.encodeString(new Gson().toJson(setting)));
    }

    /** A desktop window setting; the Android app has no native work for it and answers "true". */
    public Runnable setIsPublicMachine(AppHost host, WebView webView, JsBridgeScript callback) {
        return answer(host, webView, callback, "true");
    }

    /** The Android app shows no window menu; answers "true". */
    public Runnable enableMenu(AppHost host, WebView webView, JsBridgeScript callback) {
        return answer(host, webView, callback, "true");
    }

    /** The Android app shows no window menu; answers "true". */
    public Runnable disableMenu(AppHost host, WebView webView, JsBridgeScript callback) {
        return answer(host, webView, callback, "true");
    }

    /**
     * Request: "image" or "video". Opens the system picker; MainActivity.onActivityResult answers
     * the page with the chosen file's path, Base64 ("" when cancelled).
     */
    public Runnable openFileChooser(final AppHost host, final WebView webView, final JsBridgeScript callback) {
        final int requestCode = requestFields(callback)[0].trim().equalsIgnoreCase("image") ? 2 : 1;
        return new Runnable() {
            @Override
            public void run() {
                ((MainController) host).openFilePicker(webView, callback, requestCode);
            }
        };
    }

    /** Answers the name of the Wi-Fi network the device is on, Base64 ("" when none). */
    public Runnable getSsid(AppHost host, WebView webView, JsBridgeScript callback) {
        WifiManager wifi = (WifiManager) ((MainController) host).activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            ssid = "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return answer(host, webView, callback, TextCodec.encodeString(ssid));
    }

    /** Ends the app's process. */
    public Runnable exitApp() {
        return new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
    }

    /** Request: route under the resource root. Opens it in the media view. */
    public Runnable openAssetRoute(AppHost host, WebView webView, JsBridgeScript callback) {
        String root = AppConfig.storageMode == 1 ? "file:///android_asset" : "file://" + AppConfig.rootPath;
        MainController main = (MainController) host;
        main.handler.post(new OpenPageLaterTask(main, root + "/" + requestFields(callback)[0]));
        return answer(host, webView, callback, "true");
    }

    /**
     * Request: path. Images open in the media page (with the save button), other files in the
     * media view.
     */
    public Runnable openFileWithinApp(final AppHost host, final WebView webView, final JsBridgeScript callback) throws IOException {
        final MainController main = (MainController) host;
        final String path = requestFields(callback)[0];
        final File file = path.startsWith("http") ? null : existing(host, path);
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                String url = file == null ? path : "file://" + FileUtils.toFileUrlPath(file);
                if (path.toLowerCase().matches(".*\\.(bmp|gif|jpg|jpeg|png|svg)$")) {
                    Map<String, Object> media = new HashMap<String, Object>();
                    media.put("path", file == null ? path : file.getAbsolutePath());
                    media.put("url", url);
                    main.showMedia(media, true, true);
                } else {
                    new OpenPageTask(main, url).run();
                }
                answer.run();
            }
        };
    }

    /** Request: path or http URL. Hands it to the app that the system picks for its type. */
    public Runnable openFileWithDefaultApplication(final AppHost host, final WebView webView, final JsBridgeScript callback) throws IOException {
        final MainController main = (MainController) host;
        String path = requestFields(callback)[0];
        Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(existing(host, path));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                main.activity.startActivity(intent);
                answer.run();
            }
        };
    }

    /** Hides the media view and answers "true". */
    public Runnable closeMediaView(final AppHost host, WebView webView, JsBridgeScript callback) {
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                new ClearFilePathTask((MainController) host).run();
                answer.run();
            }
        };
    }

    /**
     * Request: resource id. Looks it up in the resource index of localResources and answers
     * "Base64 file URL|position of the id in its entry".
     */
    public Runnable loadLocalResource(AppHost host, WebView webView, JsBridgeScript callback) throws IOException {
        ResourceIndex index = ((MainController) host).appConfig.resourceIndex;
        String id = requestFields(callback)[0];
        if (index.resourceMap == null || !index.resourceMap.containsKey(id)) {
            index.reload();
        }
        ResourceIndex.ResourceEntry entry = index.resourceMap.get(id);
        if (entry == null) {
            throw new FileNotFoundException("Resource not found: " + id);
        }
        String url = "file://" + FileUtils.toFileUrlPath(entry.file);
        return answer(host, webView, callback, TextCodec.encodeString(url) + "|" + entry.index);
    }


    // ---- views, tokens and modules
    // Values read as text, so a JSON number 40 gives "40" (not "40.0") for setDimension to parse.
    public final Type dimensionType = new TypeToken<Map<String, String>>() {}.getType();
    public final Map<Integer, String> nativeViewSettings = new HashMap<Integer, String>();
    // Page callbacks, their results and the running tasks; a state reset cancels and drops them.
    public final Map<Object, Object> callbacks = new HashMap<Object, Object>();
    public final Map<Object, Object> results = new HashMap<Object, Object>();
    public final Map<Object, PendingTask> tasks = new HashMap<Object, PendingTask>();
    public String moduleViewUrl = "";
    public String ypViewUrl = "";

    public static class PendingTask {
        public volatile boolean cancelled = false;
    }

    // A path that is not a http or file URL is taken as a resource path.
    public String toViewUrl(AppHost host, String path) {
        return path.startsWith("http") || path.startsWith("file:/") ? path : resolve(host, path).toURI().toString();
    }

    public Runnable setupModuleView(AppHost host, WebView webView, JsBridgeScript request) {
        moduleViewUrl = toViewUrl(host, request.params.split("\\|")[0].trim());
        return answer(host, webView, request, "true");
    }

    public Runnable showModuleView(AppHost host) {
        return new LoadModuleUrlTask(this, host, moduleViewUrl);
    }

    public Runnable setupYPView(AppHost host, WebView webView, JsBridgeScript request) {
        ypViewUrl = toViewUrl(host, request.params.split("\\|")[0].trim());
        return answer(host, webView, request, "true");
    }

    public Runnable showYPView(AppHost host) {
        return new LoadYpSearchUrlTask(this, host, ypViewUrl);
    }

    // params: "<core view mode>", e.g. 0 main, 1 e-book, 2 MDM, 3 module, 5 YP
    public Runnable swapToNativeView(final AppHost host, final WebView webView, final JsBridgeScript request) {
        final int mode = Integer.valueOf(request.params.split("\\|")[0].trim());
        final Runnable response = answer(host, webView, request, "true");
        return new Runnable() {
            @Override
            public void run() {
                ((MainController) host).setCoreMode(mode);
                response.run();
            }
        };
    }

    // params: "<module name>"; the module's core view replaces the shown one
    public Runnable updateModule(AppHost host, WebView webView, JsBridgeScript request) {
        final Runnable switchTask = new ModuleSwitchTask((MainController) host, request.params.split("\\|")[0].trim());
        final Runnable response = answer(host, webView, request, "true");
        return new Runnable() {
            @Override
            public void run() {
                switchTask.run();
                response.run();
            }
        };
    }


    // ---- QR scanner

    /** The page that scans continuously: each code read and the close reach its CameraController. */
    public static class QrResultHandler implements ResponseListener {
        public final AppHost host;
        public final WebView webView;

        public QrResultHandler(AppHost host, WebView webView) {
            this.host = host;
            this.webView = webView;
        }

        @Override
        public void onResponse(String scanningId, String error, String respond) {
            ((MainController) host).runOnUi(new ScanningDoneJob(this, scanningId, error, respond));
        }
    }

    // The request fields without the progress fields, for the dialogs that read the request whole.
    static JsBridgeScript qrRequest(JsBridgeScript callback) {
        return new JsBridgeScript(callback.callbackName, TextUtils.join("|", requestFields(callback)), callback.useNativeCallback);
    }

    /** Request: scanning id. Opens the camera view; the codes read go to this page under that id. */
    public Runnable initQrScanner(final AppHost host, final WebView webView, JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final String scanningId = requestFields(callback)[0];
        final Runnable answer = answer(host, webView, callback, "true");
        return new Runnable() {
            @Override
            public void run() {
                main.qrControlView.setCallBackHandler(new QrResultHandler(host, webView));
                main.qrControlView.setScanningID(scanningId);
                main.qrControlView.setCurrentMode(2);
                main.barcodeScanner.startScan();
                main.qrControlView.setVisibility(View.VISIBLE);
                answer.run();
            }
        };
    }

    /**
     * Request: SHOW_MESSAGE|... or SHOW_INFORMATION|... shows that dialog; else an optional message,
     * after which reading goes on and the page is answered "true".
     */
    public Runnable scanQrContinuously(AppHost host, final WebView webView, JsBridgeScript callback) {
        final MainController main = (MainController) host;
        final JsBridgeScript request = qrRequest(callback);
        final String action = request.params.split("\\|")[0];
        return new Runnable() {
            @Override
            public void run() {
                if (action.equalsIgnoreCase("SHOW_MESSAGE") || action.equalsIgnoreCase("SHOW_INFORMATION")) {
                    main.startQrScan(webView, request);
                } else {
                    main.showNativeDialog(webView, request);
                }
            }
        };
    }

    /** Request: image path. Answers the text of the QR code in the image. */
    public Runnable scanQrFromImage(AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(existing(host, requestFields(callback)[0]).getPath());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        return answer(host, webView, callback, TextCodec.encodeString(result.getText()));
    }

    /** Closes the QR view as its close button does; answers "true". */
    public Runnable releaseQrScanner(AppHost host, WebView webView, JsBridgeScript callback) {
        return new CloseDialogTask((MainController) host, callback, webView);
    }

    /** Scans one code with the camera view; the page is answered with its text. */
    public Runnable scanQrCode(AppHost host, WebView webView, JsBridgeScript callback) {
        return new QrScanTask((MainController) host, callback, webView);
    }

    // ---- server requests, downloads, uploads and zip

    static HttpClient httpClient(AppHost host) throws CommandException {
        AppConfig config = ((MainController) host).appConfig;
        if (!config.isDomainReachable()) {
            throw new CommandException(((MainController) host).languageId == 1 ? "Unable to connect to the server !" : "無法連接伺服器 !");
        }
        return config.httpClient;
    }

    /**
     * Request: server path|Base64 JSON object of parameters (none: a GET). The parameters go as a
     * form; the page is answered with the server's reply, Base64.
     */
    public Runnable requestServer(AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        String json = dialogField(f, 1).equals("") ? "" : TextCodec.decodeString(f[1]);
        byte[] form = null;
        if (!json.equals("")) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, JsonElement> param : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                JsonElement value = param.getValue();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.isJsonPrimitive() ? value.getAsString() : value.toString(), "UTF-8"));
            }
            form = body.toString().getBytes(StandardCharsets.UTF_8);
        }
        HttpClient client = httpClient(host);
        String reply = client.request(client.buildUrl(f[0]), form, "application/x-www-form-urlencoded");
        return answer(host, webView, callback, TextCodec.encodeString(reply));
    }

    /**
     * Request: server path|Base64 body sent as it is (none: a GET). The page is answered with the
     * server's reply, Base64.
     */
    public Runnable requestServerRaw(AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        byte[] body = dialogField(f, 1).equals("") ? null : TextCodec.decode(f[1]);
        HttpClient client = httpClient(host);
        String reply = client.request(client.buildUrl(f[0]), body, "text/plain; charset=UTF-8");
        return answer(host, webView, callback, TextCodec.encodeString(reply));
    }

    /** Opens the store page of this app so the user can update it. */
    public Runnable updateApplication(final AppHost host, WebView webView) {
        final Activity activity = ((MainController) host).activity;
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        };
    }

    /** Stops the running downloads; each ends through its page's error path. */
    public Runnable resetPendingDownloads(AppHost host, WebView webView, JsBridgeScript callback) {
        synchronized (tasks) {
            for (PendingTask task : tasks.values()) {
                task.cancelled = true;
            }
        }
        return answer(host, webView, callback, "true");
    }

    /** Stops the running downloads and forgets them. */
    public Runnable clearPendingDownloads(AppHost host, WebView webView, JsBridgeScript callback) {
        synchronized (tasks) {
            Runnable answer = resetPendingDownloads(host, webView, callback);
            tasks.clear();
            return answer;
        }
    }

    /** Zip files are closed when each extraction ends; nothing stays open, so this answers "true". */
    public Runnable closeZipFile(AppHost host, WebView webView, JsBridgeScript callback) {
        return answer(host, webView, callback, "true");
    }

    /** Opens the window dialog's progress for a PZ request, as MainController does for PN. */
    static void showProgress(AppHost host, JsBridgeScript callback) {
        MainController main = (MainController) host;
        String[] request = callback.params.split("\\|");
        if (!request[0].equals("NO_LOADING")) {
            if (request[0].equals("NO_PROGRESS")) {
                main.clearHtmlWindow();
            } else {
                main.showConfirm(request[0], Boolean.parseBoolean(request[1]), Boolean.parseBoolean(request[2]), main.emptyDialogCallback);
            }
        }
    }

    /** Downloads url into target, with progress; tasks holds it so that RPD/CPD can stop it. */
    void download(AppHost host, final ProgressListener task, String url, File target) throws Exception {
        final PendingTask pending = new PendingTask();
        synchronized (tasks) {
            tasks.put(target.getAbsolutePath(), pending);
        }
        try {
            ((MainController) host).appConfig.httpClient.download(url, target, new ProgressListener() {
                @Override
                public void reportProgress(int percent) {
                    task.reportProgress(percent);
                }

                @Override
                public void publishProgress(int percent, Map<String, String> values) {
                    task.publishProgress(percent, values);
                }

                @Override
                public boolean isCancelled() {
                    return pending.cancelled || task.isCancelled();
                }
            });
        } finally {
            synchronized (tasks) {
                tasks.remove(target.getAbsolutePath(), pending);
            }
        }
    }

    /** Request (after the progress fields): server path|target path. Answers "true". */
    public Runnable requestServerDownloadFile(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        download(host, task, httpClient(host).buildUrl(f[0]), resolve(host, f[1]));
        return answer(host, webView, callback, "true");
    }

    /**
     * Request (after the progress fields): server path or URL|target folder. The file keeps its
     * name; the page is answered with its path, Base64.
     */
    public Runnable handleRequestServerDownloadFile(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        String url = httpClient(host).buildUrl(f[0]);
        File target = new File(resolve(host, f[1]), Uri.parse(url).getLastPathSegment());
        download(host, task, url, target);
        return answer(host, webView, callback, TextCodec.encodeString(target.getCanonicalPath()));
    }

    /**
     * Request (after the progress fields): student's server address (host:port)|receiving path
     * there|file path. Answers the student server's reply, Base64.
     */
    public Runnable syncFileToStudent(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        File file = existing(host, f[2]);
        String reply = ((MainController) host).appConfig.httpClient.upload("http://" + f[0] + "/" + f[1], file, task);
        return answer(host, webView, callback, TextCodec.encodeString(reply));
    }

    /**
     * Request (after the progress fields): server path|file path. Answers the server's reply,
     * Base64.
     */
    public Runnable sendFileToServer(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        File file = existing(host, f[1]);
        HttpClient client = httpClient(host);
        String reply = client.upload(client.buildUrl(f[0]), file, task);
        return answer(host, webView, callback, TextCodec.encodeString(reply));
    }

    /** Request (after the progress fields): zip path|target folder. Answers "true". */
    public Runnable extractZipFile(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        unzip(task, existing(host, f[0]), resolve(host, f[1]));
        return answer(host, webView, callback, "true");
    }

    /**
     * Request (after the progress fields): zip path|target folder. Answers the JSON array of the
     * entries written, Base64.
     */
    public Runnable extractZipFileArchive(ZipCommandTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = requestFields(callback);
        showProgress(host, callback);
        List<String> names = unzip(task, existing(host, f[0]), resolve(host, f[1]));
        return answer(host, webView, callback, TextCodec.encodeString(new Gson().toJson(names)));
    }

    /** Unpacks zip into folder with progress per entry; entries may not leave the folder. */
    static List<String> unzip(ProgressListener listener, File zip, File folder) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(zip);
        try {
            String folderPath = folder.getCanonicalPath();
            int total = zipFile.size();
            byte[] buffer = new byte[0x8000];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (listener.isCancelled()) {
                    throw new CommandAbortedException();
                }
                ZipEntry entry = entries.nextElement();
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    throw new Exception("Unzip security issue !");
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
                names.add(entry.getName());
                listener.reportProgress(names.size() * 100 / total);
            }
        } finally {
            zipFile.close();
        }
        return names;
    }


    // ---- YP pages
    // Messages kept for a core view mode until its page asks for them (5 = YP view).
    public final Map<Integer, String> pendingData = new HashMap<Integer, String>();

    // Page data goes into the application storage, where the page reads it back by its key.
    public void storePageData(AppHost host, WebView webView, String key, String data) {
        synchronized (storage) {
            storage.put(key, data);
        }
    }

    public String buildPayload(AppConfig config, Map<String, String> payload) {
        return new Gson().toJson(payload);
    }
}
