/* Stand-in for the core SDK's verify-order listener (the real SDK can't be had here). */
package myorder.listeners;

/**
 * Set by a host that verifies an order before it is paid: the screens ask it, and it answers
 * through the given listener.
 */
public interface VerifyPaymentOrderListener {
    void verifyOrder(StartPaymentTransactionListener listener);
}
