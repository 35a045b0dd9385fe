/*
 * Reads and writes single typed values in the app's private SharedPreferences file, which every
 * method opens by the package name. getPreference and putPreference choose the typed getter or
 * putter from the runtime class of the value passed in, while removePreference and
 * clearPreferences save through ApplyCompat, which uses apply when it can and commit otherwise.
 */
package com.drataro.opensdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class PreferenceUtils {

    /**
     * The SharedPreferences last opened by getPreference or putPreference
     */
    private static SharedPreferences lastPreferences;

    /**
     * Returns the stored value with the same type as defValue, or defValue when the key is absent;
     * a null defValue or any other type returns null without reading. A stored value of another
     * type makes the typed getter throw ClassCastException.
     */
    public static Object getPreference(Context mContext, String key, Object defValue) {
        Object result = null;
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        lastPreferences = sp;
        if (defValue instanceof String) {
            result = sp.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            result = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            result = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            result = sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            result = sp.getLong(key, (Long) defValue);
        }
        return result;
    }

    /**
     * String, Integer, Boolean, Float and Long are stored natively; any other object is stored as
     * its toString text, and a null value fails with NullPointerException at that call.
     */
    public static void putPreference(Context mContext, String key, Object value) {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        lastPreferences = sp;
        Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            String string = value.toString();
            editor.putString(key, string);
        }
        // apply writes to disk asynchronously, so reads in this process see the change at once but
        // a crash right after may lose it.
        editor.apply();
    }

    public static void removePreference(Context mContext, String key) {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(key);
        ApplyCompat.applyEditor(editor);
    }

    /**
     * Returns every key with its stored value; callers should treat the map as read-only.
     */
    public static Map<String, ?> getAllPreferences(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        return sp.getAll();
    }

    public static boolean containsPreference(Context mContext, String key) {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static void clearPreferences(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        ApplyCompat.applyEditor(editor);
    }

    /**
     * Uses apply via reflection when available, otherwise falls back to commit.
     */
    private static class ApplyCompat {

        /**
         * Looked up once, when ApplyCompat is first used; null if Editor has no apply method.
         */
        private static final Method applyMethod = getApplyMethod();

        private static Method getApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Invokes apply through reflection; if the method is absent or the invocation throws one
         * of the three caught exceptions, the edit is saved with the synchronous commit instead.
         */
        public static void applyEditor(Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }
    }
}
