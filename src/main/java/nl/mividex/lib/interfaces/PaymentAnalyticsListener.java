/*
 * Callback an activity can implement to record analytics events and screen names.
 */
package nl.mividex.lib.interfaces;

public interface PaymentAnalyticsListener {
	void logEvent(String action, String eventText, String content);
	void logScreenName(String category);
}
