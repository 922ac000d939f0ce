/* Stand-in for the core SDK's payment provider description (the real SDK can't be had here). */
package myorder.paymentprovider;

/**
 * A payment method or wallet option the host configures: what it may be used for, whether it is
 * open to users who are not logged in, and where it is listed.
 */
public class PaymentProvider {

    private final String name;
    private final String displayName;
    private final int priority;
    private final boolean allowWalletOperation;
    private final boolean allowOrderOperation;
    private final boolean open;

    public PaymentProvider(String name, String displayName, int priority, boolean allowWalletOperation,
                           boolean allowOrderOperation, boolean open) {
        this.name = name;
        this.displayName = displayName;
        this.priority = priority;
        this.allowWalletOperation = allowWalletOperation;
        this.allowOrderOperation = allowOrderOperation;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isAllowWalletOperation() {
        return allowWalletOperation;
    }

    public boolean isAllowOrderOperation() {
        return allowOrderOperation;
    }

    public boolean isOpen() {
        return open;
    }
}
