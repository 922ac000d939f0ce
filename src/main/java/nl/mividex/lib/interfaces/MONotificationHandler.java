/*
 * Callbacks an activity implements to show error, notification and warning messages from
 * fragments.
 */
package nl.mividex.lib.interfaces;

public interface MONotificationHandler {
    void onError(String message);

    void onNotification(String message);

    void onWarrning(String message);
}
