/*
 * Holds the process-wide list of GestureAction objects. onCreate loads the list from default
 * shared preferences as a JSON array, and every add or remove writes the whole list back under
 * "actionList". Other code reaches the object through the static getInstance, which returns null
 * until onCreate has assigned it. It also keeps a first-use timestamp for a one-day expiry check.
 */
package alnedex.inceptum.proximity;

import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppClass extends Application {
    private static AppClass instance;
    private long installTime = 0;
    final long dayMillis = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

    /**
     * Changes should go through addAction or removeAction so that the stored JSON stays in step
     * with this list.
     */
    ArrayList<GestureAction> actions = new ArrayList<>();

    public static AppClass getInstance() {
        return instance;
    }

    public void addAction(GestureAction a) {
        actions.add(a);
        saveActions();
    }

    // Largest gesture count among actions of gesture type 2.
    public int getMaxValue()
    {
        int value = 0;

        for (GestureAction g : actions) {
            // Only actions of gesture type 2 count. For example, type-2 counts of 3 and 5 give 5,
            // and with no type-2 actions the result stays 0.
            if(g.getGestureType() == 2) if(g.getGestureCount() > value) value = g.getGestureCount();
        }

        return value;
    }

    public void removeAction(GestureAction a) {
        // Removes the first element equal to a. If none matches, the list is unchanged but is
        // still saved.
        actions.remove(a);
        saveActions();
    }

    public void saveActions() {

        // An empty list is written as "[]", which is the same default that onCreate reads, so both
        // cases load back as no actions.
        JSONArray jsonArray = new JSONArray();

        if(actions != null && actions.size() > 0) {
            for (GestureAction a : actions) {
                jsonArray.put(a.toJson());
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("actionList", jsonArray.toString()).apply();

    }

    // Stores the first-call time; returns true once more than a day has passed since then.
    public boolean isExpired() {
        boolean result = false;
        long stamp =  PreferenceManager.getDefaultSharedPreferences(this).getLong("stamp", 0);

        // A stored 0 means no stamp yet, so the first call records the current time and returns
        // false. For example, with a stamp at 9:00 on one day, a call at 9:01 the next day is more
        // than dayMillis later and returns true.
        if(stamp == 0) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("stamp", System.currentTimeMillis()).apply();
        } else {
            if((System.currentTimeMillis() - stamp) > dayMillis) result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Settings2.getInstance(this);

        instance = this;

        try {
            installTime = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = null;

        try {
            // The "[]" default makes a fresh install parse to an empty array. A stored string that
            // fails to parse leaves jsonArray null, and no actions are loaded.
            String json = PreferenceManager.getDefaultSharedPreferences(this).getString("actionList", "[]");
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jsonArray != null && jsonArray.length() > 0) {

            Log.e("mytag", jsonArray.toString());

            JSONObject obj = null;

            for(int i = 0; i < jsonArray.length(); i++) {

                try {
                    obj = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Each element is rebuilt with the GestureAction(JSONObject) constructor, the
                    // counterpart of the toJson output written by saveActions. An element whose
                    // constructor throws is logged and not added.
                    actions.add(new GestureAction(obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
