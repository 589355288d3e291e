/*
 * Pairs a code with a display name and converts the pair to and from a flat JSON object with
 * "code" and "name" keys. Missing keys parse to "". A null input object is logged and gives null.
 */
package com.garvenex.radio.model;

import org.json.JSONObject;

import com.common.log.Logger;

public class CodeName {

    //properties
    public  String code = null;
    public  String name = null;

    //TAG
    private static final String TAG = CodeName.class.getSimpleName();

    //Constructor
    public CodeName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static CodeName fromJson(JSONObject jo) {
        // A null jo throws inside the try, so the result stays null.
        CodeName cu = null;

        try {
            String code = jo.optString("code");
            String name = jo.optString("name");

            cu = new CodeName(code, name);
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return cu;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // A null code or name is removed by put rather than written, so such a pair serializes
            // without that key.
            jo.put("code", code);
            jo.put("name", name);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
