/* Stand-in for the core SDK's withdraw transaction (the real SDK can't be had here). */
package myorder.paymentprovider.withdraw;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Pays wallet money out to the linked bank account, once the code sent by SMS is confirmed.
 */
public class MOWithdrawTransaction extends MOTransaction {

    private int amount;

    public MOWithdrawTransaction() {
        super("Withdraw");
    }

    /** In cents. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public void fillWallet() throws MyOrderAPIException {
        price = amount / 100.0;
        server().requireBankAccount(session());
        server().requireFunds(session(), cents());
        start();
        server().sendSms(session());
    }

    @Override
    protected String describe() {
        return "Withdrawal to your bank account";
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        if (!server().checkSms(session(), confirmationCode)) {
            throw codeIncorrect();
        }
        server().debit(session(), cents());
        server().settle(orderId, true);
        status = MOTransactionStatus.Finished;
    }
}
