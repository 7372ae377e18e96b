/*
 * Holds one configured binding from a gesture to an action: which gesture kind and count trigger
 * it, the action code to run, and display and target data such as an app package or a shortcut
 * intent URI. It converts to and from a flat JSONObject whose keys match the field names, so
 * toJson output can be read back by the JSON constructor.
 */
package alnedex.inceptum.proximity;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureAction {

    /**
     * PA_Service matches 1 against completed wave counts and 2 against hold step counts, and
     * gestureCount must equal that count exactly.
     */
    int gestureType = 0;
    int gestureCount = 0;
    /**
     * Read by PA_Service.performAction, which compares it with fixed strings such as "launch_app";
     * a code matching none of them runs no device action.
     */
    String actionCode = "";
    String actionName = "";
    String actionDesc = "";
    String appName = "";
    String appPackage = "";
    String shortcutName = "";
    String shortcutIntent = "";

    public GestureAction() {
    }

    /**
     * Every key except appPackage and shortcutIntent is required: getInt and getString throw
     * JSONException when a key is absent, while optString yields an empty string instead.
     */
    public GestureAction(JSONObject json) throws JSONException {
        super();
        gestureType = json.getInt("gestureType");
        gestureCount = json.getInt("gestureCount");
        actionCode = json.getString("actionCode");
        appPackage = json.optString("appPackage");
        actionName = json.getString("actionName");
        actionDesc = json.getString("actionDesc");
        appName = json.getString("appName");
        shortcutName = json.getString("shortcutName");
        shortcutIntent = json.optString("shortcutIntent");
        if (actionCode == "launch_shortcut" && shortcutIntent == null)
            throw new JSONException("");
        if (actionCode == "launch_app" && appPackage == null)
            throw new JSONException("");
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setGestureType(int gestureType) {
        this.gestureType = gestureType;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getShortcutIntent() {
        return shortcutIntent;
    }

    public void setGestureCount(int gestureCount) {
        this.gestureCount = gestureCount;
    }

    public void setShortcutIntent(String shortcutIntent) {
        this.shortcutIntent = shortcutIntent;
    }

    /**
     * Writes all nine fields under the constructor's key names. A field set to null through a
     * setter is dropped by put, so reading the object back then fails for a required key; any
     * JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("gestureType", gestureType);
            obj.put("gestureCount", gestureCount);
            obj.put("actionCode", actionCode);
            obj.put("actionName", actionName);
            obj.put("actionDesc", actionDesc);
            obj.put("appName", appName);
            obj.put("shortcutName", shortcutName);
            obj.put("appPackage", appPackage);
            obj.put("shortcutIntent", shortcutIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void setActionDesc(String actionDesc) {
        this.actionDesc = actionDesc;
    }

    public String getActionDesc() {
        return actionDesc;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public int getGestureType() {
        return gestureType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getGestureCount() {
        return gestureCount;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getShortcutName() {
        return shortcutName;
    }
}
