package app.host;

import android.content.pm.ActivityInfo;

import app.bridge.HttpClient;
import app.bridge.MainController;
import app.bridge.ResourceIndex;

import app.bridge.command.TextCodec;

import hk.com.torvoria.android.lib.ACEng;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the parsed configuration state. Reads and decrypts the init file,
 * parses its XML fields (domain, mode, etc.) and provides a few checks.
 */
public class AppConfig
{


    public String domain = ""; // Domain name for online resources
    public String appName = "";
    public String localResource = "";
    public String resourceDir = ".";
    public String installDir = ".";
    public String dataDir = ".";
    public String cacheDir = ".";
    public String extraData = "";
    public String mode = "1";
    public String configXml;
    public String backupUrl;

    public int bufferSize = 1024;

    public int pageWidth = 728;
    public int scaleFactor = 1;

    public int retryCount = 1;
    public String separator = "-";

    public String token = "";
    public String language = "";
    public String subtitle = "";

    public boolean usesAbaXml = false; // Whether config was loaded from initAba.xml
    public String selectableLanguages = "";
    public boolean defaultCacheFile = false;
    public boolean doubleBlind = false;
    public boolean dashboardMode = false;
    public String[] tokenParts = null;   // Decoded token split on "_"

    public boolean ready = true;
    public String appVersion = "";  // The installed f.m, read at start-up
    public String moduleName = "";  // Name of the main module's core view
    public String deviceModel = "";

    /**
     * storageMode and rootPath are static and are read only in the constructor, so set them before
     * any AppConfig is created. Any storageMode other than 1 loads resources from rootPath.
     */
    public static int storageMode = 4;   // 1 loads resources from /android_asset
    public static String rootPath = "/sdcard/.Abacus";

    public MainController controller;
    public HttpClient httpClient;
    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public final ExecutorService cachedExecutor;
    public final ExecutorService workerExecutor;
    public static String pendingMessage = "";

    public ResourceIndex resourceIndex = null;

    /**
     * Directories are fixed at construction. Changing storageMode or rootPath later does not move
     * the directories of an existing instance. The worker pool runs at most three tasks at once,
     * and further tasks queue.
     */
    public AppConfig()
    {
        cachedExecutor = Executors.newCachedThreadPool();
        workerExecutor = Executors.newFixedThreadPool(3);
        if (storageMode == 1) {
            resourceDir = "/android_asset";
            installDir = "/android_asset";
        }
        else {
            resourceDir = rootPath;
            installDir = rootPath;
        }
        dataDir = rootPath;
        cacheDir = rootPath;
    }

    /**
     * Verify that the installed resources match the expected sizes.
     * Computes directory sizes for lib/ and JavaScript/ folders plus
     * checks index.html and blank.html file sizes. Throws an Exception if
     * any size differs.
     */
    public final void verifyInstall() throws Exception
    {
        // Each constant is an exact byte count. Changing any shipped file under lib/ or
        // JavaScript/, or index.html or blank.html, requires updating its constant, or the check
        // fails with code 15. File.length() returns 0 for a missing file, so a missing page also
        // fails.
        final File resourceDir = new File(this.installDir);
        if (FileUtils.computeWebResourceSize(new File(resourceDir, "lib")) != 5898045L) {
            throw new Exception("Error [Code : 15]");
        }
        if (FileUtils.computeWebResourceSize(new File(resourceDir, "JavaScript")) != 57331L) {
            throw new Exception("Error [Code : 15]");
        }
        if (new File(resourceDir, "index.html").length() != 1261L) {
            throw new Exception("Error [Code : 15]");
        }
        if (new File(resourceDir, "blank.html").length() != 15L) {
            throw new Exception("Error [Code : 15]");
        }
    }

    /**
     * Returns the module name of the main view if it has a non-empty one,
     * otherwise the configured app name.
     */
    public String resolveAppName()
    {
        String appNameNew = this.appName;
        // Falls back to appName when there is no controller or its module name is empty.
        if (this.controller != null && !this.controller.coreView.getModuleName().equals("")) {
            appNameNew = this.controller.coreView.getModuleName();
        }
        return appNameNew;
    }

    /**
     * Retrieve the currently selected language identifier from the
     * persistent preferences. Defaults to "1" if no language has been set.
     */
    public int getLanguageUid()
    {
        final Preferences prefs = Preferences.userRoot().node("abacus/language client");
        // Integer.valueOf throws NumberFormatException if the stored value is not a number.
        return Integer.valueOf(prefs.get("languageUID", "1"));
    }

    /**
     * Generate a session token by encrypting a combination of random values
     * and tokenParts. Returns the encoded token string, or an empty string
     * if no token parts are set.
     */
    public String generateToken()
    {
        try
        {
            String serialToken = "";
            // tokenParts must hold at least four entries, because indexes 1 and 3 are read. If
            // tokenParts is null, the result is "".
            if (this.tokenParts != null)
            {
                final Random random = new Random();
                final int n = random.nextInt();
                // 将int转换为String
                final String s = String.valueOf(n);
                final int n2 = random.nextInt();
                // 将int转换为String
                final String s2 = String.valueOf(n2);

                // Example: n = 12, n2 = -7 and parts [a, b, c, d] give "12_b_-7_d". Random ints
                // can be negative, so a "-" may appear inside a field.
                final String tmp = s + "_" + tokenParts[1] + "_" + s2 + "_" + tokenParts[3];
                // 字符串加密
                String PublicKey = StringCipher.publicKey;
                final byte[] encryptedBytes = ACEng.EABM(ACEng.EAMS2(tmp).getBytes("UTF-8"));
                serialToken = new String(TextCodec.encode(encryptedBytes));
            }
            return serialToken;
        }
        catch (Throwable ex)
        {
            // Checked exceptions such as UnsupportedEncodingException pass up unchanged, although
            // none is declared.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Test reachability of the configured domain with an HTTP HEAD request,
     * unless the config was loaded from initAba.xml. Returns false if the
     * request fails.
     */
    public boolean isDomainReachable()
    {
        boolean isOnline = true;
        // Configs from initAba.xml always report reachable without touching the network.
        if (!this.usesAbaXml)
        {
            try
            {
                final URL url = new URL("http://" + this.domain);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("HEAD");
                connection.connect();
                // Any response code, including error statuses, counts as reachable. Only an
                // exception makes the result false.
                final int code = connection.getResponseCode();
            }
            catch (Exception ex)
            {
                isOnline = false;
            }
        }
        return isOnline;
    }

    /**
     * Load and parse the configuration from initAba.xml (plain) or init.xml
     * (encrypted) under the root path, then create the view and resource
     * clients. Throws if neither file exists or a required tag (domain,
     * appname, localresource, mode) is missing.
     */
    public final void loadConfiguration()
    {
        try
        {
            final File file = new File(rootPath + "/init.xml");
            final File file2 = new File(rootPath + "/initAba.xml");
            boolean chinese = false;
            // Any language UID other than 1 selects the Chinese error text.
            if (this.getLanguageUid() != 1) {
                chinese = true;
            }

            if (!file.exists() && !file2.exists()) {
                if (chinese) {
                    throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
                }
                throw new Exception("The configuration file contains errors! [ Code: 8 ]");
            }
            else {
                // initAba.xml wins when both files exist, and it is read as plain text.
                if (file2.exists()) {
                    this.configXml = FileUtils.readFileAsString(file2);
                    this.usesAbaXml = true;
                }
                else {
                    final byte[] encZipByte = FileUtils.readFileBytes(file);
                    final String PublicKey = StringCipher.publicKey;
                    // init.xml is decoded by three steps in this order: DABM on the bytes, DAMS2
                    // on the string, then TextCodec.decodeText.
                    final byte[] byte2 = ACEng.DABM(encZipByte);
                    this.configXml = new String(byte2);
                    this.configXml = ACEng.DAMS2(this.configXml);
                    this.configXml = TextCodec.decodeString(configXml);
                    this.usesAbaXml = false;
                }
                // Static, so every HttpClient is affected. HTTPS is on only for configs read from
                // init.xml.
                HttpClient.useHttps = !this.usesAbaXml;
                // The file holds sibling tags with no single root, so they are wrapped in <config>
                // to form a well-formed document.
                final String xml = "<config>" + this.configXml + "</config>";
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder builder = factory.newDocumentBuilder();
                final Document document = builder.parse(new InputSource(new StringReader(xml)));
                document.getDocumentElement().normalize();
                // domain, appname, localresource and mode are required and checked in this
                // nesting. Missing any of them falls through to the code 8 error below. Only the
                // first occurrence of each tag is used.
                NodeList nodeList = document.getElementsByTagName("domain");
                if (nodeList.getLength() > 0)
                {
                    this.domain = nodeList.item(0).getTextContent().trim();
                    nodeList = document.getElementsByTagName("appname");
                    if (nodeList.getLength() > 0)
                    {
                        this.appName = nodeList.item(0).getTextContent().trim();
                        nodeList = document.getElementsByTagName("displayname");
                        if (nodeList.getLength() > 0)
                        {
                            nodeList.item(0).getTextContent().trim();
                        }
                        nodeList = document.getElementsByTagName("localresource");
                        if (nodeList.getLength() > 0)
                        {
                            this.localResource = nodeList.item(0).getTextContent().trim();
                            nodeList = document.getElementsByTagName("mode");
                            if (nodeList.getLength() > 0)
                            {
                                this.mode = nodeList.item(0).getTextContent().trim();
                                nodeList = document.getElementsByTagName("selectablelanguage");
                                if (nodeList.getLength() > 0)
                                {
                                    // Unlike the other fields, this value is kept untrimmed.
                                    this.selectableLanguages = nodeList.item(0).getTextContent();
                                }
                                nodeList = document.getElementsByTagName("defaultcachefile");
                                if (nodeList.getLength() > 0)
                                {
                                    // parseBoolean gives true only for "true", ignoring case. Any
                                    // other text gives false.
                                    this.defaultCacheFile = Boolean.parseBoolean(nodeList.item(0).getTextContent().trim());
                                }
                                nodeList = document.getElementsByTagName("doubleblind");
                                if (nodeList.getLength() > 0)
                                {
                                    this.doubleBlind = Boolean.parseBoolean(nodeList.item(0).getTextContent().trim());
                                }
                                nodeList = document.getElementsByTagName("dashboardmode");
                                if (nodeList.getLength() > 0)
                                {
                                    this.dashboardMode = Boolean.parseBoolean(nodeList.item(0).getTextContent().trim());
                                }
                                nodeList = document.getElementsByTagName("encrypttype");
                                if (nodeList.getLength() > 0)
                                {
                                    nodeList.item(0).getTextContent().trim();
                                }
                                nodeList = document.getElementsByTagName("extradata");
                                if (nodeList.getLength() > 0)
                                {
                                    this.extraData = nodeList.item(0).getTextContent().trim();
                                }
                                // The clients receive this instance, so they are created only
                                // after every field is set.
                                this.httpClient = new HttpClient(this);
                                this.resourceIndex = new ResourceIndex(this);
                                return;
                            }
                        }
                    }
                }
                if (chinese)
                {
                    throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
                }
                throw new Exception("The configuration file contains errors! [ Code: 8 ]");
            }
        }
        catch (Throwable ex)
        {
            // Every failure, including XML parse errors and the code 8 errors, escapes unchecked.
            throw sneakyThrow(ex);
        }
    }

    public void setTokenParts(final String token) throws UnsupportedEncodingException
    {
        // An empty token clears tokenParts, which makes generateToken return "".
        if (!token.equals("")) {
            final byte[] byte1 = TextCodec.decode(token);
            final String PublicKey = StringCipher.publicKey;
            final byte[] EncByte = ACEng.DABM(byte1);
            final String decStr = new String(EncByte, "UTF-8");
            // String.split drops trailing empty parts, so a token ending in "_" yields fewer
            // entries.
            this.tokenParts = ACEng.DAMS2(decStr).split("_");
        }
        else {
            this.tokenParts = null;
        }
    }

    // The user token goes in through setTokenParts and comes out freshly made by generateToken.
    public void setUserToken(final String token) throws UnsupportedEncodingException
    {
        setTokenParts(token);
    }

    public String getUserToken()
    {
        return generateToken();
    }

    // The UID of the user logged in on this client, kept with the language UID; 0 when none.
    public long fetchClientId()
    {
        return Preferences.userRoot().node("abacus/language client").getLong("clientUID", 0L);
    }

    public void setClientId(final long clientId)
    {
        Preferences.userRoot().node("abacus/language client").putLong("clientUID", clientId);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable propagates unchanged. The return type only
        // lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
}
