/* Stand-in for the core SDK's listener (the real SDK can't be had here). */
package myorder.listeners;

/**
 * Handed to the host's VerifyPaymentOrderListener; the host calls it with the order's sequence
 * once it has verified the order, and the payment starts.
 */
public interface StartPaymentTransactionListener {
    void startTransaction(String sequence);
}
