/*
 * Holds the app's settings in fields loaded once from the default SharedPreferences. Timing
 * settings are stored as percentages and held here already scaled into their ranges, while the
 * booleans, the vibration intensity and currentVersion are held as stored. getInstance hands out
 * one shared object built from the first Context it gets. getPreference reads fields by key,
 * setPreference writes both the store and the field, and the plain setters change only the field.
 * On load, a timing or intensity value of the wrong type is rewritten to its default.
 */
package alnedex.inceptum.proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings2 {

    /**
     * The object getInstance returns. The public constructor can still build separate objects, and
     * field changes made on one are not seen by the others.
     */
    private static Settings2 instance;

    /**
     * Kept so that setPreference can reach the same preference store the constructor loaded from.
     */
    private Context context;

    /**
     * The timing fields hold scaled values, not the percentages kept in the store.
     */
    private int minWaveDuration, maxWaveDuration, maxWaveTimeout, firstHoldDuration, nextHoldDuration, vibrationIntensity;
    private boolean wakeOnWave, homescreen, portrait, r21Enabled;
    /**
     * loadPreferences replaces these defaults, passing the same defaults to getBoolean and getInt,
     * so a missing key gives the same value either way.
     */
    private boolean vibrate = true;
    private boolean screenOff = false;
    private boolean startStop = true;
    private boolean workingHours = false;
    private boolean persistent = true;
    private int currentVersion = 0;

    public Settings2(Context context) {
        this.context = context;
        loadPreferences(context);
    }

    /**
     * Builds the object on the first call and returns it on every later call, ignoring any context
     * passed after the first.
     */
    public static Settings2 getInstance(Context context){
        if(instance == null){
            instance = new Settings2(context);
        }
        return instance;
    }

    private void loadPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored values are percentages (0-100) scaled into each setting's range
        int progress = 0;
        try{
        progress = sharedPreferences.getInt("min_wave_duration", 50);
        // 0..100 maps to 5..20. A stored 50 gives 5 + 750/100 = 12, because integer division drops
        // the fraction. Values outside 0..100 are not clamped: 200 gives 35.
        minWaveDuration = 5 + (progress * 15) / 100;} catch (Exception e){
            e.printStackTrace();
            // A value of another type under this key makes getInt throw. The key is then rewritten
            // to 50, and the field gets the value that 50 maps to.
            sharedPreferences.edit().putInt("min_wave_duration", 50).apply();
            minWaveDuration = 5 + (50 * 15) / 100;
        }

        try{
        progress = sharedPreferences.getInt("man_wave_duration", 50);
        // 0..100 maps to 200..700, and 50 gives 450. getPreference and setPreference use the same
        // "man_wave_duration" key, so it has to stay the same in all three places.
        maxWaveDuration = 200 + (progress * 500 / 100);}catch (Exception e){
            e.printStackTrace();
            sharedPreferences.edit().putInt("man_wave_duration", 50).apply();
            maxWaveDuration = 200 + (50 * 500 / 100);
        }


        try{
        progress = sharedPreferences.getInt("max_wave_timeout", 50);
        // 0..100 maps to 300..1300, and 50 gives 800.
        maxWaveTimeout = 300 + (progress * 1000 / 100);
        }catch (Exception e){
            e.printStackTrace();
            sharedPreferences.edit().putInt("max_wave_timeout", 50).apply();
            maxWaveTimeout = 300 + (50 * 1000 / 100);
        }

        try{
        // Both hold durations map 0..100 to 500..3000: 50 gives 1750. They share one try, so a bad
        // value under either key resets both keys and both durations.
        progress = sharedPreferences.getInt("first_hold_duration", 50);
        firstHoldDuration = 500 + (progress * 2500) / 100;
        progress = sharedPreferences.getInt("next_hold_duration", 50);
        nextHoldDuration = 500 + (progress * 2500) / 100;
        }catch (Exception e){
            e.printStackTrace();
            sharedPreferences.edit().putInt("first_hold_duration", 50).apply();
            sharedPreferences.edit().putInt("next_hold_duration", 50).apply();
            firstHoldDuration = nextHoldDuration = 500 + (50 * 2500) / 100;
        }

        vibrate = sharedPreferences.getBoolean("vibrate", true);
        persistent = sharedPreferences.getBoolean("persistent", true);
        screenOff = sharedPreferences.getBoolean("screen_off", false);
        startStop = sharedPreferences.getBoolean("start_stop", true);
        workingHours = sharedPreferences.getBoolean("working_hours", false);
        // Read as stored, with no scaling and no reset on a bad type.
        currentVersion = sharedPreferences.getInt("currentVersion", 0);
        wakeOnWave = sharedPreferences.getBoolean("wake_on_wave", false);
        try{
        // Kept as a plain value, not a percentage, so it is not scaled. The default is 30.
        vibrationIntensity = sharedPreferences.getInt("vibration_intensity", 30);
        }catch (Exception e){
            e.printStackTrace();
            sharedPreferences.edit().putInt("vibration_intensity", 30).apply();
            vibrationIntensity = 30;
        }
        portrait = sharedPreferences.getBoolean("portrait", false);
        homescreen = sharedPreferences.getBoolean("homescreen", false);
        // This is the only place the field is set. No setter exists, and getPreference and
        // setPreference don't handle "r21".
        r21Enabled = sharedPreferences.getBoolean("r21", false);
    }

    /**
     * Returns the field for a known key, boxed, so timings come back scaled: a stored 50 under
     * "max_wave_timeout" returns 800. defaultValue is never used, "r21" and any unknown key give
     * null, and a null key throws on the first equals.
     */
    public Object getPreference(String key, Object defaultValue) {
        if (key.equals("min_wave_duration")) {
            return getMinWaveDuration();
        } else
            if(key.equals("man_wave_duration")) {
            return getMaxWaveDuration();
        } else
                if(key.equals("max_wave_timeout")) {
            return getMaxWaveTimeout();
        } else
                    if(key.equals("first_hold_duration")) {
            return getFirstHoldDuration();
        } else
                        if(key.equals("next_hold_duration")) {
            return getNextHoldDuration();
        } else
                            if(key.equals("vibrate")) {
            return isVibrate();
        } else
                                if(key.equals("persistent")) {
            return isPersistent();
        } else
                                    if(key.equals("screen_off")) {
            return isScreenOff();
        } else
                                        if(key.equals("wake_on_wave")) {
            return isWakeOnWave();
        } else
                                            if(key.equals("vibration_intensity")) {
            return getVibrationIntensity();
        } else
                                                if(key.equals("portrait")) {
            return isPortrait();
        } else
                                                    if(key.equals("homescreen")) {
            return isHomescreen();
        } else
                                                        if(key.equals("start_stop")) {
            return isStartStop();
        } else
                                                            if(key.equals("working_hours")) {
            return isWorkingHours();
        } else
                                                                if(key.equals("currentVersion")) {
            return getCurrentVersion();
        }
        return null;
    }

    /**
     * Like every plain setter here, this changes only the field. The store keeps its old value, so
     * a newly constructed object loads that old value.
     */
    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setWorkingHours(boolean workingHours) {
        this.workingHours = workingHours;
    }

    public boolean isWorkingHours() {
        return workingHours;
    }

    public void setMinWaveDuration(int minWaveDuration) {
        this.minWaveDuration = minWaveDuration;
    }

    /**
     * Writes the value under its runtime type: Boolean, Integer or String. Other types are not
     * written. Each write uses its own editor and apply(), which saves asynchronously. The
     * matching field then gets the value, timings scaled from their percentage as in
     * loadPreferences. For listed keys the value must box the field's type, or the cast throws
     * after the write.
     */
    public void setPreference(String key, Object value){
        // The store keeps the raw value given. For "min_wave_duration" 40 is stored, while the
        // field below gets 5 + 600/100 = 11.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(value instanceof Boolean){
            sharedPreferences.edit().putBoolean(key, (Boolean) value).apply();
        } else
            if(value instanceof Integer){
                sharedPreferences.edit().putInt(key, (Integer) value).apply();
            }
            else
                if(value instanceof String){
                    sharedPreferences.edit().putString(key, (String) value).apply();
        }
        // Keys not listed below are written to the store only and change no field.
        if (key.equals("min_wave_duration")) {
            setMinWaveDuration(5 + ((Integer)value * 15) / 100);
        } else
            if(key.equals("man_wave_duration")) {
            setMaxWaveDuration(200 + ((Integer)value * 500 / 100));
        } else
                if(key.equals("max_wave_timeout")) {
            setMaxWaveTimeout(300 + ((Integer)value * 1000 / 100));
        } else
                    if(key.equals("first_hold_duration")) {
            // 0 gives 500 and 100 gives 3000, the same mapping as the load.
            setFirstHoldDuration(500 + ((Integer)value * 2500) / 100);
        } else
                        if(key.equals("next_hold_duration")) {
            setNextHoldDuration(500 + ((Integer)value * 2500) / 100);
        } else
                            if(key.equals("vibrate")) {
            setVibrate((Boolean)value);
        } else
                                if(key.equals("persistent")) {
            setPersistent((Boolean)value);
        } else
                                    if(key.equals("screen_off")) {
            setScreenOff((Boolean)value);
        } else
                                        if(key.equals("wake_on_wave")) {
            setWakeOnWave((Boolean)value);
        } else
                                            if(key.equals("vibration_intensity")) {
            // Intensity and currentVersion take the value unscaled, as on load.
            setVibrationIntensity((Integer)value);
        } else
                                                if(key.equals("portrait")) {
            setPortrait((Boolean)value);
        } else
                                                    if(key.equals("homescreen")) {
            setHomescreen((Boolean)value);
        } else
                                                        if(key.equals("start_stop")) {
            setStartStop((Boolean)value);
        } else
                                                            if(key.equals("working_hours")) {
            setWorkingHours((Boolean)value);
        } else
                if(key.equals("currentVersion")) {
                    setCurrentVersion((Integer)value);
        }
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setMaxWaveDuration(int maxWaveDuration) {
        this.maxWaveDuration = maxWaveDuration;
    }

    public void setStartStop(boolean startStop) {
        this.startStop = startStop;
    }

    /**
     * Loaded from "start_stop" with default true. setStartStop alone does not change the store.
     */
    public boolean isStartStop() {
        return startStop;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setMaxWaveTimeout(int maxWaveTimeout) {
        this.maxWaveTimeout = maxWaveTimeout;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Returns 5..20 for stored percentages 0..100.
     */
    public int getMinWaveDuration() {
        return minWaveDuration;
    }

    public void setFirstHoldDuration(int firstHoldDuration) {
        this.firstHoldDuration = firstHoldDuration;
    }

    public void setScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
    }

    /**
     * Returns 200..700 for stored percentages 0..100.
     */
    public int getMaxWaveDuration() {
        return maxWaveDuration;
    }

    public void setNextHoldDuration(int nextHoldDuration) {
        this.nextHoldDuration = nextHoldDuration;
    }

    public void setWakeOnWave(boolean wakeOnWave) {
        this.wakeOnWave = wakeOnWave;
    }

    /**
     * Returns 300..1300 for stored percentages 0..100.
     */
    public int getMaxWaveTimeout() {
        return maxWaveTimeout;
    }

    public void setVibrationIntensity(int vibrationIntensity) {
        this.vibrationIntensity = vibrationIntensity;
    }

    public void setHomescreen(boolean homescreen) {
        this.homescreen = homescreen;
    }

    /**
     * Returns 500..3000. After a bad value under either hold key is reset on load, this equals
     * getNextHoldDuration.
     */
    public int getFirstHoldDuration() {
        return firstHoldDuration;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public int getNextHoldDuration() {
        return nextHoldDuration;
    }

    /**
     * Defaults to true when "vibrate" is missing from the store.
     */
    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public boolean isWakeOnWave() {
        return wakeOnWave;
    }

    /**
     * The stored number as it is, 30 when missing or reset.
     */
    public int getVibrationIntensity() {
        return vibrationIntensity;
    }

    public boolean isHomescreen() {
        return homescreen;
    }

    public boolean isPortrait() {
        return portrait;
    }

    /**
     * Fixed after loading, since nothing else writes the field. The default is false.
     */
    public boolean isR21Enabled() {
        return r21Enabled;
    }
}
