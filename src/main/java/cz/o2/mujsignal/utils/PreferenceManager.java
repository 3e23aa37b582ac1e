/*
 * Reads and writes typed values in Android SharedPreferences, using the settings file named by
 * R.string.settings_pref_file unless a file name is passed. Each family of overloads chains from a
 * resource id to a string key to an explicit file, and each step fills in a default. The constant
 * lookups first try a stored value under the key "PREFERENCE_DOMAIN.key" and then fall back to a
 * static field of a given class, which is read through reflection by getStaticValue. clearAll
 * empties the settings file first and the sync file only after that.
 */
package cz.o2.mujsignal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import cz.o2.mujsignal.R;

/**
 * Helper class for Preferences saving and loading.
 */
public class PreferenceManager {

    /**
     * All members are static, so the class is never instantiated.
     */
    private PreferenceManager(){}

    //get float
    public static float getFloat(Context c, int prefKeyResourceId)  {
        // Turns the resource id into its key string and delegates, so a missing value comes back
        // as -1f.
        return getFloat(c, c.getString(prefKeyResourceId));
    }

    public static float getFloat(Context c, int prefKeyResourceId, float defaultVal)  {
        return getFloat(c, c.getString(prefKeyResourceId), defaultVal);
    }

    public static float getFloat(Context c, String prefKey)  {
        // A stored -1f cannot be told apart from a missing key, because both return -1f.
        return getFloat(c, prefKey, -1f);
    }

    public static float getFloat(Context c, String prefKey, float defaultVal)  {
        return getFloat(c, c.getString(R.string.settings_pref_file), prefKey, defaultVal);
    }

    public static float getFloat(Context c, String prefFile, String prefKey, float defaultVal)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a value of another type,
        // for example an int written through putInt.
        return sharedPref.getFloat(prefKey, defaultVal);
    }

    //get bool
    public static boolean getBool(Context c, int prefKeyResourceId)  {
        return getBool(c, c.getString(prefKeyResourceId));
    }

    public static boolean getBool(Context c, String prefKey)  {
        // A missing key reads as false.
        return getBool(c, prefKey, false);
    }

    public static boolean getBool(Context c, String prefKey, boolean defaultVal) {
        return getBool(c, c.getString(R.string.settings_pref_file), prefKey, defaultVal);
    }

    public static boolean getBool(Context c, String prefFile, String prefKey, boolean defaultVal)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(prefKey, defaultVal);
    }

    //get String
    public static String getString(Context c, int prefKeyResourceId)  {
        return getString(c, c.getString(prefKeyResourceId));
    }

    public static String getString(Context c, String prefKey)  {
        // A missing key reads as null, so callers must handle null.
        return getString(c, prefKey, null);
    }

    public static String getString(Context c, String prefKey, String defaultVal) {
        return getString(c, c.getString(R.string.settings_pref_file), prefKey, defaultVal);
    }

    public static String getString(Context c, String prefFile, String prefKey, String defaultVal)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return sharedPref.getString(prefKey, defaultVal);
    }

    //get int
    public static int getInt(Context c, int prefKeyResourceId)  {
        return getInt(c, c.getString(prefKeyResourceId));
    }

    public static int getInt(Context c, String prefKey)  {
        // A missing key reads as -1, the same as a stored -1.
        return getInt(c, prefKey, -1);
    }

    public static int getInt(Context c, String prefKey, int defaultVal) {
        return getInt(c, c.getString(R.string.settings_pref_file), prefKey, defaultVal);
    }

    public static int getInt(Context c, String prefFile, String prefKey, int defaultVal)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return sharedPref.getInt(prefKey, defaultVal);
    }

    //get long
    public static long getLong(Context c, int prefKeyResourceId)  {
        return getLong(c, c.getString(prefKeyResourceId));
    }

    public static long getLong(Context c, String prefKey)  {
        // The int -1 is widened to the long default -1L.
        return getLong(c, prefKey, -1);
    }

    public static long getLong(Context c, String prefKey, long defaultVal) {
        return getLong(c, c.getString(R.string.settings_pref_file), prefKey, defaultVal);
    }

    public static long getLong(Context c, String prefFile, String prefKey, long defaultVal)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return sharedPref.getLong(prefKey, defaultVal);
    }


    //put int
    public static void putInt(Context c, String prefKey, int value) {
        putInt(c, c.getString(R.string.settings_pref_file), prefKey, value);
    }

    public static void putInt(Context c, String prefFile, String prefKey, int value)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt(prefKey, value);
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here, and in the other put methods too.
        prefEditor.commit();
    }

    //put long
    public static void putLong(Context c, String prefKey, long value) {
        putLong(c, c.getString(R.string.settings_pref_file), prefKey, value);
    }

    public static void putLong(Context c, String prefFile, String prefKey, long value)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putLong(prefKey, value);
        prefEditor.commit();
    }

    //put string
    public static void putString(Context c, String prefKey, String value) {
        putString(c, c.getString(R.string.settings_pref_file), prefKey, value);
    }

    public static void putString(Context c, String prefFile, String prefKey, String value)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(prefKey, value);
        prefEditor.commit();
    }

    //put float
    public static void putFloat(Context c, String prefKey, float value) {
        putFloat(c, c.getString(R.string.settings_pref_file), prefKey, value);
    }

    public static void putFloat(Context c, String prefFile, String prefKey, float value)  {
        SharedPreferences sharedPref = c.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putFloat(prefKey, value);
        prefEditor.commit();
    }


    // Returns float saved in preferences under domain.setting key, otherwise the value of the float constant
    // of given name in the constants domain, -1 if not found or error occurs.
    // Each constants domain should contain constant named PREFERENCE_DOMAIN which is used as the key prefix.
    public static float getFloatConstant(Class DomainProvider, Context context, String preferenceKey) {
        float val = -1;
        Object tmpPrefDomain;
        String settingAccessor = "";
        Object tmpVal;


        // If the class has no PREFERENCE_DOMAIN field, getStaticValue returns null and the key
        // below becomes "null." followed by preferenceKey.
        tmpPrefDomain = getStaticValue(DomainProvider, "PREFERENCE_DOMAIN");


        settingAccessor = tmpPrefDomain + "." + preferenceKey;
        // For example, a domain "net" and a key "TIMEOUT" read the stored float "net.TIMEOUT" from
        // the settings file.
        val = PreferenceManager.getFloat(context, settingAccessor, -1);

        // A stored -1 counts as absent, so the lookup falls back to the static field.
        if (val == -1) {
            tmpVal = getStaticValue(DomainProvider, preferenceKey);
            // Field.get boxes a static float field as Float. A field of any other type, such as
            // double or int, fails this check and the result is -1.
            if (tmpVal != null && tmpVal instanceof Float) {
                val = (Float) tmpVal;
            } else {
                val = -1;
            }
        }

        return val;
    }

    // Returns long saved in preferences under domain.setting key, otherwise the value of the long constant
    // of given name in the constants domain, -1 if not found or error occurs.
    // Each constants domain should contain constant named PREFERENCE_DOMAIN which is used as the key prefix.
    public static long getLongConstant(Class DomainProvider, Context context, String preferenceKey) {
        long val = -1;
        Object tmpPrefDomain;
        String settingAccessor = "";
        Object tmpVal;


        // The domain prefix is resolved the same way as in getFloatConstant.
        tmpPrefDomain = getStaticValue(DomainProvider, "PREFERENCE_DOMAIN");


        settingAccessor = tmpPrefDomain + "." + preferenceKey;
        // The stored long is read with -1 marking that nothing usable was found.
        val = PreferenceManager.getLong(context, settingAccessor, -1);

        if (val == -1) {
            tmpVal = getStaticValue(DomainProvider, preferenceKey);
            // Only a static long field, boxed as Long, is accepted. An int field with the same
            // name gives -1.
            if (tmpVal != null && tmpVal instanceof Long) {
                val = (Long) tmpVal;
            } else {
                val = -1;
            }
        }

        return val;
    }

    // Returns String saved in preferences under domain.setting key, otherwise the value of the String constant
    // of given name in the constants domain, null if not found or error occurs.
    // Each constants domain should contain constant named PREFERENCE_DOMAIN which is used as the key prefix.
    public static String getStringConstant(Class DomainProvider, Context context, String preferenceKey) {
        Object tmpPrefDomain;
        String settingAccessor = "";
        Object tmpVal = null;
        String val = null;


        // The domain prefix is resolved the same way as in the other constant lookups.
        tmpPrefDomain = getStaticValue(DomainProvider, "PREFERENCE_DOMAIN");

        settingAccessor = tmpPrefDomain + "." + preferenceKey;

        // The default is the empty string, so a missing key and a stored empty string both trigger
        // the fallback below.
        val = PreferenceManager.getString(context, settingAccessor, "");

        if (val.equals("") || val == null) {
            tmpVal = getStaticValue(DomainProvider, preferenceKey);
            // A non-String field, or a missing one, makes the method return null rather than the
            // empty string.
            if (tmpVal != null && tmpVal instanceof String) {
                val = (String) tmpVal;
            } else {
                val = null;
            }
        }

        return val;
    }

    public static Object getStaticValue(Class DomainProvider, String key) {
        Object selectedVal = null;
        try {
            // getDeclaredField sees only fields declared directly on that class, not inherited
            // ones. get(null) reads a static field. A missing, inaccessible or non-static field
            // throws, and that exception is caught below.
            Field tmpField = DomainProvider.getDeclaredField(key);
            selectedVal = tmpField.get(null);

        } catch (Exception ex) {
            // Any failure is only printed, and the method returns null, which each caller treats
            // as "not found".
            ex.printStackTrace();
        }

        return selectedVal;
    }

    public static boolean clearAll(Context c) {
        boolean result = false;
        // Only the settings file is cleared at this point; the legal-terms file used elsewhere is
        // not touched.
        SharedPreferences sharedPref = c.getSharedPreferences(c.getString(R.string.settings_pref_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.clear();
        // The sync file is cleared only if clearing the settings file committed. If this first
        // commit fails, the sync file keeps its data and the method returns false.
        if(prefEditor.commit())
        {
            sharedPref = c.getSharedPreferences(c.getString(R.string.sync_pref_file), Context.MODE_PRIVATE);
            prefEditor = sharedPref.edit();
            prefEditor.clear();
            if(prefEditor.commit())
            {
                // true means both files were cleared and both commits succeeded.
                result = true;
            }
        }

        return result;
    }

}
