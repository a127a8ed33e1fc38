/*
 * Turns the page's and the API's JSON into User objects, reading only the "id" string of each
 * object.
 */
package com.lorvolia.matchconnectsdk.model.vo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds users from the JSON of the page and of the web API.
 */
public class MatchConnectUserFactory {

    public static User createMatchConnectUser(JSONObject json) throws JSONException {
        // getString throws JSONException when "id" is missing, and the caller sees that as a
        // failed parse.
        return new User(json.getString("id"));
    }

    public static List<User> createMatchConnectUsers(JSONArray json) throws JSONException {
        List<User> users = new ArrayList<User>();
        // One bad element aborts the whole list. An empty array gives an empty list.
        for (int i = 0; i < json.length(); i++) {
            users.add(createMatchConnectUser(json.getJSONObject(i)));
        }
        return users;
    }
}
