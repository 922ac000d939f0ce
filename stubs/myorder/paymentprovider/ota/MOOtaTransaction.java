/* Stand-in for the core SDK's OTA (bank mandate) top-up (the real SDK can't be had here). */
package myorder.paymentprovider.ota;

import java.util.Map;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Tops up the wallet by direct debit: the mandate is accepted with its code, then signed with the
 * code sent by SMS, then confirmed.
 */
public class MOOtaTransaction extends MOTransaction {

    private String iban;
    private boolean verified;

    public MOOtaTransaction() {
        super("OTA");
    }

    public void checkAllowance() throws MyOrderAPIException {
        server().checkAllowance(session());
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Map<String, Object> getInitMandate(Map<String, Object> params) throws MyOrderAPIException {
        return server().openMandate(session(), (String) params.get("FullBankAccount"));
    }

    /** First call: the accepted mandate (request id and its code). Second call: the SMS code. */
    @Override
    public void fillWallet() throws MyOrderAPIException {
        if (status == MOTransactionStatus.Created) {
            super.fillWallet();
        }
        verified = mandateStep();
    }

    @Override
    protected String describe() {
        return "Wallet top-up from " + iban;
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        if (!verified) {
            throw codeIncorrect();
        }
        finish(true);
    }
}
