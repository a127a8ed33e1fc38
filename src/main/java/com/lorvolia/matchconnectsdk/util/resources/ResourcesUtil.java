/*
 * A process-wide store of texts that the page sends as JSON. Lookups fall back to each Strings
 * constant's default until the page sets a text for its key.
 */
package com.lorvolia.matchconnectsdk.util.resources;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The texts that the page sets for the SDK to show.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    /**
     * A ConcurrentHashMap lets setResources and getString run on different threads without extra
     * locking.
     */
    private final Map<String, String> texts = new ConcurrentHashMap<String, String>();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** @param json an object of texts by key, such as {"get_photo_title": "..."} */
    public void setResources(String json) {
        try {
            JSONObject resources = new JSONObject(json);
            for (Iterator<String> keys = resources.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // New keys are merged in: a key sent again replaces its old text, and keys not
                // sent keep their earlier values. A JSONException partway through keeps the keys
                // stored before it.
                texts.put(key, resources.getString(key));
            }
        } catch (JSONException e) {
            Log.w("ResourcesUtil", "Unreadable resources", e);
        }
    }

    public String getString(Strings string) {
        String text = texts.get(string.key);
        // For example, with no text stored for "get_photo_title", GET_PHOTO_TITLE returns "Choose
        // a photo".
        return text != null ? text : string.defaultText;
    }
}
