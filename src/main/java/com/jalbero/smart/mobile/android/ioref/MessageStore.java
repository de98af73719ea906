/*
 * Keeps the app's received messages in memory as JSON arrays and mirrors each array into
 * SharedPreferences, so they survive restarts. The single instance loads all four arrays when it
 * is first built. addMessage rejects ids already present for that type, builds the message object
 * and hands it to storeMessage. storeMessage appends the message to its typed array and to the
 * combined array, then persists both. trimMessages, removeOldest and saveArray shorten a list from
 * the front and write the result back.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.jalbero.smart.mobile.plugins.nativeToJsEvents.NativeToJsEvents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStore {

    /**
     * trimMessages acts only when a typed list is longer than this, and then drops just one entry,
     * so a list of 31 comes back to 30.
     */
    public final int maxMessages = 30;
    public final int maxAge = 60;

    /**
     * Type code "2" selects updates and "3" selects alerts; any other code, including an unknown
     * one, falls through to news. allMessages receives every stored message as well, in insertion
     * order.
     */
    public JSONArray updateMessages = new JSONArray();
    public JSONArray newsMessages = new JSONArray();
    public JSONArray alertMessages = new JSONArray();
    public JSONArray allMessages = new JSONArray();

    private final SharedPreferences preferences;

    private static MessageStore instance = null;

    /**
     * Built on the first call only. The constructor reads the application's SharedPreferences, so
     * SmartMobileApplication.getInstance() must already return the running application.
     */
    public static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    private MessageStore() {
        preferences = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
        try {
            // Each key holds a serialized JSON array, and "notFound" means nothing has been saved
            // under it yet. If one parse throws, the arrays read after it keep their empty initial
            // values.
            String res = preferences.getString("alertMessages", "notFound");
            if (!res.equals("notFound")) {
                alertMessages = new JSONArray(res);
            } else {
                alertMessages = new JSONArray();
            }

            res = preferences.getString("newsMessages", "notFound");
            if (!res.equals("notFound")) {
                newsMessages = new JSONArray(res);
            } else {
                newsMessages = new JSONArray();
            }

            res = preferences.getString("updateMessages", "notFound");
            if (!res.equals("notFound")) {
                updateMessages = new JSONArray(res);
            } else {
                updateMessages = new JSONArray();
            }

            res = preferences.getString("allMessages", "notFound");
            if (!res.equals("notFound")) {
                allMessages = new JSONArray(res);
            } else {
                allMessages = new JSONArray();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns false and changes nothing when the id already exists in that type's list. Otherwise
     * the message is persisted and an event with an empty payload tells the JavaScript side, and
     * the method returns true. The title is written to both title and subTitle.
     */
    public boolean addMessage(String type, String date, String id, String title,
                              String description, String feedback) {
        if (hasMessage(type, id)) {
            return false;
        }

        JSONObject jsonObj = new JSONObject();
        String formattedDate = formatDate(date);
        try {
            jsonObj.put("title", title);
            jsonObj.put("subTitle", title);
            jsonObj.put("description", description);
            jsonObj.put("date", formattedDate);
            jsonObj.put("type", type);
            jsonObj.put("id", id);

            // The feedback key is left out entirely for null, "0" or "null", so readers must treat
            // it as optional.
            if (feedback != null && !feedback.equals("0") && !feedback.equals("null")) {
                jsonObj.put("feedback", feedback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        storeMessage(type, jsonObj);

        NativeToJsEvents.sendEvent("NATIVE_EVENT_NEW_MESSAGE",new JSONArray());
        return true;
    }

    private boolean hasMessage(String type, String id) {
        JSONArray messagesList;
        messagesList = getMessagesByType(type);
        for (int i = 0; i < messagesList.length(); i++) {
            JSONObject o;
            try {
                o = messagesList.getJSONObject(i);
                // Duplicates are checked only within the list chosen by type, so the same id may
                // appear under another type. An entry that fails to read ends the scan with false,
                // and the message is then added.
                if (((String) o.get("id")).equals(id)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }

    /**
     * Each message goes into two arrays, and each array is written back with a synchronous commit
     * before this returns, so storage matches memory afterwards.
     */
    private void storeMessage(String type, JSONObject jsonObj) {
        String key;
        JSONArray array;
        if (type.equals("2")) {
            updateMessages.put(jsonObj);
            array = updateMessages;
            key = "updateMessages";
        } else if (type.equals("3")) {
            alertMessages.put(jsonObj);
            array = alertMessages;
            key = "alertMessages";
        } else {
            newsMessages.put(jsonObj);
            array = newsMessages;
            key = "newsMessages";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, array.toString());
        editor.commit();


        allMessages.put(jsonObj);

        SharedPreferences.Editor editorAll = preferences.edit();
        editorAll.putString("allMessages", allMessages.toString());
        editorAll.commit();
    }


    /**
     * Replaces the in-memory field and persists it under the matching key. When forAll is false,
     * the destination comes from the type of the first element, so the array must hold messages of
     * one type.
     */
    private void saveArray(JSONArray array, boolean forAll) {
        String key = "allMessages";
        try {
            if (forAll) {
                allMessages = array;
            } else {
                String type = ((JSONObject) array.get(0)).getString("type");
                if (type.equals("2")) {
                    updateMessages = array;
                    key = "updateMessages";
                } else if (type.equals("3")) {
                    alertMessages = array;
                    key = "alertMessages";
                } else {
                    newsMessages = array;
                    key = "newsMessages";
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, array.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONArray getMessagesByType(String type) {
        JSONArray messageList = newsMessages;
        if (type.equals("2")) {
            messageList = updateMessages;
        } else if (type.equals("3")) {
            messageList = alertMessages;
        }
        return messageList;
    }

    /**
     * Only one message is removed per call, so a list that is several entries over the limit needs
     * repeated calls.
     */
    public void trimMessages(String type) {
        JSONArray array = getMessagesByType(type);

        if (array.length() > maxMessages) {
            removeOldest(array, false);
        }
    }


    /**
     * Index 0 is the oldest entry because messages are only ever appended with put. A new array
     * without that entry replaces the stored one; forAll selects allMessages instead of a typed
     * list.
     */
    public void removeOldest(JSONArray array, boolean forAll) {
        String id = "";
        try {
            id = ((JSONObject) array.get(0)).get("id").toString();
            JSONArray resArray = new JSONArray();
            for (int i = 1; i < array.length(); i++) {
                resArray.put(array.get(i));
            }

            saveArray(resArray, forAll);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a timestamp with a zone offset and rewrites it as dd/MM/yyyy HH:mm:ss in the device's
     * default time zone. If parsing fails, the input string is returned unchanged.
     */
    private String formatDate(String dateStr) {
        String resultDateStr = dateStr;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());

        Date date;
        try {
            date = formatter.parse(dateStr);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            resultDateStr = dateFormat.format(date);
            AppLogger.debug("ioref", resultDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resultDateStr;
    }
}
