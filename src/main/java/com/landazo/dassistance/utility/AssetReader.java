/*
 * Loads two JSON files from the app's assets and returns one value from each: the int under
 * "country" in json/version.json and the array under "list" in json/country.json. Each method
 * reads the whole asset into a string and parses it with org.json. When opening, reading or
 * parsing fails, it returns a default built before the try, so callers never see an exception. The
 * two methods share no state and may be called in any order.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.landazo.dassistance.model.CountryListVersion;

public class AssetReader {
    public static final String tag = AssetReader.class.getSimpleName();

    /**
     * Returns "country" from json/version.json, or a CountryListVersion built with 0 if the file
     * is missing, unreadable, invalid, or lacks the key.
     */
    public static CountryListVersion readCountry(Context context) {
        AssetManager assetManager = context.getAssets();
        // The default is made first so every failure path returns it unchanged; only the setValue
        // call after a successful parse overwrites it.
        CountryListVersion version = new CountryListVersion(0);
        BufferedReader reader = null;
        try {
            InputStream in = assetManager.open("json/version.json");
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[1024];
            int len = 0;
            // read returns up to 1024 chars per call and -1 at the end. A full buffer is appended
            // whole, a partial one only its first len chars, so stale chars from an earlier pass
            // never leak in.
            while((len = reader.read(cbuf)) != -1) {
                if(len == 1024) {
                    buf.append(cbuf);
                } else {
                    buf.append(cbuf, 0, len);
                }
            }

            JSONObject jsonObject = new JSONObject(buf.toString());
            // getInt throws JSONException when the key is absent or not numeric, which leaves the
            // value at 0.
            int country = jsonObject.getInt("country");
            version.setValue(country);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
    }

    public static JSONArray readCountryList(Context context) {
        AssetManager assetManager = context.getAssets();
        // An empty array is returned when the asset cannot be opened or holds no "list" array;
        // otherwise the parsed array replaces it.
        JSONArray ret = new JSONArray();
        BufferedReader reader = null;
        try {
            InputStream in = assetManager.open("json/country.json");
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[64*1024];
            int len = 0;
            while((len = reader.read(cbuf)) != -1) {
                if(len == 64*1024) {
                    buf.append(cbuf);
                } else {
                    buf.append(cbuf, 0, len);
                }
            }

            JSONObject jsonObject = new JSONObject(buf.toString());
            ret = jsonObject.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped asset stream. The reader stays
            // null if open failed, so then there is nothing to close.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
}
