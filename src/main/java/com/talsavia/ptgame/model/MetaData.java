/*
 * Decodes a record that arrives as a list of byte fields into a MetaData object, and writes it
 * back out as JSON. Field 0 is a numeric id and field 1 a one-letter subtype code; the subtype
 * decides which later fields are read, which setters are filled and which keys toJson writes.
 * Category and Album records also carry a list of ids packed two bytes each, kept in data and
 * written as the "iids" array. Callers pass a JsonWrapper to add their own keys after the subtype
 * keys are in place.
 */
package com.talsavia.ptgame.model;

import com.talsavia.ptgame.helper.MetaDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {

    /**
     * Returns null when the list is null or has fewer than two fields, when the subtype code is
     * unknown, or when a field past the end is read. Text that is not a number in a numeric field
     * throws NumberFormatException, which is not caught here. Bytes are turned into strings with
     * the platform default charset.
     */
    public static MetaData parseFromBytes(List<byte[]> data) throws IndexOutOfBoundsException {
        if (data == null || data.size() < 2) {
            return null;
        }
        MetaData metaData = new MetaData();
        try {
            // index 0: id
            metaData.setId(Integer.parseInt(new String(data.get(0))));
            // index 1: type
            String subType = new String(data.get(1));
            // findByValue gives null for an unknown letter, so an unrecognised record yields null
            // rather than a half-filled object.
            metaData.setSubType(SubType.findByValue(subType));
            if (metaData.getSubType() == null) {
                return null;
            }
            switch (metaData.getSubType()) {
                // An Item record needs at least 18 fields, indexes 0 to 17.
                case Item:
                    // index 2: kind
                    metaData.setKind(Integer.parseInt(new String(data.get(2))));
                    // index 3: tags
                    metaData.setTags(new String(data.get(3)));
                    // index 4: filesize
                    metaData.setFileSize(Long.parseLong(new String(data.get(4))));
                    // index 5: versionname
                    metaData.setVersionName(new String(data.get(5)));
                    // index 6: timestamp
                    metaData.setTimestamp(Double.parseDouble(new String(data.get(6))));
                    // index 7: language
                    metaData.setLanguage(new String(data.get(7)));
                    // index 8: score
                    metaData.setScore(Integer.parseInt(new String(data.get(8))));
                    // index 9: code
                    metaData.setCode(new String(data.get(9)));
                    // index 10: vary
                    metaData.setVary(new String(data.get(10)));
                    // index 11: version
                    metaData.setVersion(Integer.parseInt(new String(data.get(11))));
                    // index 12: gamepad
                    metaData.setGamepad(Integer.parseInt(new String(data.get(12))));
                    // index 13: players
                    metaData.setPlayer(Integer.parseInt(new String(data.get(13))));
                    // index 14: sdk
                    metaData.setSdk(Integer.parseInt(new String(data.get(14))));
                    // index 15: remote
                    metaData.setRemote(Integer.parseInt(new String(data.get(15))));
                    // index 16: am
                    metaData.setAm(Integer.parseInt(new String(data.get(16))));
                    // index 17: mobile
                    metaData.setMobile(Integer.parseInt(new String(data.get(17))));
                    break;
                case Category:
                    // index 2: intro
                    metaData.setIntro(new String(data.get(2)));
                    // index 3: ids packed as pairs of bytes
                    List<Integer> categoryIdList = new ArrayList<Integer>();
                    // The list is attached before it is filled; the same reference is kept, so the
                    // ids added below are what getData returns.
                    metaData.setData(categoryIdList);
                    byte[] categoryIdBytes = data.get(3);
                    // Each step consumes two bytes, so 6 bytes give 3 ids from pairs (0,1), (2,3),
                    // (4,5), and an empty array gives an empty list. An odd length such as 5 makes
                    // the last step read index 5, which throws ArrayIndexOutOfBoundsException;
                    // that is caught below and the record becomes null.
                    for(int i = 0; i < categoryIdBytes.length; i += 2) {
                        categoryIdList.add(MetaDataHelper.toShort(categoryIdBytes[i], categoryIdBytes[i + 1]));
                    }
                    break;
                // An Album record needs 6 fields; its ids sit at index 5 because picture and
                // template come first.
                case Album:
                    // index 2: intro
                    metaData.setIntro(new String(data.get(2)));
                    // index 3: picture
                    metaData.setPicture(new String(data.get(3)));
                    // index 4: template
                    metaData.setTemplate(Integer.parseInt(new String(data.get(4))));
                    // index 5: ids packed as pairs of bytes
                    List<Integer> albumIdList = new ArrayList<Integer>();
                    metaData.setData(albumIdList);
                    byte[] albumIdBytes = data.get(5);
                    for(int i = 0; i < albumIdBytes.length; i += 2) {
                        albumIdList.add(MetaDataHelper.toShort(albumIdBytes[i], albumIdBytes[i + 1]));
                    }
                    break;
                // A Picture record needs 5 fields and has no id list, so data stays null.
                case Picture:
                    // index 2: intro
                    metaData.setIntro(new String(data.get(2)));
                    // index 3: picture
                    metaData.setPicture(new String(data.get(3)));
                    // index 4: link
                    metaData.setUrl(new String(data.get(4)));
                    break;
                default:
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            // Any read past the end of the list or of an id array lands here, and the whole record
            // is dropped.
            e.printStackTrace();
            return null;
        }
        return metaData;
    }

    /**
     * subType must be set, or the switch throws NullPointerException. A JSONException from put
     * reaches the caller, but one from the wrapper is only printed, so the object returned holds
     * whatever the wrapper added before it failed.
     */
    public JSONObject toJson(JsonWrapper wrapper) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("iid", id);
        json.put("subtype", subType.getType());
        switch (subType) {
            case Item:
                json.put("tags", tags);
                json.put("filesize", fileSize);
                json.put("code", code);
                json.put("vary", vary);
                json.put("version", version);
                json.put("versionname", versionName);
                json.put("timestamp", timestamp);
                json.put("language", language);
                json.put("score", score);
                json.put("gamepad", gamepad);
                json.put("player", player);
                json.put("sdk", sdk);
                json.put("remote", remote);
                json.put("am", am);
                json.put("mobile", mobile);
                json.put("kind", kind);
                break;
            case Category:
                json.put("intro", intro);
                json.put("iids", getDataJson());
                break;
            case Album:
                json.put("intro", intro);
                json.put("picture", picture);
                json.put("template", template);
                json.put("iids", getDataJson());
                break;
            case Picture:
                json.put("intro", intro);
                json.put("picture", picture);
                json.put("url", url);
                break;
            default:
                break;
        }
        try {
            // The wrapper runs after all subtype keys are written, so it can add keys or overwrite
            // any of them.
            wrapper.wrap(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Requires data to be non-null, which parseFromBytes ensures for Category and Album, the only
     * subtypes that call this.
     */
    private JSONArray getDataJson() {
    	JSONArray array = new JSONArray();
        for(Integer i : data)
            array.put(i);
        return array;
    }

    /**
     * The one-letter codes are the same ones read from field 1 and written under the "subtype"
     * key.
     */
    public enum SubType {
        Album("a"),
        Category("c"),
        Picture("p"),
        Item("i");

        private String subType;
        private SubType(String type) {
            this.subType = type;
        }

        public String getType() {
            return subType;
        }

        /**
         * Linear scan over the four constants; a null or unknown code matches none and returns
         * null.
         */
        public static SubType findByValue(String type) {
            for(SubType s : SubType.values()) {
                if (s.subType.equals(type)) {
                    return s;
                }
            }
            return null;
        }
    }

    private int id;

    private String tags;

    private long fileSize;

    private String code;

    private String vary;

    private int version;

    private String versionName;

    /**
     * Parsed as a double, so a fractional value in the record is kept.
     */
    private double timestamp;

    private String language;

    private int score;

    private int gamepad;

    private int player;

    private int sdk;

    private int remote;

    private int am;

    private int mobile;

    private int kind;

    private SubType subType;

    /**
     * Holds the ids unpacked for Category and Album records; it stays null for Item and Picture
     * after parsing.
     */
    private List<Integer> data;

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }

    public SubType getSubType() {
        return subType;
    }

    public void setSubType(SubType subType) {
        this.subType = subType;
    }

    private String intro;

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVary() {
        return vary;
    }

    public void setVary(String vary) {
        this.vary = vary;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getGamepad() {
        return gamepad;
    }

    public void setGamepad(int gamepad) {
        this.gamepad = gamepad;
    }

    public int getPlayer() {
        return player;
    }

    public void setPlayer(int player) {
        this.player = player;
    }

    public int getSdk() {
        return sdk;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public int getRemote() {
        return remote;
    }

    public void setRemote(int remote) {
        this.remote = remote;
    }

    public int getAm() {
        return am;
    }

    public void setAm(int am) {
        this.am = am;
    }

    public int getMobile() {
        return mobile;
    }

    public void setMobile(int mobile) {
        this.mobile = mobile;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * picture is filled for Album and Picture, url only for Picture, and template only for Album.
     */
    private String picture;

    private String url;

    private int template;

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }
}
