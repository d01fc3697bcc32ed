/*
 * Stand-in for the theme library's ApkResExplorer, which no registry serves. It reads a named
 * drawable or colour from an installed package (createPackageContext, then getIdentifier by name
 * and type), with only the members that Utils calls.
 */
package com.talletia.theme.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ApkResExplorer {
    private Resources mResources;
    private String mPackageName;

    private ApkResExplorer(Resources resources, String packageName) {
        mResources = resources;
        mPackageName = packageName;
    }

    /**
     * Throws NameNotFoundException when no package of that name is installed.
     */
    public static ApkResExplorer getInstance(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        Context themeContext = context.createPackageContext(packageName, 0);
        return new ApkResExplorer(themeContext.getResources(), packageName);
    }

    /**
     * Returns null when the package has no drawable of that name.
     */
    public Drawable getDrawable(String name) {
        int id = mResources.getIdentifier(name, "drawable", mPackageName);
        return id == 0 ? null : mResources.getDrawable(id);
    }

    /**
     * Throws Resources.NotFoundException when the package has no colour of that name.
     */
    public int getColor(String name) {
        return mResources.getColor(mResources.getIdentifier(name, "color", mPackageName));
    }
}
