/* Stand-in for the core SDK's charge card transaction (the real SDK can't be had here). */
package myorder.paymentprovider.card;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Redeems a charge card code: its value tops up the wallet, or pays an order with the rest going
 * to the wallet.
 */
public class MOCardTransaction extends MOTransaction {

    private String code;

    public MOCardTransaction() {
        super("Card");
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    protected void start() throws MyOrderAPIException {
        long value = server().chargeCardValue(code);
        if (order == null) {
            price = value / 100.0;
        } else if (value < cents()) {
            throw new MyOrderAPIException(null, "This charge card holds too little for the order.");
        }
        super.start();
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        long value = server().redeemChargeCard(code);
        if (order != null && value > cents() && session() != null) {
            server().credit(session(), value - cents());
        }
        finish(true);
    }
}
