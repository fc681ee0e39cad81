/*
 * Downloads a game catalogue from a server into files under the app's private data directory, then
 * checks whether a newer app package is available. asyncBegin starts a chain of asynchronous HTTP
 * steps that runs in a fixed order: token, index and its icons, the binary mapping, titles,
 * thumbnails, metadata, covers and their images, topics and their posters, then writeMapping and
 * the upgrade check. Each step's success callback starts the next step. Per-image downloads are
 * either sequenced through mHandler messages or, for thumbnails, run in parallel and counted down.
 * Instance lists, maps and flags carry state from step to step, and outcomes reach the caller as
 * what-codes on its Handler; a disk error while saving an image does not stop the chain, so the
 * caller may receive several messages. GameActivity.STATUS is rewritten along the way as a "1,<n>"
 * progress string.
 */
package com.talsavia.ptgame.async;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talsavia.ptgame.download.FileInfo;
import com.talsavia.ptgame.downloadutil.MD5Sum;
import com.talsavia.ptgame.downloadutil.MD5checksum;
import com.talsavia.ptgame.entity.FileBean;
import com.talsavia.ptgame.entity.UpdateBean;
import com.talsavia.ptgame.model.AppModel;
import com.talsavia.ptgame.model.AsyncHttp;
import com.talsavia.ptgame.utils.Debug;
import com.talsavia.ptgame.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.haxe.nme.GameActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * An instance's mHandler field is built with the no-argument Handler constructor, so it binds to
 * the Looper of whichever thread constructs the instance, and all step-to-step messages are
 * handled on that thread.
 */
public class ImageService {
    /**
     * Evaluated once, when the class is loaded, so GameActivity.getContext() must already return a
     * context before anything touches this class.
     */
    public static String PACKAGE = GameActivity.getContext().getPackageName();
    private static String DATAPATH = "/data/data/";
    /**
     * Base path /data/data/<package>; PUTAOPATH below appends "/man/", and every file this class
     * reads or writes lives under one of these two paths.
     */
    private static String PATH = DATAPATH + PACKAGE;
    private static String PUTAOPATH = PATH + "/man/";
    /**
     * Subdirectory names, each appended to PUTAOPATH; the token step creates the thumbs, icon,
     * cover and poster directories before any download writes into them.
     */
    private static String THUMBS = "thumbs/";
    private static String ICON = "icon/";
    private static String COVER = "cover/";
    private static String POSTER = "poster/";
    private static String ERROR = "error/";
    private static String TITLE = "title.t";
    /**
     * Extension for every saved image. Icons add ".l" or ".d" before it for the light and dark
     * variants.
     */
    private static String CODING = "p";
    /**
     * Suffix appended to each top-level file this class writes (index.b, index.j, mapping.b,
     * mapping.j, cover.j, topic.j, upgrade.j); only mapping.b and mapping.j are read here, and
     * they are read without the suffix.
     */
    private static String NEW = ".new";
    private static String INDEX = "index.b";
    private static String MAPPING = "mapping.b";
    private static String INDEXJSON = "index.j";
    private static String COVERJSON = "cover.j";
    private static String TOPICJSON = "topic.j";
    private static String UPGRADE = "upgrade.j";
    private static String MAPPINGJSON = "mapping.j";

    /**
     * Number of thumbnail requests still outstanding. asyncThumbsImage sets it, each onFinish
     * decrements it, and the request that brings it to zero sends HASNEXT. Being static, it is
     * shared by all instances.
     */
    private static int thumbsConunt;
    /**
     * Upgrade description parsed by asyncUpdate. isUpdate and checkVersion read it through
     * ImageService.bean, so they fail with a NullPointerException unless asyncUpdate has already
     * set it.
     */
    private static UpdateBean bean;
    private static final String VODFILE = "update/";
    /**
     * Directory for downloaded package files, e.g. /data/data/<package>/update/.
     */
    private static final String DOWNPATH = PATH + "/" + VODFILE;
    /**
     * Codes up to and including TOPICNEXT go only to the private mHandler to advance a download
     * sequence; the codes from SYNCFAILURE on are sent only to the caller's handler.
     */
    private static final int COVERNEXT = 3 ;
    private static final int TOPICNEXT = 4;
    private static final int HASNEXT = 0;
    private static final int WRITE = 1;
    private static final int ICONNEXT = 2 ;
    private static final int SYNCFAILURE = 7 ;
    private static final int SYNCSUCCESS = 10 ;
    private static final int SYNCUPGRADE = 11 ;
    private static final int DISKEERROR = 15 ;
    private static final int SERVICEERROR = 14 ;
    /**
     * JSON array text of the whole catalogue. It is set on a first-run metadata step and set again
     * by writeMapping from mJsonMap.
     */
    public static String XMAPPING ;
    /**
     * Copied from the token response together with AppModel.token; it stays null until a token
     * request has succeeded.
     */
    public static String TOKEN = null;


    /**
     * Thumbnail downloads as "iid,url" strings, filled by asyncThumbs.
     */
    private List<String> list;
    /**
     * Cover downloads as "cid,url", icon downloads as "sid,url,suffix", and topic posters as
     * "tid,url". Each holds only images not yet on disk.
     */
    private List<String> coverList;
    private List<String> iconList;
    /**
     * iids whose thumbnail download failed; editMapping uses them to mark those thumbnails as out
     * of date.
     */
    private List<String> thumbsErrorList;
    private List<String> topicList;
    /**
     * Cursors into iconList, coverList and topicList. They are kept in fields so that mHandler can
     * fetch the next entry when a download finishes.
     */
    private Iterator<String> iteratorIcon = null;
    private Iterator<String> iteratorCover = null;
    private Iterator<String> iteratorTopic = null;
    /**
     * iids whose title, thumbnail or metadata must be requested, built by asyncMapping. On a first
     * run all three arrays are the same array.
     */
    private int[] titleSID;
    private int[] thumbsSID;
    private int[] metasSID;

    /**
     * Mapping records just received, 8 bytes per iid. editMapping changes them in place and
     * writeMapping saves them as mapping.b.new.
     */
    private byte[] mappingByte;
    private String[] process;
    /**
     * Each flag is set by asyncMapping when its part has any changed, new or removed iid. Later
     * steps use the flags to skip parts with nothing to fetch.
     */
    private boolean titleIsUpdate = false;
    private boolean thumbsIsUpdate = false;
    private boolean metasIsUpdate = false;
    /**
     * Used only on a first run, when mapping.j does not exist: titles and thumbnail offsets by iid
     * string, gathered until asyncMetas builds the full objects.
     */
    private Map<String, String> mtitleMaps;
    private Map<String, String> offsetMaps;
    /**
     * Catalogue objects keyed by iid string. On an update run it is loaded from mapping.j and
     * changed in place by the title, thumbnail and metadata steps; writeMapping serializes its
     * values.
     */
    private Map<String, JSONObject> mJsonMap = new HashMap<String, JSONObject>();

    private Handler mCallBackHandler;

    /**
     * The callback handler must be stored before the first request starts, because every later
     * failure or result is reported through it.
     */
    public void asyncBegin(Handler callBackHandler) {
        mCallBackHandler = callBackHandler;
        asyncToken();
    }

    private void asyncToken() {
        try {
            // Progress is reset before the request, so the increments added during the run start
            // from the same base.
            GameActivity.STATUS = "1,0010";
            RequestParams params = new RequestParams();
            ApplicationInfo appInfo = null;
            try {
                // If the lookup throws NameNotFoundException, appInfo stays null, and reading
                // metaData below throws a NullPointerException. The outer catch turns that into
                // SYNCFAILURE; a missing PT_CHANNEL meta-data bundle ends the same way.
                appInfo = GameActivity.getContext().getPackageManager()
                        .getApplicationInfo(GameActivity.getContext().getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("serial", AppModel.serial);
            params.put("model", AppModel.model);
            params.put("channel", appInfo.metaData.getString("PT_CHANNEL"));
            // Posts the device serial, model and channel. The JSON reply must carry a "token" key.
            AsyncHttp.current().post(AppModel.getToken(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        if (statusCode == 200) {
                            GameActivity.STATUS = "1,0010";
                            // mkdirs also creates the "man" parent, so later writes into these
                            // four directories find them present; listFiles on them would return
                            // null otherwise.
                            String[] dirs = new String[]{THUMBS, ICON, COVER, POSTER};
                            for (int i = 0; i < dirs.length; i++) {
                                File dataFile = new File(PUTAOPATH + dirs[i]);
                                if (!dataFile.exists()) {
                                    dataFile.mkdirs();
                                }
                            }

                            // The collections are created fresh on every successful token, so
                            // entries queued by an earlier run on the same instance are dropped.
                            list = new ArrayList<String>();
                            offsetMaps = new HashMap<String, String>();
                            mtitleMaps = new HashMap<String, String>();
                            iconList = new ArrayList<String>();
                            coverList = new ArrayList<String>();
                            topicList = new ArrayList<String>();
                            thumbsErrorList = new ArrayList<String>();
                            String tempStr = new String(responseBody);
                            JSONObject mJsonObject = new JSONObject(tempStr);
                            // getString throws a JSONException when the key is absent, which the
                            // catch below reports as SYNCFAILURE. An empty token is rejected in
                            // the same way.
                            String token = mJsonObject.getString("token");

                            if (token != null && !token.equals("")) {
                                AppModel.token = token;
                                TOKEN = token;

                                // Starts the content chain only after the token has been stored,
                                // since later requests may depend on AppModel.token.
                                asyncIndex();
                            } else {
                                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                            }
                        } else if (statusCode == 404) {
                            mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                        }
                    } catch (Exception e) {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Debug.i("Token error");
                    // Status 500 is reported as SERVICEERROR and anything else as SYNCFAILURE; a
                    // connection failure usually arrives here with a status of 0.
                    if(statusCode == 500){
                        mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                    }else{
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } catch (Exception e) {
            mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
            e.printStackTrace();
        }
    }

    /**
     * Splits the body into lines at each splitA/splitB pair (CR LF as it is called here). From
     * each line it keeps every byte after the startCount-th "||" separator, up to the end of the
     * line. For example, with startCount 2, the line "7||x||AB" counts the "||" at index 1 as the
     * first separator and the "||" at index 4 as the second, so the bytes "AB" from index 6 on are
     * added. Lines with fewer separators add nothing, so the list holds one entry per qualifying
     * line, in line order.
     */
    private List<byte[]> toArrayByte(byte[] responseBody, int splitA, int splitB, int startCount) {
        List<byte[]> listByte = new ArrayList<byte[]>();
        byte[] tempBB;
        int start = 0;
        for (int i = 0; i < responseBody.length; i++) {
            // The i + 1 bound keeps a lone final splitA byte from being read as the start of a
            // pair.
            if (i + 1 < responseBody.length && responseBody[i] == splitA && responseBody[i + 1] == splitB) {
                byte[] tempB = new byte[i - start];
                for (int j = 0; j < i - start; j++) {
                    tempB[j] = responseBody[start + j];
                }

                // The next line starts just after the two separator bytes.
                start = i + 2;
                int count = 0;
                int tage = -1;
                for (int k = 0; k < tempB.length; k++) {
                    // 124 is the byte value of '|'. A pair that starts one byte after the last
                    // counted pair, as the second pair inside "|||", is not counted again.
                    if ((k + 1 < tempB.length) && tempB[k] == 124 && tempB[k + 1] == 124) {
                        if (tage + 1 < k) {
                            count++;
                            tage = k;
                        }
                        // The whole rest of the line is kept, not a single field, so the last
                        // field may contain raw binary data.
                        if (count == startCount) {
                            int startByte = k + 2;
                            byte[] tempByte = new byte[tempB.length - startByte];
                            for (int j = 0; j < tempByte.length; j++) {
                                tempByte[j] = tempB[startByte + j];
                            }
                            listByte.add(tempByte);
                        }
                    }

                }
            }
        }
        // Handles the text after the last line break, or the whole body when it has none. A body
        // ending with a line break leaves this tail empty and adds nothing.
        tempBB = new byte[responseBody.length - start];
        for (int i = 0; i < tempBB.length; i++) {
            tempBB[i] = responseBody[start + i];
        }
        int count = 0;
        int tagend = -1;
        for (int k = 0; k < tempBB.length; k++) {
            if ((k + 1 < tempBB.length) && tempBB[k] == 124 && tempBB[k + 1] == 124) {
                if (tagend + 1 < k) {
                    count++;
                    tagend = k;
                }
                if (count == startCount) {
                    int startByte = k + 2;
                    byte[] tempByte = new byte[tempBB.length - startByte];
                    for (int j = 0; j < tempByte.length; j++) {
                        tempByte[j] = tempBB[startByte + j];
                    }
                    listByte.add(tempByte);
                }
            }

        }
        return listByte;

    }

    /**
     * Fetches the index, whose lines hold a section id, a title, three icon URLs and a binary list
     * of item ids. It saves the raw body and a JSON version as .new files, deletes icon files no
     * longer referenced, and queues downloads for icons missing from disk.
     */
    private void asyncIndex() {
        // Passed as Content-Type patterns to the binary handler. A response whose Content-Type
        // matches neither pattern is reported through onFailure, not onSuccess.
        String[] allowedContentTypes = {"Content-Type", "application/octet-stream"};
        AsyncHttp.current().get(AppModel.getIndex(), new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {

                        // Takes the raw bytes after the sixth "||" of each line, which are read
                        // below as the line's list of 16-bit item ids.
                        List<byte[]> listByte = toArrayByte(responseBody, 13, 10, 6);
                        GameActivity.STATUS = "1,0050";
                        File file = new File(PUTAOPATH + INDEX + NEW);
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(responseBody);
                        fos.flush();
                        fos.close();

                        int i;
                        // Icon files on disk, keyed by the part of the name before the first dot.
                        // For example, "abc.l.p" and "abc.p" both map to "abc", the MD5 of the
                        // icon URL.
                        File[] indexFiles = new File(PUTAOPATH + ICON).listFiles();
                        Map<String, String> tempMap = new HashMap<String, String>();
                        Map<String, String> indexsMap = new HashMap<String, String>();
                        for (i = 0; i < indexFiles.length; i++) {
                            indexsMap.put(indexFiles[i].getName().substring(0, indexFiles[i].getName().indexOf(".")), indexFiles[i].getPath());
                        }

                        String indexAll = new String(responseBody);
                        // Field layout of a line: 0 section id, 1 title, 3, 4 and 5 the normal,
                        // light and dark icon URLs.
                        String[] indexItem = indexAll.split("\r\n");
                        JSONStringer jsonText = new JSONStringer();
                        jsonText.array();
                        for (i = 0; i < indexItem.length; i++) {
                            jsonText.object();
                            String[] mItem = indexItem[i].split("\\|\\|");
                            // Records every MD5 the new index still refers to. Only the keys are
                            // used, to decide which existing icon files are stale.
                            tempMap.put(MD5Sum.md5Sum(mItem[3]), PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[3]) + "." + CODING);
                            tempMap.put(MD5Sum.md5Sum(mItem[4]), PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[4]) + ".l." + CODING);
                            tempMap.put(MD5Sum.md5Sum(mItem[5]), PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[5]) + ".d." + CODING);
                            // Queues a download only when no file for that URL's MD5 exists and
                            // the URL is non-empty. The "sid,url,suffix" entry is split apart
                            // again in asyncIcon.
                            if (indexsMap.get(MD5Sum.md5Sum(mItem[3])) == null && !mItem[3].equals("")) {
                                iconList.add(mItem[0] + "," + mItem[3] + ",.p");
                            }
                            if (indexsMap.get(MD5Sum.md5Sum(mItem[4])) == null && !mItem[4].equals("")) {
                                iconList.add(mItem[0] + "," + mItem[4] + ",.l.p");
                            }
                            if (indexsMap.get(MD5Sum.md5Sum(mItem[5])) == null && !mItem[5].equals("")) {
                                iconList.add(mItem[0] + "," + mItem[5] + ",.d.p");
                            }
                            jsonText.key("icon");
                            // These paths must match the names asyncIcon writes: the MD5 of the
                            // URL plus ".p", ".l.p" or ".d.p".
                            jsonText.value(PUTAOPATH + ICON + MD5Sum.md5Sum(mItem[3]) + "." + CODING);
                            jsonText.key("iconlight");
                            jsonText.value(PUTAOPATH + ICON + MD5Sum.md5Sum(mItem[4]) + ".l." + CODING);
                            jsonText.key("icondark");
                            jsonText.value(PUTAOPATH + ICON + MD5Sum.md5Sum(mItem[5]) + ".d." + CODING);
                            jsonText.key("title");
                            jsonText.value(mItem[1]);

                            jsonText.key("sid");
                            jsonText.value(Integer.valueOf(mItem[0]));
                            jsonText.key("iids");
                            jsonText.array();
                            // Assumes the i-th text line matches the i-th binary list, which holds
                            // when every line contains at least six separators.
                            byte[] itemArray = listByte.get(i);
                            // Reads the id list two bytes at a time as unsigned big-endian values.
                            // For example, the bytes 0x00 0x2A give 42.
                            for (int j = 0; j < itemArray.length; j += 2) {
                                jsonText.value(byteToShort(itemArray[j], itemArray[j + 1]));
                            }
                            jsonText.endArray();
                            jsonText.endObject();
                        }

                        jsonText.endArray();
                        // Deletes each icon file whose MD5 key no longer appears in any line of
                        // the new index.
                        Set<String> key = indexsMap.keySet();
                        for (Iterator<String> iterator = key.iterator(); iterator.hasNext(); ) {
                            String keys = iterator.next();
                            if (tempMap.get(keys) == null) {
                                File dFile = new File(indexsMap.get(keys));
                                if (dFile.exists()) {
                                    dFile.delete();
                                }
                            }
                        }

                        file = new File(PUTAOPATH + INDEXJSON + NEW);
                        try {
                            FileOutputStream fos1 = new FileOutputStream(file);
                            fos1.write(jsonText.toString().getBytes());
                            fos1.flush();
                            fos1.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The iterator is kept in a field so that the ICONNEXT handler can take
                        // the next entry after each download. The mapping step starts here only
                        // when no icon is missing.
                        iteratorIcon = iconList.iterator();
                        if (iteratorIcon.hasNext()) {
                            asyncIcon(iteratorIcon);
                        } else {
                            asyncMapping();
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (FileNotFoundException e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                } catch (IOException e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }
        });
    }

    /**
     * Downloads one queued icon. Its onFinish callback runs after both success and failure and
     * sends ICONNEXT, so icons are fetched one at a time until the queue is empty and asyncMapping
     * starts.
     */
    private void asyncIcon(Iterator<String> iteratorURL) {
        if (iteratorURL != null && iteratorURL.hasNext()) {
            try {
                String tempStr = iteratorURL.next();
                String[] splitStr = tempStr.split(",");
                final String s = splitStr[0];
                final String tURL = splitStr[1];
                final String mtype = splitStr[2];
                AsyncHttp.current().get(tURL, null, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            process = GameActivity.STATUS.split(",");
                            // Adds 5 to the progress number while it is below 150. For example,
                            // "1,0010" becomes "1,15"; leading zeros are not kept.
                            if (Integer.valueOf(process[1]) < 150) {
                                int temp = Integer.valueOf(process[1]) + 5;
                                GameActivity.STATUS = "1," + temp;
                            }

                            // The name is the MD5 of the URL plus the queued suffix, such as
                            // ".l.p", matching the paths written into index.j.
                            File file = new File(PUTAOPATH + ICON, MD5Sum.md5Sum(tURL) + mtype);
                            try {
                                FileOutputStream fo = new FileOutputStream(file);
                                fo.write(responseBody);
                                fo.flush();
                                fo.close();
                            } catch (FileNotFoundException e) {
                                // A write failure is reported as DISKEERROR, but onFinish still
                                // sends ICONNEXT, so the remaining icons are fetched.
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }
                        } else {
                            mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed icon only advances the progress number; no message goes to the
                        // caller.
                        process = GameActivity.STATUS.split(",");
                        if (Integer.valueOf(process[1]) < 150) {
                            int temp = Integer.valueOf(process[1]) + 5;
                            GameActivity.STATUS = "1," + temp;
                        }

                    }

                    @Override
                    public void onFinish() {
                        mHandler.sendEmptyMessage(ICONNEXT);
                    }
                });
            } catch (Exception e) {
                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the binary mapping, a list of 8-byte records each holding an iid followed by title,
     * thumbnail and metadata times, all unsigned 16-bit big-endian. It compares these records with
     * the local copy to choose which iids each later step must request, then starts the first step
     * that has work to do.
     */
    private void asyncMapping() {
        String[] allowedContentTypes = {"Content-Type", "application/octet-stream"};
        AsyncHttp.current().get(AppModel.getMapping(), new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] byteData) {
                try {
                    if (statusCode == 200) {
                        GameActivity.STATUS = "1,0160";
                        // Whether mapping.b exists decides between an incremental update and a
                        // full first-run download of every iid.
                        File mFile = new File(PUTAOPATH + MAPPING);
                        int i;
                        if (mFile.exists()) {
                            StringBuffer sbuffer = new StringBuffer();
                            String line;
                            // When mapping.b exists, mapping.j is expected to exist as well. If it
                            // is missing, FileNotFoundException reaches the outer catch and the
                            // sync ends with SYNCFAILURE.
                            FileReader fileReader = new FileReader(PUTAOPATH + MAPPINGJSON);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            while ((line = bufferedReader.readLine()) != null) {
                                sbuffer.append(line);
                            }
                            bufferedReader.close();
                            fileReader.close();
                            JSONArray mJsonArrays = new JSONArray(sbuffer.toString());
                            for (i = 0; i < mJsonArrays.length(); i++) {
                                // Keys are iid strings, the same form the title, thumbnail and
                                // metadata steps use to look objects up.
                                mJsonMap.put(String.valueOf(mJsonArrays.getJSONObject(i).getInt("iid")), (mJsonArrays.getJSONObject(i)));
                            }


                            byte[] byteArray = null;
                            DataInputStream dis;
                            try {
                                dis = new DataInputStream(new FileInputStream(mFile));
                                byteArray = new byte[(int) mFile.length()];
                                for (i = 0; i < mFile.length(); i++) {
                                    byteArray[i] = dis.readByte();
                                }
                                dis.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Map<String, String> oldTitleMap = new HashMap<String, String>();
                            Map<String, String> oldThumbsMap = new HashMap<String, String>();
                            Map<String, String> oldMetasMap = new HashMap<String, String>();
                            // Decodes the old records. For example, the bytes 00 05 00 0A 00 03 00
                            // 07 give iid 5 with title time 10, thumbnail time 3 and metadata time
                            // 7. A length that is not a multiple of 8 throws
                            // ArrayIndexOutOfBoundsException, which ends as SYNCFAILURE.
                            for (i = 0; i < byteArray.length; ) {
                                int mtempid = byteToShort(byteArray[i], byteArray[i + 1]);
                                int mtitleTime = byteToShort(byteArray[i + 2], byteArray[i + 3]);
                                int mthumbsTime = byteToShort(byteArray[i + 4], byteArray[i + 5]);
                                int mMetasTime = byteToShort(byteArray[i + 6], byteArray[i + 7]);
                                oldTitleMap.put(String.valueOf(mtempid), String.valueOf(mtitleTime));
                                oldThumbsMap.put(String.valueOf(mtempid), String.valueOf(mthumbsTime));
                                oldMetasMap.put(String.valueOf(mtempid), String.valueOf(mMetasTime));
                                i += 8;
                            }

                            Map<String, String> titleMap = new HashMap<String, String>();
                            Map<String, String> thumbsMap = new HashMap<String, String>();
                            Map<String, String> metasMap = new HashMap<String, String>();
                            for (i = 0; i < byteData.length; ) {
                                int tempid = byteToShort(byteData[i], byteData[i + 1]);
                                int titleTime = byteToShort(byteData[i + 2], byteData[i + 3]);
                                int thumbsTime = byteToShort(byteData[i + 4], byteData[i + 5]);
                                int metasTime = byteToShort(byteData[i + 6], byteData[i + 7]);
                                titleMap.put(String.valueOf(tempid), String.valueOf(titleTime));
                                thumbsMap.put(String.valueOf(tempid), String.valueOf(thumbsTime));
                                metasMap.put(String.valueOf(tempid), String.valueOf(metasTime));
                                i += 8;
                            }

                            // An iid is listed when its new time is greater than its old time,
                            // when it is new, or, in the loop after this one, when it has been
                            // removed. For example, old {5: 10, 9: 4} and new {5: 12, 7: 1} list
                            // 5, 7 and 9. List order follows HashMap iteration.
                            titleIsUpdate = false;
                            Set<String> titleKey = titleMap.keySet();
                            List<String> titleList = new ArrayList<String>();
                            for (Iterator<String> iterator = titleKey.iterator(); iterator.hasNext(); ) {
                                String titleID = iterator.next();
                                if (oldTitleMap.get(titleID) != null) {
                                    int newTitleTime = Integer.valueOf(titleMap.get(titleID));
                                    int oldTitleTime = Integer.valueOf(oldTitleMap.get(titleID));
                                    if (newTitleTime > oldTitleTime) {
                                        titleIsUpdate = true;
                                        titleList.add(titleID);
                                    }
                                } else {
                                    titleIsUpdate = true;
                                    titleList.add(titleID);
                                }
                            }

                            // Removed iids are requested as well. For metadata, asyncMetas then
                            // drops any requested iid that the server no longer returns.
                            for (Iterator<String> iterator = oldTitleMap.keySet().iterator(); iterator.hasNext(); ) {
                                String titleID = iterator.next();
                                if (titleMap.get(titleID) == null) {
                                    titleIsUpdate = true;
                                    titleList.add(titleID);
                                }

                            }

                            if (titleIsUpdate) {
                                titleSID = new int[titleList.size()];
                                for (i = 0; i < titleList.size(); i++) {
                                    titleSID[i] = Integer.valueOf(titleList.get(i));
                                }
                            }

                            metasIsUpdate = false;
                            Set<String> metasKey = metasMap.keySet();
                            List<String> metasList = new ArrayList<String>();
                            for (Iterator<String> iterator = metasKey.iterator(); iterator.hasNext(); ) {
                                String metasID = iterator.next();
                                if (oldMetasMap.get(metasID) != null) {
                                    int newMetasTime = Integer.valueOf(metasMap.get(metasID));
                                    int oldMetasTime = Integer.valueOf(oldMetasMap.get(metasID));
                                    if (newMetasTime > oldMetasTime) {
                                        metasIsUpdate = true;
                                        metasList.add(metasID);
                                    }
                                } else {
                                    metasIsUpdate = true;
                                    metasList.add(metasID);
                                }
                            }

                            for (Iterator<String> iterator = oldMetasMap.keySet().iterator(); iterator.hasNext(); ) {
                                String metasID = iterator.next();
                                if (metasMap.get(metasID) == null) {
                                    metasIsUpdate = true;
                                    metasList.add(metasID);
                                }
                            }

                            if (metasIsUpdate) {
                                metasSID = new int[metasList.size()];
                                for (i = 0; i < metasList.size(); i++) {
                                    metasSID[i] = Integer.valueOf(metasList.get(i));
                                }
                            }


                            thumbsIsUpdate = false;
                            Set<String> thumbsKey = thumbsMap.keySet();
                            List<String> thumbsList = new ArrayList<String>();
                            for (Iterator<String> iterator = thumbsKey.iterator(); iterator.hasNext(); ) {
                                String thumbsID = iterator.next();
                                if (oldThumbsMap.get(thumbsID) != null) {
                                    int newThumbTime = Integer.valueOf(thumbsMap.get(thumbsID));
                                    int oldThumbTime = Integer.valueOf(oldThumbsMap.get(thumbsID));
                                    if (newThumbTime > oldThumbTime) {
                                        thumbsIsUpdate = true;
                                        thumbsList.add(thumbsID);
                                    }
                                } else {
                                    if (thumbsMap.get(thumbsID) == null) {
                                        thumbsIsUpdate = true;
                                    } else {
                                        thumbsIsUpdate = true;
                                        thumbsList.add(thumbsID);
                                    }
                                }
                            }

                            for (Iterator<String> iterator = oldThumbsMap.keySet().iterator(); iterator.hasNext(); ) {
                                String thumbsID = iterator.next();
                                if (thumbsMap.get(thumbsID) == null) {
                                    thumbsIsUpdate = true;
                                    thumbsList.add(thumbsID);
                                }
                            }

                            if (thumbsIsUpdate) {
                                thumbsSID = new int[thumbsList.size()];
                                for (i = 0; i < thumbsList.size(); i++) {
                                    thumbsSID[i] = Integer.valueOf(thumbsList.get(i));
                                }
                            }

                            // Only the first part with changes is started here; each step's
                            // callback then checks the remaining flags in the same order, title,
                            // thumbnails, metadata, then covers.
                            if (titleIsUpdate) {
                                asyncTitle(titleSID);
                            } else if (thumbsIsUpdate) {
                                asyncThumbs(thumbsSID);
                            } else if (metasIsUpdate) {
                                asyncMetas(metasSID);
                            } else {
                                asyncCover();
                            }
                        } else {
                            // First run: every iid in the new mapping is requested for all three
                            // parts. The division by 8 gives one slot per record.
                            int[] ids = new int[byteData.length / 8];
                            int j = 0;
                            for (i = 0; i < byteData.length; ) {
                                ids[j] = byteToShort(byteData[i], byteData[i + 1]);
                                i += 8;
                                j++;
                            }

                            titleSID = ids;
                            thumbsSID = ids;
                            metasSID = ids;
                            titleIsUpdate = true;
                            thumbsIsUpdate = true;
                            metasIsUpdate = true;
                            asyncTitle(titleSID);
                        }
                        // Kept for editMapping and writeMapping, which save these records as
                        // mapping.b.new.
                        mappingByte = byteData;

                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }
        });
    }

    /**
     * Posts the iids as 2-byte values under the "dat" parameter and reads back lines of the form
     * "iid||title". On an update run it merges the titles into mJsonMap; on a first run it
     * collects them in mtitleMaps for asyncMetas.
     */
    private void asyncTitle(int[] params) {
        byte[] byteId = new byte[params.length * 2];
        // For example, the ids [5, 300] become the bytes 00 05 01 2C.
        byte[] byteParam = toShortBytes(params);
        RequestParams paramsIds = new RequestParams();
        paramsIds.put("dat", new ByteArrayInputStream(byteParam));
        AsyncHttp.current().post(AppModel.getTitle(), paramsIds, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {
                        GameActivity.STATUS = "1,0170";
                        File mappingFile = new File(PUTAOPATH + MAPPINGJSON);
                        if (mappingFile.exists()) {
                            String temp = new String(responseBody);
                            // An empty response leaves every title unchanged.
                            if (!temp.equals("")) {
                                String[] titles = temp.split("\r\n");
                                for (int i = 0; i < titles.length; i++) {
                                    String[] title = titles[i].split("\\|\\|");
                                    // An existing object gets its title replaced. An unknown iid
                                    // gets a new object, whose iid is stored as a string here.
                                    if (mJsonMap.get(title[0]) != null) {
                                        mJsonMap.get(title[0]).put("title", title[1]);
                                    } else {
                                        JSONObject mJsonObject = new JSONObject();
                                        mJsonObject.put("iid", title[0]);
                                        mJsonObject.put("title", title[1]);
                                        mJsonMap.put(String.valueOf(title[0]), mJsonObject);
                                    }

                                }
                            }
                        } else {
                            // First run: the old title.t file is deleted, and titles wait in
                            // mtitleMaps until asyncMetas builds full objects.
                            String[] titles = new String(responseBody).split("\r\n");
                            File titleFile = new File(PUTAOPATH + TITLE);
                            if (titleFile.exists()) {
                                titleFile.delete();
                            }

                            for (int i = 0; i < titles.length; i++) {
                                String[] title = titles[i].split("\\|\\|");
                                mtitleMaps.put(title[0], title[1]);
                            }
                        }

                        if (thumbsIsUpdate) {
                            asyncThumbs(thumbsSID);
                        } else if (metasIsUpdate) {
                            asyncMetas(metasSID);
                        } else {
                            asyncCover();
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Progress is moved on even when the request fails.
                GameActivity.STATUS = "1,0170";
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }
        });
    }

    /**
     * Packs each int as its low 16 bits, big-endian, 2 bytes per value. ByteBuffer writes each int
     * as 4 big-endian bytes, and for the int at index k the loop copies bytes 4k+2 and 4k+3 into
     * result positions 2k and 2k+1. For example, [5, 300] gives 00 05 01 2C, and 70000 (0x11170)
     * keeps only 0x1170, which is 4464.
     */
    public static byte[] toShortBytes(int[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(data);
        byte[] array = byteBuffer.array();
        byte[] result = new byte[array.length / 2];
        for (int i = 0; i < result.length; i += 2) {
            System.arraycopy(array, i * 2 + 2, result, i, 2);
        }
        return result;
    }

    /**
     * Posts the iids as 2-byte values and reads back lines of the form "iid||url||offset". It
     * records each thumbnail's path and offset, then downloads the images or moves on to metadata
     * or covers.
     */
    private void asyncThumbs(int[] params) {
        byte[] byteId = new byte[params.length * 2];
        byte[] byteParam = toShortBytes(params);
        RequestParams paramsIds = new RequestParams();
        paramsIds.put("dat", new ByteArrayInputStream(byteParam));
        AsyncHttp.current().post(AppModel.getThumbs(), paramsIds, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {
                        GameActivity.STATUS = "1,0200";
                        File mappingFile = new File(PUTAOPATH + MAPPINGJSON);
                        if (mappingFile.exists()) {
                            String temp = new String(responseBody);
                            if (!temp.equals("")) {
                                String[] url = temp.split("\r\n");
                                for (int j = 0; j < url.length; j++) {
                                    String tempStr = url[j];
                                    // Replacing "||" with "," turns a line into "iid,url,offset",
                                    // so index 2 is the offset.
                                    tempStr = tempStr.replace("||", ",");
                                    String[] thumbs = tempStr.split(",");
                                    // Cutting at the last comma drops the offset and leaves
                                    // "iid,url" for asyncThumbsImage.
                                    list.add(tempStr.substring(0, tempStr.lastIndexOf(",")));

                                    if (mJsonMap.get(thumbs[0]) != null) {
                                        // The thumbnail path depends only on the iid, matching the
                                        // file name asyncThumbsImage writes.
                                        mJsonMap.get(thumbs[0]).put("thumb", PUTAOPATH + THUMBS + thumbs[0] + "." + CODING);
                                        mJsonMap.get(thumbs[0]).put("thumboffset", thumbs[2]);
                                    } else {
                                        JSONObject mJsonObject = new JSONObject();
                                        mJsonObject.put("iid", thumbs[0]);
                                        mJsonObject.put("thumb", PUTAOPATH + THUMBS + thumbs[0] + "." + CODING);
                                        mJsonObject.put("thumboffset", thumbs[2]);
                                        mJsonMap.put(String.valueOf(thumbs[0]), mJsonObject);
                                    }

                                }
                            }
                        } else {
                            String[] url = new String(responseBody).split("\r\n");
                            for (int j = 0; j < url.length; j++) {
                                String tempStr = url[j];
                                tempStr = tempStr.replace("||", ",");
                                String[] offsetArray = tempStr.split(",");
                                // First run: offsets are kept by iid until asyncMetas puts them
                                // into the JSON.
                                offsetMaps.put(offsetArray[0], offsetArray[2]);
                                list.add(tempStr.substring(0, tempStr.lastIndexOf(",")));
                            }

                        }

                        // With nothing to download, HASNEXT is never sent, so the next step is
                        // chosen here.
                        if (list.size() > 0) {
                            asyncThumbsImage(list);
                        } else if (metasIsUpdate) {
                            asyncMetas(metasSID);
                        } else {
                            asyncCover();
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Starts every thumbnail download at once, unlike the one-at-a-time icon, cover and poster
     * queues. Completion is tracked by the static counter, and the last onFinish sends HASNEXT.
     */
    private void asyncThumbsImage(List<String> list) {
        if (list != null) {
            try {
                thumbsConunt = list.size();
                // The progress share for each thumbnail. For example, 40 thumbnails add 17 each;
                // with more than 680 thumbnails the share is 0 and the number stops moving.
                int proportion = (int) (680f / thumbsConunt);
                Log.i("round",proportion + "");
                for (int i = 0; i < list.size(); i++) {
                    String tempStr = list.get(i);
                    String[] splitStr = tempStr.split(",");
                    final String tID = splitStr[0];
                    final String tURL = splitStr[1];
                    AsyncHttp.current().get(tURL, null, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (statusCode == 200) {
                                try {
                                    File thumbsDir = new File(PUTAOPATH + THUMBS);
                                    File file = new File(thumbsDir, tID + "." + CODING);
                                    process = GameActivity.STATUS.split(",");
                                    // The share is added only while the progress number is below
                                    // 880, so it can exceed 880 by at most one share.
                                    if (Integer.valueOf(process[1]) < 880) {
                                        int temp = Integer.valueOf(process[1]) + proportion;
                                        GameActivity.STATUS = "1," + temp;
                                    }
                                    // Writes only when the iid-based name resolves inside the
                                    // thumbs directory. For example, an iid of "../x" is skipped
                                    // and nothing is written.
                                    if (isInsideDir(thumbsDir, file)) {
                                        FileOutputStream fo = new FileOutputStream(file);
                                        fo.write(responseBody);
                                        fo.flush();
                                        fo.close();
                                    }
                                } catch (FileNotFoundException e) {
                                    mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                    e.printStackTrace();
                                }catch (Exception e) {
                                    mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                    e.printStackTrace();
                                }
                            } else {
                                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            process = GameActivity.STATUS.split(",");
                            if (Integer.valueOf(process[1]) < 880) {
                                int temp = Integer.valueOf(process[1]) + proportion;
                                GameActivity.STATUS = "1," + temp;
                            }
                            // Failed iids are gathered for editMapping, which runs on HASNEXT.
                            thumbsErrorList.add(tID);
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                        }

                        @Override
                        public void onFinish() {
                            // onFinish runs once per request, whether it succeeded or failed, so
                            // the counter reaches zero exactly when the last response has been
                            // handled.
                            thumbsConunt--;
                            Log.i("PUTAOGAME","thumbsConunt " + thumbsConunt);
                            if(thumbsConunt == 0){
                                mHandler.sendEmptyMessage(HASNEXT);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the iids as 2-byte values and reads back metadata lines. On an update run it updates,
     * adds or removes entries in mJsonMap; on a first run it builds the whole catalogue as JSON
     * from these lines and the titles and offsets gathered earlier.
     */
    private void asyncMetas(int[] params) {
        byte[] byteId = new byte[params.length * 2];
        byte[] byteParam = toShortBytes(params);
        RequestParams paramsIds = new RequestParams();
        paramsIds.put("dat", new ByteArrayInputStream(byteParam));
        // Uses its own new AsyncHttpClient instead of the shared AsyncHttp.current() client used
        // by the other steps.
        AsyncHttpClient instance = new AsyncHttpClient();
        instance.post(AppModel.getMetas(), paramsIds, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {
                        GameActivity.STATUS = "1,900";

                        File mappingFile = new File(PUTAOPATH + MAPPINGJSON);
                        if (mappingFile.exists()) {
                            Map<String, JSONObject> jsonMap = new HashMap<String, JSONObject>();
                            String tempStr = new String(responseBody);
                            // After the "||" separators are replaced, the fields are: 0 iid, 1
                            // tags, 2 file size, 3 version name, 4 timestamp, 5 language, 6 score,
                            // 7 code, 8 vary, 9 version, 10 gamepad, 11 player, 12 sdk, 13 remote.
                            String[] items = tempStr.replace("||", ",").split("\r\n");
                            for (int i = 0; i < items.length; i++) {
                                // Blank lines are skipped. A line with too few fields or a
                                // non-numeric number throws, and the sync ends with SYNCFAILURE.
                                if (items[i].equals("")) {
                                    continue;
                                }
                                String[] item = items[i].split(",");
                                JSONObject jsonObjects = new JSONObject();
                                jsonObjects.put("iid", Integer.valueOf(item[0])).put("tags", item[1]).put("filesize", Double.valueOf(item[2]))
                                        .put("code", item[7]).put("vary", item[8]).put("version", Integer.valueOf(item[9]))
                                        .put("versionname", item[3]).put("timestamp", Double.valueOf(item[4]))
                                        .put("language", item[5]).put("score", Double.valueOf(item[6]))
                                        .put("gamepad", Integer.valueOf(item[10])).put("player", Integer.valueOf(item[11]))
                                        .put("sdk", Integer.valueOf(item[12])).put("remote", Integer.valueOf(item[13]));
                                jsonMap.put(String.valueOf(item[0]), jsonObjects);
                            }

                            // Each requested iid is handled in one of three ways: an existing
                            // object gets every metadata field overwritten, an unknown iid gets a
                            // new object holding only metadata, and an iid missing from the
                            // response is removed from mJsonMap.
                            for (int i = 0; i < params.length; i++) {
                                JSONObject jsonObject = jsonMap.get(String.valueOf(params[i]));
                                JSONObject mJsonObject = mJsonMap.get(String.valueOf(params[i]));
                                if ((mJsonObject != null) && (jsonObject != null)) {
                                    mJsonObject.put("iid", jsonObject.getInt("iid"));
                                    mJsonObject.put("tags", jsonObject.getString("tags"));
                                    mJsonObject.put("filesize", jsonObject.getDouble("filesize"));
                                    mJsonObject.put("code", jsonObject.getString("code"));
                                    mJsonObject.put("vary", jsonObject.getString("vary"));
                                    mJsonObject.put("version", jsonObject.getInt("version"));
                                    mJsonObject.put("versionname", jsonObject.getString("versionname"));
                                    mJsonObject.put("timestamp", jsonObject.getDouble("timestamp"));
                                    mJsonObject.put("language", jsonObject.getString("language"));
                                    mJsonObject.put("score", jsonObject.getDouble("score"));
                                    mJsonObject.put("gamepad", jsonObject.getInt("gamepad"));
                                    mJsonObject.put("player", jsonObject.getInt("player"));
                                    mJsonObject.put("sdk", jsonObject.getInt("sdk"));
                                    mJsonObject.put("remote", jsonObject.getInt("remote"));
                                } else if (jsonObject != null) {
                                    JSONObject mJsonObject1 = new JSONObject();
                                    mJsonObject1.put("iid", jsonObject.getInt("iid"));
                                    mJsonObject1.put("tags", jsonObject.getString("tags"));
                                    mJsonObject1.put("filesize", jsonObject.getDouble("filesize"));
                                    mJsonObject1.put("code", jsonObject.getString("code"));
                                    mJsonObject1.put("vary", jsonObject.getString("vary"));
                                    mJsonObject1.put("version", jsonObject.getInt("version"));
                                    mJsonObject1.put("versionname", jsonObject.getString("versionname"));
                                    mJsonObject1.put("timestamp", jsonObject.getDouble("timestamp"));
                                    mJsonObject1.put("language", jsonObject.getString("language"));
                                    mJsonObject1.put("score", jsonObject.getDouble("score"));
                                    mJsonObject1.put("gamepad", jsonObject.getInt("gamepad"));
                                    mJsonObject1.put("player", jsonObject.getInt("player"));
                                    mJsonObject1.put("sdk", jsonObject.getInt("sdk"));
                                    mJsonObject1.put("remote", jsonObject.getInt("remote"));
                                    mJsonMap.put(String.valueOf(jsonObject.getInt("iid")), mJsonObject1);
                                } else if (jsonObject == null) {
                                    // This is where iids dropped from the server's mapping leave
                                    // the catalogue, because asyncMapping lists removed iids as
                                    // requests.
                                    mJsonMap.remove(String.valueOf(params[i]));
                                }
                            }
                        } else {
                            String tempStr = new String(responseBody);
                            String[] items = tempStr.replace("||", ",").split("\r\n");
                            JSONStringer jsonText = new JSONStringer();
                            jsonText.array();
                            for (int j = 0; j < items.length; j++) {
                                String[] item = items[j].split(",");
                                jsonText.object();
                                jsonText.key("iid");
                                jsonText.value(Integer.valueOf(item[0]));

                                jsonText.key("thumb");
                                jsonText.value(PUTAOPATH + THUMBS + item[0] + "." + CODING);

                                jsonText.key("thumboffset");

                                // An iid without a recorded thumbnail offset gets an offset of 0.
                                if (offsetMaps.get(item[0]) != null) {
                                    jsonText.value(Integer.valueOf(offsetMaps.get(item[0])));
                                } else {
                                    jsonText.value(Integer.valueOf(0));
                                }

                                jsonText.key("title");
                                jsonText.value(mtitleMaps.get(item[0]));

                                jsonText.key("tags");
                                jsonText.value(item[1]);
                                jsonText.key("filesize");
                                jsonText.value(Double.valueOf(item[2]));
                                jsonText.key("code");
                                jsonText.value(item[7]);
                                jsonText.key("vary");
                                jsonText.value(item[8]);
                                jsonText.key("version");
                                jsonText.value(Integer.valueOf(item[9]));
                                jsonText.key("versionname");
                                jsonText.value(item[3]);
                                jsonText.key("timestamp");
                                jsonText.value(Double.valueOf(item[4]));
                                jsonText.key("language");
                                jsonText.value(item[5]);
                                jsonText.key("score");
                                jsonText.value(Double.valueOf(item[6]));
                                jsonText.key("gamepad");
                                jsonText.value(Integer.valueOf(item[10]));
                                jsonText.key("player");
                                jsonText.value(Integer.valueOf(item[11]));
                                jsonText.key("sdk");
                                jsonText.value(Integer.valueOf(item[12]));
                                jsonText.key("remote");
                                jsonText.value(Integer.valueOf(item[13]));
                                jsonText.endObject();
                            }
                            GameActivity.STATUS = "1,910";
                            jsonText.endArray();
                            // XMAPPING is available as soon as the first-run catalogue is built;
                            // writeMapping sets it again later.
                            XMAPPING = jsonText.toString();

                            // The text is parsed back into objects so that writeMapping serializes
                            // the same entries.
                            JSONArray mJsonArrays = new JSONArray(jsonText.toString());
                            for (int i = 0; i < mJsonArrays.length(); i++) {
                                mJsonMap.put(String.valueOf(mJsonArrays.getJSONObject(i).getInt("iid")),
                                        (mJsonArrays.getJSONObject(i)));
                            }
                        }
                        asyncCover();
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }
        });
    }


    /**
     * Fetches the cover list, lines of the form "cid||imageURL||link". It writes cover.j.new,
     * deletes cover images no longer referenced and queues missing ones. An empty body skips all
     * of this and goes straight to topics.
     */
    private void asyncCover() {
        AsyncHttp.current().get(AppModel.getCover(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {
                        String temp = new String(responseBody);
                        // With an empty body, cover.j.new is not written and no cover files are
                        // deleted.
                        if (temp.equals("")) {
                            asyncTopic();
                        } else {
                            GameActivity.STATUS = "1,910";
                            File[] coverFiles = new File(PUTAOPATH + COVER).listFiles();
                            Map<String, String> tempMap = new HashMap<String, String>();
                            Map<String, String> coverMap = new HashMap<String, String>();
                            int i;
                            for (i = 0; i < coverFiles.length; i++) {
                                // Keyed by the name before the last dot, so "abc.p" maps to "abc",
                                // the MD5 of the image URL.
                                coverMap.put(coverFiles[i].getName().substring(0, coverFiles[i].getName().lastIndexOf(".")),
                                        coverFiles[i].getPath());
                            }

                            String coverAll = new String(responseBody);
                            String[] coverItem = coverAll.split("\r\n");
                            JSONStringer jsonText = new JSONStringer();
                            jsonText.array();
                            for (i = 0; i < coverItem.length; i++) {
                                String[] mItem = coverItem[i].split("\\|\\|");
                                tempMap.put(MD5Sum.md5Sum(mItem[1]), PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[1]) + "." + CODING);
                                if (coverMap.get(MD5Sum.md5Sum(mItem[1])) == null) {
                                    // "cid,url" is split apart again in the cover download method.
                                    coverList.add(mItem[0] + "," + mItem[1]);
                                }

                                jsonText.object();
                                jsonText.key("cid");
                                jsonText.value(Integer.valueOf(mItem[0]));
                                jsonText.key("poster");
                                jsonText.value(PUTAOPATH + COVER + MD5Sum.md5Sum(mItem[1]) + "." + CODING);

                                jsonText.key("url");
                                jsonText.value(mItem[2]);

                                jsonText.endObject();
                            }

                            jsonText.endArray();
                            // Deletes each cover image whose MD5 no longer appears in the list.
                            Set<String> key = coverMap.keySet();
                            for (Iterator<String> iterator = key.iterator(); iterator.hasNext(); ) {
                                String keys = iterator.next();
                                if (tempMap.get(keys) == null) {
                                    File dFile = new File(coverMap.get(keys));
                                    if (dFile.exists()) {
                                        dFile.delete();
                                    }
                                }
                            }

                            try {
                                File coverFile = new File(PUTAOPATH + COVERJSON + NEW);
                                FileOutputStream fos = new FileOutputStream(coverFile);
                                fos.write(jsonText.toString().getBytes());
                                fos.flush();
                                fos.close();
                            } catch (FileNotFoundException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }

                            // Covers are downloaded one at a time through COVERNEXT; topics start
                            // when the queue is empty.
                            iteratorCover = coverList.iterator();
                            if (iteratorCover.hasNext()) {
                                asyncCover(iteratorCover);
                            } else {
                                asyncTopic();
                            }
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Downloads one queued cover image as the MD5 of its URL plus ".p", matching the poster path
     * in cover.j. onFinish sends COVERNEXT after both success and failure.
     */
    private void asyncCover(Iterator<String> iteratorURL) {
        if (iteratorURL != null && iteratorURL.hasNext()) {
            try {
                String tempStr = iteratorURL.next();
                String[] splitStr = tempStr.split(",");
                final String cID = splitStr[0];
                final String tURL = splitStr[1];
                AsyncHttp.current().get(tURL, null, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            try {
                                File file = new File(PUTAOPATH + COVER, MD5Sum.md5Sum(tURL) + "." + CODING);
                                GameActivity.STATUS = "1,910";
                                FileOutputStream fo = new FileOutputStream(file);
                                fo.write(responseBody);
                                fo.flush();
                                fo.close();
                            } catch (FileNotFoundException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }
                        } else {
                            mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed cover is only logged; no message reaches the caller.
                        Debug.i("asyncCover error");
                        GameActivity.STATUS = "1,910";
                    }

                    @Override
                    public void onFinish() {
                        mHandler.sendEmptyMessage(COVERNEXT);
                    }
                });
            } catch (Exception e) {
                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the topic list, lines of the form "tid||title||posterURL||iid". It writes
     * topic.j.new, deletes poster files no longer referenced, queues missing posters and finishes
     * with writeMapping.
     */
    private void asyncTopic() {
        AsyncHttp.current().get(AppModel.getTopic(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (statusCode == 200) {
                        String temp = new String(responseBody);
                        if (!temp.equals("") && temp != null) {
                            int i;
                            // Poster files on disk, keyed by the name before the last dot.
                            File[] topicFiles = new File(PUTAOPATH + POSTER).listFiles();
                            Map<String, String> tempMap = new HashMap<String, String>();
                            Map<String, String> topicMap = new HashMap<String, String>();
                            for (i = 0; i < topicFiles.length; i++) {
                                topicMap.put(topicFiles[i].getName().substring(0, topicFiles[i].getName().lastIndexOf(".")),
                                        topicFiles[i].getPath());
                            }

                            String topicAll = new String(responseBody);
                            String[] topicItem = topicAll.split("\r\n");
                            GameActivity.STATUS = "1,920";
                            JSONStringer jsonText = new JSONStringer();
                            jsonText.array();
                            for (i = 0; i < topicItem.length; i++) {
                                String[] mItem = topicItem[i].split("\\|\\|");
                                tempMap.put(MD5Sum.md5Sum(mItem[2]), PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[2]) + "." + CODING);
                                if (topicMap.get(MD5Sum.md5Sum(mItem[2])) == null) {
                                    topicList.add(mItem[0] + "," + mItem[2]);
                                }

                                jsonText.object();
                                jsonText.key("tid");
                                // tid is written as a string and iid as an integer. A non-numeric
                                // iid throws, and the sync ends with SYNCFAILURE.
                                jsonText.value(mItem[0]);
                                jsonText.key("title");
                                jsonText.value(mItem[1]);
                                jsonText.key("poster");
                                jsonText.value(PUTAOPATH + POSTER + MD5Sum.md5Sum(mItem[2]) + "." + CODING);
                                jsonText.key("iid");
                                jsonText.value(Integer.valueOf(mItem[3]));
                                jsonText.endObject();
                            }

                            jsonText.endArray();
                            // Deletes each poster whose MD5 no longer appears in the topic list.
                            Set<String> key = topicMap.keySet();
                            for (Iterator<String> iterator = key.iterator(); iterator.hasNext(); ) {
                                String keys = iterator.next();
                                if (tempMap.get(keys) == null) {
                                    File dFile = new File(topicMap.get(keys));
                                    if (dFile.exists()) {
                                        dFile.delete();
                                    }
                                }
                            }

                            try {
                                File topicFile = new File(PUTAOPATH + TOPICJSON + NEW);
                                FileOutputStream fos = new FileOutputStream(topicFile);
                                fos.write(jsonText.toString().getBytes());
                                fos.flush();
                                fos.close();
                            } catch (FileNotFoundException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }

                            // Posters are downloaded one at a time through TOPICNEXT, and
                            // writeMapping runs when the queue is empty.
                            iteratorTopic = topicList.iterator();
                            if (iteratorTopic.hasNext()) {
                                asyncTopic(iteratorTopic);
                            } else {
                                writeMapping();
                            }
                        } else {
                            // An empty topic body leaves the existing posters and topic.j
                            // untouched.
                            writeMapping();
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (500 == statusCode) {
                    mCallBackHandler.sendEmptyMessage(SERVICEERROR);
                }else{
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Downloads one queued topic poster. The progress number gains 3 on success and 10 on failure
     * while it is below 950, and onFinish sends TOPICNEXT in both cases.
     */
    private void asyncTopic(Iterator<String> iteratorURL) {
        if (iteratorURL != null && iteratorURL.hasNext()) {
            try {

                String tempStr = iteratorURL.next();
                String[] splitStr = tempStr.split(",");
                final String tID = splitStr[0];
                final String tURL = splitStr[1];
                AsyncHttp.current().get(tURL, null, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            try {
                                File file = new File(PUTAOPATH + POSTER, MD5Sum.md5Sum(tURL) + "." + CODING);
                                process = GameActivity.STATUS.split(",");
                                if (Integer.valueOf(process[1]) < 950) {
                                    int temp = Integer.valueOf(process[1]) + 3;
                                    GameActivity.STATUS = "1," + temp;
                                }

                                FileOutputStream fo = new FileOutputStream(file);
                                fo.write(responseBody);
                                fo.flush();
                                fo.close();
                            } catch (FileNotFoundException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }
                        } else {
                            mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        process = GameActivity.STATUS.split(",");
                        if (Integer.valueOf(process[1]) < 950) {
                            int temp = Integer.valueOf(process[1]) + 10;
                            GameActivity.STATUS = "1," + temp;
                        }
                    }

                    @Override
                    public void onFinish() {
                        mHandler.sendEmptyMessage(TOPICNEXT);
                    }
                });
            } catch (Exception e) {
                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the mapping records to mapping.b.new and the catalogue to mapping.j.new, then starts
     * the upgrade check. The check runs only after both writes succeed. Exceptions other than IO
     * errors propagate to whichever callback or handler called this method.
     */
    private void writeMapping() {
        try {
            File file = new File(PUTAOPATH + MAPPING + NEW);
            FileOutputStream mappingB = new FileOutputStream(file);
            // mappingByte carries any thumbnail times zeroed by editMapping, so failed thumbnails
            // are saved as out of date.
            mappingB.write(mappingByte);
            mappingB.flush();
            mappingB.close();

            JSONArray jsonArray = new JSONArray();
            // Array order follows HashMap key order, so entries are not sorted by iid.
            for (Iterator<String> iter = mJsonMap.keySet().iterator(); iter.hasNext(); ) {
                jsonArray.put(mJsonMap.get(iter.next()));
            }
            XMAPPING = jsonArray.toString();
            File mappingFile = new File(PUTAOPATH + MAPPINGJSON + NEW);
            FileOutputStream mappingJ = new FileOutputStream(mappingFile);
            mappingJ.write(jsonArray.toString().getBytes());
            mappingJ.flush();
            mappingJ.close();
            asyncUpdate();
        } catch (FileNotFoundException e) {
            mCallBackHandler.sendEmptyMessage(DISKEERROR);
            Debug.i("IOException");
            e.printStackTrace();
        } catch (IOException e) {
            mCallBackHandler.sendEmptyMessage(DISKEERROR);
            Debug.i("IOException");
            e.printStackTrace();
        }
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value. For example, {0x01, 0x2C} gives
     * 300.
     */
    public static int toShort(byte b[]) {
        return (b[0] & 0xff) << 8 | b[1] & 0xff;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
        // such as "/x/thumbs2/a" from matching "/x/thumbs".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }


    /**
     * Receives the internal step messages and decides what runs next. Because the downloads report
     * back through this handler, the icon, cover and topic queues advance one request at a time,
     * and the thumbnail step continues only after every download has finished.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Writes a byte array from the message's "byteData" bundle entry to mapping.b.new.
                if (msg.what == WRITE) {
                    File file = new File(PUTAOPATH + MAPPING + NEW);
                    FileOutputStream mappingB;
                    try {
                        mappingB = new FileOutputStream(file);
                        mappingB.write(msg.getData().getByteArray("byteData"));
                        mappingB.flush();
                        mappingB.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == HASNEXT) {
                    // Failed thumbnails are marked in the mapping bytes before the chain moves on
                    // to metadata or covers.
                    if (thumbsErrorList.size() > 0) {
                        editMapping(thumbsErrorList);
                    }

                    if (metasIsUpdate) {
                        asyncMetas(metasSID);
                    } else {
                        asyncCover();
                    }
                } else if (msg.what == ICONNEXT) {
                    // Each iterator was assigned before its first download started, so it is set
                    // by the time its NEXT message arrives.
                    if (iteratorIcon.hasNext()) {
                        asyncIcon(iteratorIcon);
                    } else {
                        asyncMapping();
                    }
                } else if (msg.what == COVERNEXT) {
                    if (iteratorCover.hasNext()) {
                        asyncCover(iteratorCover);
                    } else {
                        asyncTopic();
                    }
                } else if (msg.what == TOPICNEXT) {
                    if (iteratorTopic.hasNext()) {
                        asyncTopic(iteratorTopic);
                    } else {
                        writeMapping();
                    }
                }

            } catch (Exception e) {
                mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                e.printStackTrace();
            }
        }
    };

    /**
     * For each failed iid, zeroes the thumbnail time (record bytes 4 and 5) in mappingByte and
     * saves the result as mapping.b.new. For example, 00 05 00 0A 00 03 00 07 becomes 00 05 00 0A
     * 00 00 00 07, so a later comparison against these bytes treats that thumbnail as older than
     * any server time above 0.
     */
    private void editMapping(List<String> params) {
        try {
            for (int j = 0; j < params.size(); j++) {
                for (int i = 0; i < mappingByte.length; ) {
                    int mtempid = byteToShort(mappingByte[i], mappingByte[i + 1]);
                    // Integer.valueOf throws NumberFormatException on a non-numeric id. That
                    // exception is not caught here, so it reaches the handler's catch and ends as
                    // SYNCFAILURE.
                    if (mtempid == Integer.valueOf(params.get(j))) {
                        mappingByte[i + 4] = 0;
                        mappingByte[i + 5] = 0;
                    }
                    i += 8;
                }
            }

            File file = new File(PUTAOPATH + MAPPING + NEW);
            FileOutputStream mappingB;
            mappingB = new FileOutputStream(file);
            mappingB.write(mappingByte);
            mappingB.flush();
            mappingB.close();
        } catch (FileNotFoundException e) {
            mCallBackHandler.sendEmptyMessage(DISKEERROR);
            e.printStackTrace();
        } catch (IOException e) {
            mCallBackHandler.sendEmptyMessage(DISKEERROR);
            e.printStackTrace();
        }
    }

    /**
     * Combines two bytes as an unsigned big-endian 16-bit value. For example, 0x01 and (byte)
     * 0xC8, which is -56, give 256 + 200 = 456, and two bytes of -1 give 65535.
     */
    public int byteToShort(byte b1, byte b2) {
        return (b1 < 0 ? b1 + 256 : b1) << 8
                | (b2 < 0 ? b2 + 256 : b2);
    }

    /**
     * Asks the server for upgrade information for the installed version code, then reports
     * SYNCSUCCESS or SYNCUPGRADE and writes upgrade.j.new. Failures of this request are not
     * treated as sync failures.
     */
    private void asyncUpdate() {
        AsyncHttp.current().get(AppModel.getUpgrade(Utils.getVersionCode(PACKAGE)), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    if (statusCode == 200) {
                        Gson gson = new Gson();
                        bean = new UpdateBean();
                        // Gson returns null for an empty body, which takes the final else branch
                        // and reports success.
                        bean = gson.fromJson(new String(responseBody), bean.getClass());
                        if (bean != null) {
                            Debug.i("UpdateBean > is " + String.valueOf(bean));
                            // For a newer server version, SYNCUPGRADE is sent only if a verified
                            // package is already in the update directory. Otherwise SYNCSUCCESS is
                            // sent and checkVersion starts the download.
                            if (Utils.getVersionCode(PACKAGE) < bean.version) {
                                Debug.i("PACKAGE < " + Utils.getVersionCode(PACKAGE));
                                if (isUpdate()) {
                                    mCallBackHandler.sendEmptyMessage(SYNCUPGRADE);
                                } else {
                                    mCallBackHandler.sendEmptyMessage(SYNCSUCCESS);
                                    checkVersion();
                                }
                            } else {
                                // Called for its side effect: it removes leftover files from the
                                // update directory. The result is ignored.
                                isUpdate();
                                mCallBackHandler.sendEmptyMessage(SYNCSUCCESS);
                            }
                            // The key "summay" is written with that spelling.
                            JSONStringer jsonText = new JSONStringer();
                            jsonText.object();
                            jsonText.key("version");
                            jsonText.value(bean.version);
                            jsonText.key("versionname");
                            jsonText.value(bean.versionname);
                            jsonText.key("summay");
                            jsonText.value(bean.summary);
                            jsonText.key("sign");
                            jsonText.value(bean.sign);
                            jsonText.key("file");
                            // The local file name is the URL's last path segment with its
                            // extension replaced by "apk". For example, ".../dl/pt_1.2.bin" gives
                            // DOWNPATH + "pt_1.2.apk".
                            jsonText.value(DOWNPATH + bean.url.substring(bean.url.lastIndexOf("/") + 1, bean.url.lastIndexOf(".") + 1) + "apk");
                            jsonText.key("timestamp");
                            jsonText.value(bean.timestamp);

                            jsonText.endObject();

                            try {
                                File mUpgradeFile = new File(PUTAOPATH + UPGRADE + NEW);
                                FileOutputStream fos = new FileOutputStream(mUpgradeFile);
                                fos.write(jsonText.toString().getBytes());
                                fos.flush();
                                fos.close();

                            } catch (FileNotFoundException e) {
                                Debug.i("IOException");
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            } catch (IOException e) {
                                Debug.i("IOException");
                                mCallBackHandler.sendEmptyMessage(DISKEERROR);
                                e.printStackTrace();
                            }
                        } else {
                            GameActivity.STATUS = "1,970";
                            mCallBackHandler.sendEmptyMessage(SYNCSUCCESS);
                        }
                    } else {
                        mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    }
                } catch (Exception e) {
                    mCallBackHandler.sendEmptyMessage(SYNCFAILURE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An unreachable upgrade server still counts as success, because the catalogue
                // files have already been written.
                mCallBackHandler.sendEmptyMessage(SYNCSUCCESS);
            }
        });
    }


    /**
     * Scans the update directory. It returns true at the first package file that matches bean.sign
     * and is newer than the installed app. Files that fail a check, and files that are neither
     * packages nor temporary files, are deleted; a temporary file ends the scan with false.
     */
    public Boolean isUpdate() {
        Debug.i("isUpdate > " + DOWNPATH);
        File filePath = new File(DOWNPATH);
        if (!filePath.exists()) {
            // mkdir creates only the last level; PATH already exists as the app's data directory.
            filePath.mkdir();
        }


        if (filePath.exists()) {
            Debug.i("filePath > exists");
            File[] fileArray = filePath.listFiles();
            for (int i = 0; i < fileArray.length; i++) {
                File file = fileArray[i];
                if (file.isFile()) {
                    String fileName = file.getPath();
                    Debug.i("FileName > " + fileName);
                    // contains() is used, not endsWith(), so a name such as "x.apk.tmp" takes the
                    // package branch first.
                    if (fileName.contains(".apk")) {
                        // The file's MD5 must match the sign field of the upgrade bean, so
                        // asyncUpdate must have set bean before this runs.
                        if (MD5checksum.checkMD5(ImageService.bean.sign, fileName)) {
                            if (!isDeleteApk(fileName)) {
                                Debug.i("installApk > ok");
                                return true;
                            } else {
                                Debug.i("isDeleteApk > ok");
                                removeFile(fileName);
                            }
                        } else {
                            Debug.i("MD5check > False > Return");
                            removeFile(fileName);
                        }
                    } else if (fileName.contains(".tmp")) {
                        // Returning here leaves every file after this one unchecked and undeleted.
                        // Scan order is whatever listFiles returns.
                        return false;
                    } else {
                        removeFile(fileName);
                        Debug.i("file > notExists");
                    }
                }
            }
        }
        return false;
    }


    /**
     * Creates the update directory and starts downloading the package named in bean when its
     * version is above the installed version code. The download is saved under a ".tmp" name.
     */
    public void checkVersion() {
        try {
            Debug.i("Mount > is mount");
            Debug.i("Mount > ok");

            File saveDir = new File(DOWNPATH);
            Debug.i("SaveDir >>>> " + saveDir);

            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Read and write for the owner only, execute for everyone.
            saveDir.setReadable(true, true);
            saveDir.setWritable(true, true);
            saveDir.setExecutable(true, false);

            // Throws NameNotFoundException if the package is not installed; the outer catch only
            // logs it.
            int versionCode = GameActivity.getContext().getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
            try {
                if (ImageService.bean.version > versionCode) {
                    Debug.i("Version > versionCode > ok versionCode " + versionCode);
                    String checkFileName = ImageService.bean.url.substring(ImageService.bean.url.lastIndexOf("/") + 1);
                    File file = new File(DOWNPATH + checkFileName);
                    Debug.i("FileDown " + file);
                    // The saved name replaces the URL's extension with "tmp". For example,
                    // "pt_1.2.bin" becomes "pt_1.2.tmp", the kind of name that makes isUpdate stop
                    // early.
                    FileBean fileBean = new FileBean(ImageService.bean.url, DOWNPATH, ImageService.bean.url.substring(ImageService.bean.url.lastIndexOf("/") + 1, ImageService.bean.url.lastIndexOf(".") + 1) + "tmp", 1);
                    FileInfo fileFetch = new FileInfo(fileBean, ImageService.bean);
                    fileFetch.start();
                } else {
                    Debug.i("Version > versionCode > False > Return");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getVersionName(String packageName) {
        try {
            return GameActivity.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the path only if it is a regular file. The second log line is written even when
     * nothing was deleted, and exceptions are only logged.
     */
    public static void removeFile(String path) {
        try {
            File file = new File(path);
            if (file.isFile()) {
                if (file.exists()) {
                    Debug.i("UpdateVersion > Result    FileDelete");
                    file.delete();
                }
            }
            Debug.i("UpdateVersion > FileDelete " + path + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, meaning the file is kept, only when the archive can be parsed, names this
     * app's package and has a higher version code than the installed one. For example, installed
     * 12 and archive 13 give false; an unreadable archive, another package, or an equal or lower
     * version gives true.
     */
    private Boolean isDeleteApk(String filePath) {
        PackageManager pm = GameActivity.getContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            String packageName = info.applicationInfo.packageName;  // 得到安装包名称
            Debug.i("PackageName > " + packageName);
            if (packageName.equals(PACKAGE)) {
                Debug.i("system version: " + Utils.getVersionCode(packageName) + " apk version: " + info.versionCode);
                if (Utils.getVersionCode(packageName) < info.versionCode) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

}
