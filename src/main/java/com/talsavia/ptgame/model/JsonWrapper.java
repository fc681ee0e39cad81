package com.talsavia.ptgame.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWrapper {

    /**
     * Adds extra content to the given JSON object.
     * @param json
     * @throws JSONException
     */
    public void wrap(JSONObject json) throws JSONException;

}
