/*
 * Describes one installed app by package name, label and icon, and defines equality and hashing on
 * the package name alone so entries can be deduplicated in sets and maps.
 */
package com.landazo.dassistance.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app. Two entries are equal when they name the same package.
 */
public class AppInfo {

    private String packageName;
    private String label;
    private Drawable icon;

    public AppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the same label as getLabel.
     */
    public String getName() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        // Label and icon are ignored here, so two entries that share a package compare equal even
        // when their labels differ; packageName must not be null or this and hashCode throw.
        return o instanceof AppInfo && packageName.equals(((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
