/*
 * Holds the data of one sliding-menu entry: its identifying names, an icon as a Drawable or as a
 * resource id, state flags, an unread count, and free slots for attached data and the entry's
 * view. It is a plain bean with no logic of its own. Neither equals nor hashCode is overridden, so
 * two entries with equal fields are still distinct keys.
 */
package com.selnenia.ddpsl.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of the sliding menu: a container app found by its activity, or a cloud root. It is
 * used as a map key by identity.
 */
public class SLAppInfo {

    private String id;
    private String packageName;
    private String activityName;
    private String activityClassName;
    private String applicationClassName;
    /**
     * icon and iconResourceId are independent; setting one leaves the other unchanged.
     */
    private Drawable icon;
    private int iconResourceId;
    private boolean selected;
    /**
     * Defaults to true; neither constructor clears it, and only setEnabled changes it.
     */
    private boolean enabled = true;
    private int unreadCount;
    private String description;
    private Object data;
    private View view;

    /**
     * Leaves every field at its default (null, 0 or false) except enabled, so the entry is filled
     * in through the setters.
     */
    public SLAppInfo() {
    }

    /**
     * Sets every field except enabled; note that selected comes before unreadCount when passing
     * arguments.
     */
    public SLAppInfo(String id, String packageName, String activityName, String activityClassName,
                     String applicationClassName, Drawable icon, int iconResourceId, boolean selected,
                     int unreadCount, String description, Object data, View view) {
        this.id = id;
        this.packageName = packageName;
        this.activityName = activityName;
        this.activityClassName = activityClassName;
        this.applicationClassName = applicationClassName;
        this.icon = icon;
        this.iconResourceId = iconResourceId;
        this.selected = selected;
        this.unreadCount = unreadCount;
        this.description = description;
        this.data = data;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setView(View view) {
        this.view = view;
    }
}
