/* Stand-in for the core SDK's MiniTix transaction (the real SDK can't be had here). */
package myorder.paymentprovider.minitix;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Pays an order from the wallet balance.
 */
public class MOMiniTixTransaction extends MOTransaction {

    public MOMiniTixTransaction() {
        super("MiniTix");
    }

    @Override
    protected void start() throws MyOrderAPIException {
        if (order == null) {
            throw new MyOrderAPIException(null, "MiniTix pays orders from your wallet.");
        }
        server().balance(session());
        super.start();
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        try {
            server().debit(session(), cents());
        } catch (MyOrderAPIException e) {
            finish(false);
            throw e;
        }
        finish(true);
    }
}
