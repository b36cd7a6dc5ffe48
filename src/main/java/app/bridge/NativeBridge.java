package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.bridge.command.DownloadTask;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppHost;
import app.host.FileUtils;
import app.host.callback.ZoomControlUpdater;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native side of the e-book commands: JsCommandRunner's (EN) drive the e-book page view of
 * the shown core view, DownloadTask's (EPN) download and unpack books. Each command reads its
 * fields from the request (fields joined by "|"), runs on the task's thread and returns the
 * Runnable that does the view work and answers the page on the UI thread.
 */
public class NativeBridge {

    private static NativeBridge instance;

    public static synchronized NativeBridge getInstance() {
        if (instance == null) {
            instance = new NativeBridge();
        }
        return instance;
    }

    /** The user's e-book settings (local storage path, exercise view URL, stroke data); a state reset drops them. */
    public final Map<Object, Object> viewStateCache = new HashMap<Object, Object>();

    static String[] fields(JsBridgeScript handler) {
        return handler.params.split("\\|", -1);
    }

    static EBookPageView page(AppHost host) {
        return ((MainController) host).getEBookPageView();
    }

    static String url(AppHost host, String path) {
        return AppCommands.getInstance().toViewUrl(host, path.trim());
    }

    /** Runs work on the UI thread, then answers the page "true". */
    static Runnable onUi(AppHost host, WebView webView, JsBridgeScript handler, final Runnable work) {
        final Runnable answer = AppCommands.answer(host, webView, handler, "true");
        return new Runnable() {
            @Override
            public void run() {
                work.run();
                answer.run();
            }
        };
    }

    /** The e-book pane that webView belongs to: the split pane's views, else the main page's. */
    static boolean inSplitPane(EBookPageView page, WebView webView) {
        return webView == page.splitPaneWebView || webView == page.splitPaneToolsWebView || webView == page.splitPaneTextSearchWebView;
    }

    static File bookFolder(AppHost host, String bookUID) {
        return AppCommands.resolve(host, "%APPDATA%/books/" + bookUID.trim());
    }

    // ---- pages and panes

    /** Request: page URL or path. Shows the e-book view (core mode 1) with the page in its main pane. */
    public Runnable showEBookPage(final AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String url = url(host, fields(handler)[0]);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.pageLoading = true;
                ((MainController) host).setCoreMode(1);
                page.getWebView().loadUrl(url);
            }
        });
    }

    /** Request: page URL or path. Loads it in the split pane and shows the pane beside the page, half and half. */
    public Runnable showEBookSplitPaneV3(AppHost host, WebView webView, JsBridgeScript handler) {
        return onUi(host, webView, handler, showSplitPane(host, fields(handler)[0]));
    }

    /** As showEBookSplitPaneV3, with no page to answer; an empty path keeps the pane's page. */
    public Runnable showEBookSplitPaneDirectlyV3(AppHost host, JsBridgeScript handler) {
        return showSplitPane(host, fields(handler)[0]);
    }

    static Runnable showSplitPane(AppHost host, String path) {
        final EBookPageView page = page(host);
        final String url = path.trim().equals("") ? null : url(host, path);
        return new Runnable() {
            @Override
            public void run() {
                if (url != null) {
                    page.getSplitPaneWebView().loadUrl(url);
                }
                page.resetSplitPaneState();
                page.setSplitRatio(0.5);
                page.setPageMode(EBookPageView.PageMode.HORIZONTIAL_SPLIT_PANE_MODE);
                page.refreshViews();
            }
        };
    }

    /** Lays the panes out again. */
    public Runnable validateSplitPaneViewV3(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.refreshViews();
            }
        });
    }

    /** Back to the single page: the main pane is active and the split pane is emptied. */
    public Runnable closeEBookSplitPaneV3(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.setActivePane(EBookPageView.ActivePane.MAIN_PAGE_ACTIVE, false);
                page.setPageMode(EBookPageView.PageMode.SINGLE_PAGE_MODE);
                page.resetSplitPaneState();
                page.getSplitPaneWebView().loadUrl("about:blank");
                page.refreshViews();
            }
        });
    }

    /** Answers whether the page is split in two panes. */
    public Runnable isSplitPaneShown(AppHost host, WebView webView, JsBridgeScript handler) {
        boolean shown = page(host).getPageMode() != EBookPageView.PageMode.SINGLE_PAGE_MODE;
        return AppCommands.answer(host, webView, handler, String.valueOf(shown));
    }

    /** Request: the main pane's share, 0 to 1. */
    public Runnable setSplitPaneRatio(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final double ratio = Double.parseDouble(fields(handler)[0].trim());
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.setSplitRatio(ratio);
                page.refreshViews();
            }
        });
    }

    /** Request: 0 for the main pane, 1 for the split pane. Makes that pane the active one, as a tap on it does. */
    public Runnable setActivePageMode(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final EBookPageView.ActivePane pane = EBookPageView.ActivePane.values()[Integer.parseInt(fields(handler)[0].trim())];
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.setActivePane(pane, true);
                page.updateLayout();
            }
        });
    }

    /** Request: page URL or path. Loads it in the split pane without changing the layout. */
    public Runnable loadHtmlPane(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String url = url(host, fields(handler)[0]);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.getSplitPaneWebView().loadUrl(url);
            }
        });
    }

    /** Request: Base64 HTML|base URL or path (optional). Shows the HTML in the active pane of the e-book view. */
    public Runnable showDynamicPage(final AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        String[] f = fields(handler);
        final String html = TextCodec.decodeString(f[0]);
        final String base = f.length > 1 && !f[1].trim().equals("") ? url(host, f[1]) : null;
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                ((MainController) host).setCoreMode(1);
                page.getActiveView().loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
            }
        });
    }

    /** Leaves the e-book view for the main view (core mode 0). */
    public Runnable backToContent(final AppHost host, WebView webView, JsBridgeScript handler) {
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                ((MainController) host).setCoreMode(0);
            }
        });
    }

    /** Request: the page's data, Base64. Hands it to the other web views of the e-book view. */
    public Runnable noticeDataExchangeHandler(AppHost host, final WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String script = JsBridgeScript.buildRespondScript(fields(handler)[0])
                + "if (window.noticeDataExchangeHandler) { noticeDataExchangeHandler(); } ";
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                for (WebView view : new WebView[]{page.mainWebView, page.splitPaneWebView, page.toolsWebView, page.splitPaneToolsWebView,
                        page.textSearchWebView, page.splitPaneTextSearchWebView, page.toolbarWebView}) {
                    if (view != webView) {
                        view.evaluateJavascript(script, null);
                    }
                }
            }
        });
    }

    /** Request: the page's view data changed; the panes are laid out again. */
    public Runnable handleVdcCommand(AppHost host, WebView webView, JsBridgeScript handler) {
        return validateSplitPaneViewV3(host, webView, handler);
    }

    // ---- text search

    /** Request: text search page URL or path. Loads it in both panes' text search views. */
    public Runnable setupTextSearchSettingV3(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String url = url(host, fields(handler)[0]);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.getTextSearchWebView().loadUrl(url);
                page.getSplitPaneTextSearchWebView().loadUrl(url);
            }
        });
    }

    /** Shows the text search view over the calling page's pane; there is no page to answer. */
    public Runnable showTextSearchViewV3(AppHost host, WebView webView) {
        return textSearchVisible(host, webView, true);
    }

    public Runnable hideTextSearchViewV3(AppHost host, WebView webView, JsBridgeScript handler) {
        return onUi(host, webView, handler, textSearchVisible(host, webView, false));
    }

    static Runnable textSearchVisible(AppHost host, final WebView webView, final boolean visible) {
        final EBookPageView page = page(host);
        return new Runnable() {
            @Override
            public void run() {
                page.setPageVisibleFlag(webView, visible);
            }
        };
    }

    // ---- toolbar, native buttons and native tools

    /** Request: toolbar page URL or path. Loads the toolbar. */
    public Runnable loadToolsUI(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String url = url(host, fields(handler)[0]);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.getToolbarWebView().loadUrl(url);
                page.setToolbarLoaded(true);
            }
        });
    }

    /** Request: width|height, in points or "n%". */
    public Runnable setToolbarDimension(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String[] f = fields(handler);
        final String width = f[0].trim();
        final String height = f[1].trim();
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.toolbarSize.width = width;
                page.toolbarSize.height = height;
                page.updateLayout();
            }
        });
    }

    /**
     * Request: the calling page's button status, a Base64 JSON object (button index to "true" when
     * usable, selectedButtonIndex). The toolbar gets it with the view's state.
     */
    public Runnable setNativeButtonsVisible(AppHost host, final WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String status = fields(handler)[0];
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.loadButtonStatus(webView, status);
            }
        });
    }

    /** Request: button index. The active page performs that button's action. */
    public Runnable executeButtonAction(AppHost host, WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final int index = Integer.parseInt(fields(handler)[0].trim());
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.getActiveView().evaluateJavascript("BY_NativeButtonsController.button" + index + "ActionPerformed();", null);
            }
        });
    }

    /** Request: tools page URL or path. Loads it in the tools view of the calling page's pane. */
    public Runnable loadNativeToolsUIV3(AppHost host, final WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String url = url(host, fields(handler)[0]);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                (inSplitPane(page, webView) ? page.getSplitPaneToolsWebView() : page.getToolsWebView()).loadUrl(url);
            }
        });
    }

    /** Request: width|height (points or "n%")|top|bottom|left|right (-1: not pinned to that side). */
    public Runnable setNativeToolsPosition(AppHost host, final WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String[] f = fields(handler);
        final int top = Integer.parseInt(f[2].trim());
        final int bottom = Integer.parseInt(f[3].trim());
        final int left = Integer.parseInt(f[4].trim());
        final int right = Integer.parseInt(f[5].trim());
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.setPageRect(webView, f[0].trim(), f[1].trim(), top, bottom, left, right);
            }
        });
    }

    /** Request: "true" to show the tools|"true" to hide the toolbar. */
    public Runnable setNativeToolsVisible(AppHost host, final WebView webView, JsBridgeScript handler) {
        final EBookPageView page = page(host);
        final String[] f = fields(handler);
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                page.setPageFlags(webView, Boolean.parseBoolean(f[0].trim()), f.length > 1 && Boolean.parseBoolean(f[1].trim()));
            }
        });
    }

    /** Request: "true" to allow two-finger zoom in the pages. Posts its own view work; the page gets no answer. */
    public void setMobileMultipleTouchEnable(AppHost host, WebView webView, JsBridgeScript handler) {
        EBookPageView page = page(host);
        page.multiTouchEnabled = Boolean.parseBoolean(fields(handler)[0].trim());
        ((MainController) host).handler.post(new ZoomControlUpdater(page, page.getWebView()));
        ((MainController) host).handler.post(new ZoomControlUpdater(page, page.getSplitPaneWebView()));
    }

    // ---- exercise view

    /** Request: exercise page URL or path, shown by showExerciseView. */
    public Runnable setupExerciseViewSettingV3(AppHost host, WebView webView, JsBridgeScript handler) {
        viewStateCache.put("exerciseViewUrl", url(host, fields(handler)[0]));
        return AppCommands.answer(host, webView, handler, "true");
    }

    /** Shows the exercise view (core mode 2) with the page set up for it. */
    public Runnable showExerciseView(final AppHost host) {
        final Object url = viewStateCache.get("exerciseViewUrl");
        return new Runnable() {
            @Override
            public void run() {
                ((MainController) host).setCoreMode(2);
                if (url != null) {
                    ((MainController) host).coreView.getExerciseView().getWebView().loadUrl((String) url);
                }
            }
        };
    }

    // ---- files of the book

    /** Request: path. Answers the file's text, Base64. */
    public Runnable loadSectionIframeHTMLV3(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        String text = FileUtils.readFileAsString(AppCommands.existing(host, fields(handler)[0].trim()));
        return AppCommands.answer(host, webView, handler, TextCodec.encodeString(text));
    }

    /** Request: path of each page of the spread. Answers the JSON array of their texts, Base64. */
    public Runnable loadSpreadPage(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (String path : fields(handler)) {
            texts.add(FileUtils.readFileAsString(AppCommands.existing(host, path.trim())));
        }
        return AppCommands.answer(host, webView, handler, TextCodec.encodeString(new Gson().toJson(texts)));
    }

    /** Request: path of the tools' script library. Answers its text, Base64. */
    public Runnable loadToolsLibrary(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        return loadSectionIframeHTMLV3(host, webView, handler);
    }

    /** Request: path. Answers whether it exists. */
    public Runnable checkSectionPathExists(AppHost host, WebView webView, JsBridgeScript handler) {
        return AppCommands.answer(host, webView, handler, String.valueOf(AppCommands.resolve(host, fields(handler)[0].trim()).exists()));
    }

    /** Request: source path|target path. */
    public Runnable copyOnPageFile(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        String[] f = fields(handler);
        File target = AppCommands.resolve(host, f[1].trim());
        target.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(AppCommands.existing(host, f[0].trim()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return AppCommands.answer(host, webView, handler, "true");
    }

    /** Request: path|the drawing's image, Base64 (a data URL is taken too). */
    public Runnable saveDrawing(AppHost host, WebView webView, JsBridgeScript handler) {
        String[] f = fields(handler);
        String data = f[1].trim();
        FileUtils.writeBytes(AppCommands.resolve(host, f[0].trim()), TextCodec.decode(data.substring(data.indexOf(',') + 1)), false);
        return AppCommands.answer(host, webView, handler, "true");
    }

    /** Request: the drawing tools' stroke data. Kept for the user; answers the data it replaced. */
    public Runnable setupStrokeData(AppHost host, WebView webView, JsBridgeScript handler) {
        Object old = viewStateCache.put("strokeData", fields(handler)[0]);
        return AppCommands.answer(host, webView, handler, old == null ? "" : (String) old);
    }

    /** Request: folder for the pages' saved data. Made if missing; the one it replaces is kept for restoreLocalStoragePath. Answers its path, Base64. */
    public Runnable setupLocalStoragePath(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        File folder = AppCommands.resolve(host, fields(handler)[0].trim());
        folder.mkdirs();
        Object old = viewStateCache.put("localStoragePath", folder.getCanonicalPath());
        viewStateCache.put("previousLocalStoragePath", old);
        return AppCommands.answer(host, webView, handler, TextCodec.encodeString(folder.getCanonicalPath()));
    }

    /** Goes back to the folder before the last setupLocalStoragePath. Answers its path ("" for none), Base64. */
    public Runnable restoreLocalStoragePath(AppHost host, WebView webView, JsBridgeScript handler) {
        Object previous = viewStateCache.remove("previousLocalStoragePath");
        viewStateCache.put("localStoragePath", previous);
        return AppCommands.answer(host, webView, handler, TextCodec.encodeString(previous == null ? "" : (String) previous));
    }

    /** Request: a page URL to open with the app that handles it. */
    public Runnable openECube(final AppHost host, WebView webView, JsBridgeScript handler) {
        final Uri uri = Uri.parse(fields(handler)[0].trim());
        return onUi(host, webView, handler, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((MainController) host).activity.startActivity(intent);
            }
        });
    }

    // ---- book shelf: downloaded books are kept under %APPDATA%/books/<book UID>

    /** Request: book UID. Answers the book's folder, Base64, or "" when it is not on the shelf. */
    public Runnable getOfflineBookByBookUID(AppHost host, WebView webView, JsBridgeScript handler) throws Exception {
        File book = bookFolder(host, fields(handler)[0]);
        return AppCommands.answer(host, webView, handler, book.isDirectory() ? TextCodec.encodeString(book.getCanonicalPath()) : "");
    }

    /** Request: book UID|the latest version. Answers "true" when the shelf has no copy of that version. */
    public Runnable checkRequireUpdateBookContent(AppHost host, WebView webView, JsBridgeScript handler) {
        String[] f = fields(handler);
        String version = FileUtils.readFileAsString(new File(bookFolder(host, f[0]), ".version"));
        return AppCommands.answer(host, webView, handler, String.valueOf(!version.equals(f[1].trim())));
    }

    /** Request: book UID. Takes the book off the shelf. */
    public Runnable deleteStudentBook(AppHost host, WebView webView, JsBridgeScript handler) {
        File book = bookFolder(host, fields(handler)[0]);
        if (book.exists()) {
            FileUtils.deleteRecursively(book);
        }
        return AppCommands.answer(host, webView, handler, String.valueOf(!book.exists()));
    }

    /** Drops the user's e-book settings. */
    public Runnable clearBookShelfSetting(AppHost host, WebView webView, JsBridgeScript handler) {
        viewStateCache.clear();
        return AppCommands.answer(host, webView, handler, "true");
    }

    // ---- downloads (EPN): the request begins with the window dialog's message|show yes|show no

    /**
     * Request: server path of the book's zip|book UID|version (optional). The book is unpacked
     * beside the shelf and then takes the place of the copy there, so a failed download leaves the
     * old copy.
     */
    public Runnable downloadBook(DownloadTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = AppCommands.requestFields(callback);
        File book = bookFolder(host, f[1]);
        File staging = new File(book.getPath() + ".part");
        if (staging.exists()) {
            FileUtils.deleteRecursively(staging);
        }
        downloadAndUnpack(task, host, f[0].trim(), staging);
        task.stage = 2;
        if (book.exists()) {
            FileUtils.deleteRecursively(book);
        }
        if (!staging.renameTo(book)) {
            throw new Exception("Unable to write " + book.getName() + " !");
        }
        if (f.length > 2) {
            FileUtils.writeText(new File(book, ".version"), f[2].trim(), false);
        }
        task.reportProgress(100);
        return AppCommands.answer(host, webView, callback, "true");
    }

    /** Request: book UID|server path of each unit's zip. Each unit is unpacked into the book's folder. */
    public Runnable downloadBookUnit(DownloadTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = AppCommands.requestFields(callback);
        task.totalSteps = Math.max(1, f.length - 1);
        for (String path : Arrays.copyOfRange(f, 1, f.length)) {
            downloadAndUnpack(task, host, path.trim(), bookFolder(host, f[0]));
            task.stage = 2;
            task.reportProgress(100);
            task.completedSteps++;
        }
        return AppCommands.answer(host, webView, callback, "true");
    }

    /** Request: server path of the pack's zip|folder it is unpacked into (over what is there). */
    public Runnable downloadResourcePack(DownloadTask task, AppHost host, WebView webView, JsBridgeScript callback) throws Exception {
        String[] f = AppCommands.requestFields(callback);
        downloadAndUnpack(task, host, f[0].trim(), AppCommands.resolve(host, f[1].trim()));
        task.stage = 2;
        task.reportProgress(100);
        return AppCommands.answer(host, webView, callback, "true");
    }

    /**
     * Downloads the zip (stage 0) into the temporary folder and unpacks it into folder (stage 1).
     * AppCommands.download holds it in tasks so that a reset or RPD/CPD stops it.
     */
    static void downloadAndUnpack(final DownloadTask task, AppHost host, String path, File folder) throws Exception {
        File zip = AppCommands.resolve(host, "%TEMP%/book-" + System.nanoTime() + ".zip");
        try {
            task.stage = 0;
            AppCommands.getInstance().download(host, task, AppCommands.httpClient(host).buildUrl(path), zip);
            task.stage = 1;
            folder.mkdirs();
            AppCommands.unzip(task, zip, folder);
        } finally {
            zip.delete();
        }
    }
}
