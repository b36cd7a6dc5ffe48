/*
 * Builds the start page for a YP page from its XML descriptor. bindPageDir stores the root folder,
 * which buildPage needs. buildPage stops audio and reads folder/category/page.xml for CSS paths
 * and a content template. It stores them as ypPageData, queues a YPPage payload, writes
 * folder/index.html from a fixed skeleton, and returns a Runnable that loads that file into the YP
 * page view.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppConfig;
import app.host.AppHost;
import app.host.FileUtils;
import app.util.JsScriptBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class YpPageLoader {
    /**
     * Null until bindPageDir runs; buildPage then fails on getCanonicalPath.
     */
    public File pageDir = null;
    public static YpPageLoader instance;
    public static YpPageLoader getInstance() {
        if (instance == null) {
            instance = new YpPageLoader();
        }

        return instance;
    }

    public Runnable bindPageDir(final AppHost host, final WebView webView, final JsBridgeScript request) {
        String[] fields = request.params.split("\\|");
        // fields[0] is resolved against the app config, and later page paths are built under it.
        pageDir = FileUtils.resolvePath(((MainController) host).appConfig, fields[0]);
        return ((MainController) host).buildRunnableWithSuffix(webView, request, "true", "");
    }

    public Runnable buildPage(final AppHost host, final WebView webView, final JsBridgeScript request) throws Exception {
        AudioBridge.getInstance().stopPlayback(true);

        //Parsing page data
        String[] fields = request.params.split("\\|");
        String folderName = fields[0];
        String categoryName = fields[1];
        String pageName = fields[2];
        // data grows to folder|category|page|encoded css|encoded template; the last two are added
        // only when the XML file exists.
        String data = folderName + "|" + categoryName + "|" + pageName;
        File xmlFile = new File(pageDir, folderName + "/" + categoryName + "/" + pageName + ".xml");
        final File indexFile = new File(pageDir, JsScriptBuilder.concat(folderName, "/index.html"));
        // Adding the separator stops a sibling folder with the same prefix from matching, e.g.
        // /pages2 against /pages. Both files must resolve inside pageDir after ".." is resolved,
        // or the method throws before writing anything.
        String pagePath = pageDir.getCanonicalPath() + File.separator;
        if (!xmlFile.getCanonicalPath().startsWith(pagePath) || !indexFile.getCanonicalPath().startsWith(pagePath)) {
            throw new Exception("Page path security issue !");
        }
        if (xmlFile.exists() && xmlFile.isFile()) {
            String content = FileUtils.readFileAsString(xmlFile);
            Source src = new Source(content);
            // Each CSS entry is prefixed with the XML's own folder name and joined with commas,
            // e.g. a.css and b.css in category "news" give "news/a.css,news/b.css".
            String cssPath = xmlFile.getParentFile().getName() + "/";
            String css = "";
            for (Element e : src.getAllElements("css")) {
                if (css.equals("")) {
                    css = JsScriptBuilder.startWith(cssPath).append(e.getContent().toString()).toString();
                } else {
                    css += "," + cssPath + e.getContent().toString();
                }
            }
            // The first contenthtml element names the template file, relative to the XML's folder;
            // if none exists, get(0) throws.
            String templateFile = src.getAllElements("contenthtml").get(0).getContent().toString();
            File contentFile = new File(xmlFile.getParentFile(), templateFile);
            String template = TextCodec.encodeString(FileUtils.readFileAsString(contentFile));
            data += "|" + TextCodec.encodeString(css.trim());
            data += "|" + template;
        }

        AppCommands.getInstance().storePageData(host, webView, "ypPageData", data);

        Map<String, String> payload = new HashMap<>();
        payload.put("appname", "YPPage");
        String pushMsg = TextCodec.encodeString(AppCommands.getInstance().buildPayload(((MainController) host).appConfig, payload));
        AppCommands.getInstance().pendingData.put(5, pushMsg);

        AppConfig appConfig = ((MainController) host).appConfig;
        final File installDirFile = new File(appConfig.installDir);
        String html = "<html>\n" +
                "    <head>\n" +
                "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "        <meta name=\"DC.creator\" content=\"Sam Carter, http://www.studio.example/\">\n" +
                "        <meta name=\"format-detection\" content=\"telephone=no\">\n" +
                "        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n" +
                "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n" +
                "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n" +
                "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n" +
                "        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n" +
                "        <script language=JavaScript>\n" +
                "            document.oncontextmenu = function () {\n" +
                "                return false;\n" +
                "            };\n" +
                "        </script>\n" +
                "    </head>\n" +
                "    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n" +
                "         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n" +
                "         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n" +
                "         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n" +
                "    </body>\n" +
                "</html>";

        html = html.replaceAll("%RESOURCE%/", JsScriptBuilder.startWith("file://").append(FileUtils.toFileUrlPath(installDirFile)).toString());
        // index.html is overwritten (append false) on every call.
        FileUtils.writeText(indexFile, html, false);
        final String indexUrl = "file://" + FileUtils.toFileUrlPath(indexFile);

        // The file work above is already done when this is returned; the caller decides when the
        // view update runs.
        return new Runnable() {
            @Override
            public void run() {
                ((MainController)host).clearHtmlWindow();
                final WebView pageView = ((MainController)host).getYPWebView().getPageView();
                pageView.loadUrl("about:blank");
                pageView.loadUrl(indexUrl);
                // The caller's WebView gets "true" only after the page view load has been started.
                String info = request.buildCallbackScript("", "true");
                webView.evaluateJavascript(info, null);
            }
        };
    }
}
