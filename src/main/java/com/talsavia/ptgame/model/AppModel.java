/*
 * Builds the request URLs for a remote API by joining a host with fixed path segments and query
 * strings. The host comes from the system property "ptgame.api.host" when set, else from a
 * built-in default. Most asset getters pass their path through toTokenUrl, which appends the
 * shared static token and the display metric. getApps also appends a channel read from the
 * manifest meta-data, and getUpgrade appends device model, serial, version and that channel. token
 * is read on every call, so it must be assigned before any token URL is built.
 */
package com.talsavia.ptgame.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talsavia.ptgame.extension.Sync;
import com.talsavia.ptgame.utils.Display;
import com.talsavia.ptgame.utils.Report;

public class AppModel {

    /**
     * Read once when the class loads, so a later change to the property has no effect; the paths
     * below have no leading slash, so the host must end with one.
     */
    public static final String HOST = System.getProperty("ptgame.api.host", "http://api.example/");

    public static final String INDEX = "asset/indexes/";

    public static final String MAPPING = "asset/mappings/";

    public static final String TITLE = "asset/titlex/";

    public static final String THUMBS = "asset/thumbx/";

    public static final String METAX = "asset/metadata/";

    public static final String TOKEN = "active/";

    public static final String COVER = "asset/cover/";

    public static final String TOPIC = "asset/topics/";

    public static final String APPS = "asset/apps/";

    public static final String ITEM = "resource/item/";

    public static final String LAYOUTING = "resource/layouting/";

    public static final String UPGRADE = "upgrade/check/";

    /**
     * Assigned from outside and read each time a token URL is built; while still null, the text
     * "null" goes into the query.
     */
    public static String token;

    public static final String METAS = "asset/metas/";

    public static String getMetas() {
        return HOST + toTokenUrl(METAS);
    }

    /**
     * Package and vary are joined by '!' into one path segment and the sign goes in as a query
     * value; none of them is escaped.
     */
    public static String getLayouting(String mPackage, String vary, String sign) {
        return HOST + LAYOUTING + mPackage + "!" + vary + "/?sign=" + sign;
    }

    public static String getLayouting(String mPackage, String vary) {
        return HOST + LAYOUTING + mPackage + "!" + vary + "/";
    }

    /**
     * Model and serial are taken from Report once, at class load, and reused in every upgrade and
     * serial URL.
     */
    public static String model = Report.getModel();

    public static String serial = Report.getSerial();

    public static String getUpgrade(int version) {
        ApplicationInfo appInfo = null;
        try {
            appInfo =
                    Sync.mainContext.getPackageManager().getApplicationInfo(
                            Sync.mainContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only spaces and plus signs in the model are escaped, since an unescaped '+' would be
        // read as a space in a query; the serial goes in unchanged.
        return HOST + UPGRADE + "?model=" + model.replace(" ", "%20").replace("+", "%2b") + "&serial=" + serial + "&version="
                + version + "&channel=" + appInfo.metaData.getString("PT_CHANNEL");
    }

    private static AppModel instance;

    /**
     * Creates the single instance on the first call and returns it afterwards; there is no locking
     * around the check.
     */
    public static AppModel current() {
        if (instance != null) {
            return instance;
        }
        instance = new AppModel();
        return instance;
    }

    /**
     * A trailing '/' means the url has no query yet, so it opens one with '?'; otherwise it
     * continues an existing query with '&'. For example "asset/indexes/" becomes
     * "asset/indexes/?_token=<token>&r=<metrics>". An empty url throws
     * StringIndexOutOfBoundsException.
     */
    public static String toTokenUrl(String url) {
        if (url.charAt(url.length() - 1) == '/') {
            return url + "?_token=" + token + "&r=" + Display.METRICS;
        } else {
            return url + "&_token=" + token + "&r=" + Display.METRICS;
        }
    }

    /**
     * Same '?' or '&' rule as toTokenUrl, with the PT_CHANNEL manifest meta-data value added as
     * "channel".
     */
    public static String toAppUrl(String url) {
        ApplicationInfo appInfo = null;
        try {
            appInfo =
                    Sync.mainContext.getPackageManager().getApplicationInfo(
                            Sync.mainContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (url.charAt(url.length() - 1) == '/') {
            return url + "?_token=" + token + "&r=" + Display.METRICS + "&channel="
                    + appInfo.metaData.getString("PT_CHANNEL");
        } else {
            return url + "&_token=" + token + "&r=" + Display.METRICS + "&channel="
                    + appInfo.metaData.getString("PT_CHANNEL");
        }
    }

    /**
     * Always opens the query with '?', so the url passed in must not already carry one.
     */
    public String toSerial(String url) {
        return url + "?serial=" + serial + "&model=" + model;
    }

    public static String getIndex() {
        return HOST + toTokenUrl(INDEX);
    }

    public static String getToken() {
        // The only getter that adds no token, since this is the URL used to obtain one.
        return HOST + TOKEN;
    }

    public static String getMapping() {
        return HOST + toTokenUrl(MAPPING);
    }

    public static String getTitle() {
        return HOST + toTokenUrl(TITLE);
    }

    public static String getThumbs() {
        return HOST + toTokenUrl(THUMBS);
    }

    public static String getMetaData() {
        return HOST + toTokenUrl(METAX);
    }

    public static String getCover() {
        return HOST + toTokenUrl(COVER);
    }

    public static String getTopic() {
        return HOST + toTokenUrl(TOPIC);
    }

    public static String getApps() {
        return HOST + toAppUrl(APPS);

    }
}
