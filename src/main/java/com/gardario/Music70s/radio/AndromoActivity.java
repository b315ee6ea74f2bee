/*
 * Base for the station screens. onCreate runs the subclass's setContentView, then shows the Up
 * arrow only when the toolbar is enabled, isParentReachable is true and a parent class name loads.
 * After creation, the theme's colorPrimary is passed to onToolbarSwatchReady. Pressing Up starts
 * the first parent class that loads from getParentClassNamesArray, reusing an instance already in
 * the task, and finishes this screen. The other hooks default to false, null or doing nothing, for
 * subclasses to override.
 */
package com.gardario.Music70s.radio;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: content view, toolbar title and colours, Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        public boolean isReachable(Context context, String style) {
            // A null style or any other string gives false, because equals is called on the
            // literal.
            return "material".equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read only after the subclass has set its layout.
        setContentView();
        ActionBar bar = getSupportActionBar();
        // With the defaults isParentReachable is false, so Up stays hidden unless a subclass turns
        // it on.
        if (bar != null && isToolbarEnabled())
            bar.setDisplayHomeAsUpEnabled(isParentReachable() && parentClass() != null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        // This gives -1 when the theme lacks colorPrimary, and -1 as an ARGB int is opaque white.
        int toolbarColor = a.getColor(0, -1);
        // A TypedArray has to be recycled once its values are read.
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean dividerVisible) {
        // The inflater and dividerVisible are ignored, and only the menu goes to the framework.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass();
            if (parent != null)
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // This runs even when no parent class loads, so Up then just closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // the first loadable class of getParentClassNamesArray()
    private Class<?> parentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null)
            for (String name : names)
                try {
                    // Names are tried in order and any that fails to load is skipped. The result
                    // is null when the array is null or empty, or when no name loads.
                    return Class.forName(name);
                } catch (ClassNotFoundException ignored) {
                }
        return null;
    }
}
