/*
 * Wraps an activity to read and write SharedPreferences and to build a touch-state icon drawable.
 * Strings go to a file named "ielts", while ints and booleans go to a file named after the
 * package, so a key written through one family cannot be read through the other. The prefs and
 * editor fields are static and shared by all instances, but each method reassigns them before use.
 */
package com.nornetra.bbclearningenglish.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;

import com.nornetra.bbclearningenglish.R;

public class PrefsHelper
{
    /**
     * Reassigned by every read or write, so it holds whichever file was opened last.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private Activity activity;

    public PrefsHelper(Activity activity){
        this.activity = activity;
    }

    public StateListDrawable createStateDrawable(com.mikepenz.iconics.typeface.IIcon icon, int size, int color)
    {
        // The pressed state uses the accent color, and the default state uses a clone tinted with
        // the given color so that the recolor leaves the pressed icon unchanged. The empty state
        // set matches every state, so it must be added after the pressed one.
        com.mikepenz.iconics.IconicsDrawable iconSelected  = new com.mikepenz.iconics.IconicsDrawable(activity, icon)
            .sizeDp(size)
            .color(activity.getResources().getColor(R.color.accent))
            .paddingDp(1);

        //Making drawable whose state will change on touch
        StateListDrawable states = new StateListDrawable();
        //first setting pressed state
        states.addState(new int[]{android.R.attr.state_pressed}, iconSelected);
        //Now setting normal state of drawable after touch state
        states.addState(new int[]{}, iconSelected.clone().color(color));

        return states;
    }

    public String getString(String key)
    {
        prefs = activity.getSharedPreferences("ielts", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public void setInt(String key, int val)
    {
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public void setString(String key, String val)
    {
        prefs = activity.getSharedPreferences("ielts", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public void setBoolean(String key, boolean val)
    {
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * Returns defVal when the key is absent from the package-named file.
     */
    public int getInt(String key, int defVal)
    {
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(key, defVal);
    }
}
