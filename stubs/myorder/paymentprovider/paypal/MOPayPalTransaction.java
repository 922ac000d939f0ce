/* Stand-in for the core SDK's PayPal transaction (the real SDK can't be had here). */
package myorder.paymentprovider.paypal;

import java.util.Map;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Confirmed before the user pays on PayPal's page; its status is read on return.
 */
public class MOPayPalTransaction extends MOTransaction {

    public MOPayPalTransaction() {
        super("PayPal");
    }

    @Override
    protected void start() throws MyOrderAPIException {
        super.start();
        openBankPage("paypal");
    }

    @Override
    public void confirm() {
        status = MOTransactionStatus.Confirmed;
    }

    public Map<String, Object> getPayPalStatus() throws MyOrderAPIException {
        return bankStatus("COMPLETED");
    }
}
