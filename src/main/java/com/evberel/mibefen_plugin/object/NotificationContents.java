package com.evberel.mibefen_plugin.object;

import android.content.Context;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.R;

/**
 * NotificationContents class for handling the contents of the notification the mibefen-plugin shows to the user
 * in dependence of whether the gate can be accessed or not.
 */
public class NotificationContents {

    /**
     * A null text field means use the default. The getters then load a resource string, or return
     * "" when they have no context.
     */
    private String notificationTitleMibefenNotReady;
    private String notificationTitleMibefenReady;
    private String notificationTitleDirectToGate;
    private String notificationMessageMibefenNotReady;
    private String notificationMessageMibefenReady;
    private String notificationMessageDirectToGate;
    private int drawableResourceIdIcon;
    /**
     * Null unless setClickDestination is called. No default is supplied.
     */
    private Class<?> clickDestination;
    /**
     * No constructor sets this. Only setNotificationSoundEnabled can turn it on.
     */
    private boolean notificationSoundEnabled;

    /**
     * Constructor for the basic NotificationContents with custom strings for the two cases
     * (MibefenReady, MibefenNotReady).
     *
     * @param drawableResourceIdIcon             The icon that is shown in the notifications (needs to be a resource id).
     * @param notificationTitleMibefenReady      Title of the notification for MibefenReady.
     * @param notificationMessageMibefenReady    Body of the notification for MibefenReady.
     * @param notificationTitleMibefenNotReady   Title of the notification for MibefenNotReady.
     * @param notificationMessageMibefenNotReady Body of the notification for MibefenNotReady.
     */
    public NotificationContents(int drawableResourceIdIcon, String notificationTitleMibefenReady,
                                String notificationMessageMibefenReady,
                                String notificationTitleMibefenNotReady,
                                String notificationMessageMibefenNotReady) {
        // This constructor leaves the DirectToGate fields null. Their getters therefore fall back
        // to the d2g resources or "".
        this.drawableResourceIdIcon             = drawableResourceIdIcon;
        this.notificationTitleMibefenReady      = notificationTitleMibefenReady;
        this.notificationMessageMibefenReady    = notificationMessageMibefenReady;
        this.notificationTitleMibefenNotReady   = notificationTitleMibefenNotReady;
        this.notificationMessageMibefenNotReady = notificationMessageMibefenNotReady;
    }

    /**
     * Constructor for the basic NotificationContents with custom strings for the three cases
     * (MibefenReady, Direct-to-gate has been established, MibefenNotReady).
     *
     * @param drawableResourceIdIcon            The icon that is shown in the notifications (needs to be a resource id).
     * @param notificationTitleMibefenReady      Title of the notification for MibefenReady.
     * @param notificationMessageMibefenReady    Body of the notification for MibefenReady.
     * @param notificationTitleMibefenNotReady   Title of the notification for MibefenNotReady.
     * @param notificationMessageMibefenNotReady Body of the notification for MibefenNotReady.
     * @param notificationTitleDirectToGate                Title of the notification for DirectToGate.
     * @param notificationMessageDirectToGate       Body of the notification for DirectToGate.
     */
    @kotlin.Deprecated(message = "Please use the constructor without the DirectToGate parameters")
    public NotificationContents(int drawableResourceIdIcon, String notificationTitleMibefenReady,
                                String notificationMessageMibefenReady,
                                String notificationTitleMibefenNotReady,
                                String notificationMessageMibefenNotReady,
                                String notificationTitleDirectToGate,
                                String notificationMessageDirectToGate) {
        this.drawableResourceIdIcon             = drawableResourceIdIcon;
        this.notificationTitleMibefenReady      = notificationTitleMibefenReady;
        this.notificationMessageMibefenReady    = notificationMessageMibefenReady;
        this.notificationTitleMibefenNotReady   = notificationTitleMibefenNotReady;
        this.notificationMessageMibefenNotReady = notificationMessageMibefenNotReady;
        this.notificationTitleDirectToGate                 = notificationTitleDirectToGate;
        this.notificationMessageDirectToGate        = notificationMessageDirectToGate;
    }

    /**
     * Constructor for the empty NotificationContents that uses default values.
     */
    public NotificationContents() {
        // -1 is the marker for no icon, and getDrawableResourceIdIcon replaces it. Passing -1 to
        // the other constructors has the same effect.
        drawableResourceIdIcon = -1;
        notificationSoundEnabled = false;
    }

    public Class<?> getClickDestination(){
        return this.clickDestination;
    }

    /**
     * Returns the ID of the drawable icon or, if the icon was not set, the default ID.
     *
     * @return The integer ID of the drawable icon.
     */
    public int getDrawableResourceIdIcon() {
        // Only exactly -1 triggers the default. Zero or any other id is returned unchanged.
        return drawableResourceIdIcon != -1 ? drawableResourceIdIcon : R.drawable.app_icon_new;
    }

    /**
     * Returns the message body of the DirectToGate notification or, if it was not set, a default message is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification body of the DirectToGate notification.
     */
    public String getNotificationMessageDirectToGate(Context... applicationContext) {
        // Custom text wins whenever it is non-null, even if empty. Only the first context is used.
        // With no context the result is "" instead of the resource text.
        if(notificationMessageDirectToGate != null) {
            return notificationMessageDirectToGate;
        }
        else if(applicationContext.length > 0) {
            return applicationContext[0].getResources().getString(R.string.d2g_message);
        }
        return "";
    }

    /**
     * Returns the message body of the mibefenNotReady notification or, if it was not set, a default message is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification body of the mibefenNotReady notification.
     */
    public String getNotificationMessageMibefenNotReady() {
        if(notificationMessageMibefenNotReady != null) {
            return notificationMessageMibefenNotReady;
        }
        // Unlike the other getters, this takes no context and uses MibeFenPlugin.getContext(),
        // so it never falls back to an empty string.
        return MibeFenPlugin.getContext().getResources().getString(R.string.ready_for_action_failure_message);
    }

    /**
     * Returns the message body of the mibefenReady notification or, if it was not set, a default message is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification body of the mibefenReady notification.
     */
    public String getNotificationMessageMibefenReady(Context... applicationContext) {
        // Same rule as the DirectToGate getters: the custom text first, then the resource through
        // the first context, and "" with no context.
        if(notificationMessageMibefenReady != null) {
            return notificationMessageMibefenReady;
        }
        else if(applicationContext.length > 0) {
            return applicationContext[0].getResources().getString(R.string.ready_for_action_message);
        }
        return "";
    }

    /**
     * Returns the title of the DirectToGate notification or, if it was not set, a default title is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification title of the DirectToGate notification.
     */
    public String getNotificationTitleDirectToGate(Context... applicationContext) {
        // Also reached when the two-case constructor or the empty one was used, since neither sets
        // this field.
        if(notificationTitleDirectToGate != null) {
            return notificationTitleDirectToGate;
        }
        else if(applicationContext.length > 0) {
            return applicationContext[0].getResources().getString(R.string.d2g_title);
        }
        return "";
    }

    /**
     * Returns the title of the mibefenNotReady notification or, if it was not set, a default title is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification title of the mibefenNotReady notification.
     */
    public String getNotificationTitleMibefenNotReady() {
        if(notificationTitleMibefenNotReady != null) {
            return notificationTitleMibefenNotReady;
        }
        // Like the NotReady message, this depends on the plugin's own context rather than a
        // caller-supplied one.
        return MibeFenPlugin.getContext().getResources().getString(R.string.ready_for_action_failure_title);
    }

    /**
     * Returns the title of the mibefenReady notification or, if it was not set, a default title is returned.
     * The translation is done according to the app's locale in "values/strings.xml"
     *
     * @return The notification title of the mibefenReady notification.
     */
    public String getNotificationTitleMibefenReady(Context... applicationContext) {
        // Called without a context and with no custom title, this returns an empty string.
        if(notificationTitleMibefenReady != null) {
            return notificationTitleMibefenReady;
        }
        else if(applicationContext.length > 0) {
            return applicationContext[0].getResources().getString(R.string.ready_for_action_title);
        }
        return "";
    }

    /**
     * Returns true, if a notification sound of the device should be played while a notification is shown
     *
     * @return True, if the notification sound is enabled, otherwise false.
     */
    public boolean isNotificationSoundEnabled() {
        return this.notificationSoundEnabled;
    }

    /**
     * Stored without checking the type. Null clears it.
     */
    public void setClickDestination(Class<?> clickDestination){
        this.clickDestination = clickDestination;
    }

    public void setNotificationSoundEnabled(boolean notificationSoundEnabled){
        this.notificationSoundEnabled = notificationSoundEnabled;
    }
}
