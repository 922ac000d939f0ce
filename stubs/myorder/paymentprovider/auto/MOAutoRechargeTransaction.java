/* Stand-in for the core SDK's automatic recharge set-up (the real SDK can't be had here). */
package myorder.paymentprovider.auto;

import java.util.Map;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Saves the automatic recharge (amount in cents, period, on or off). Without a signed mandate one
 * is offered and signed with the code sent by SMS (result code 1 on saving); with one, saving
 * waits for an SMS code (result code 2) that confirm checks.
 */
public class MOAutoRechargeTransaction extends MOTransaction {

    private boolean isOta;
    private String fullBankaccount;
    private String emailAddress;
    private long amount;
    private boolean monthly;
    private boolean autoCharge;
    private boolean active;
    private String mandateText;
    private boolean verified;
    private int resultCode;

    public MOAutoRechargeTransaction() {
        super("AUTO");
    }

    public void setIsOta(boolean isOta) {
        this.isOta = isOta;
    }

    public void setFullBankaccount(String fullBankaccount) {
        this.fullBankaccount = fullBankaccount;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    public void setAutoCharge(boolean autoCharge) {
        this.autoCharge = autoCharge;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMandateText() {
        return mandateText;
    }

    @Override
    public void fillWallet() throws MyOrderAPIException {
        resultCode = 0;
        mandateText = null;
        if (server().mandateSigned(session())) {
            resultCode = 2;
            return;
        }
        Map<String, Object> mandate = server().openMandate(session(), fullBankaccount);
        requestId = (String) mandate.get("RequestId");
        confirmationCode = (String) mandate.get("ConfirmationCode");
        mandateText = (String) mandate.get("MandateText");
        status = MOTransactionStatus.InProgress;
    }

    /** First call: the accepted mandate's code. Second call: the SMS code, which signs it. */
    @Override
    public void confirmAutoRechargeStep(boolean ota) throws MyOrderAPIException {
        verified = mandateStep();
    }

    @Override
    public void saveMinitix() throws MyOrderAPIException {
        if (verified) {
            save();
        } else if (server().mandateSigned(session())) {
            server().sendSms(session());
            resultCode = 2;
        } else {
            throw new MyOrderAPIException(null, "Sign the mandate first.");
        }
    }

    /** Checks the SMS code of a save; result code 0 when it is wrong. */
    @Override
    public void confirm() throws MyOrderAPIException {
        resultCode = 0;
        if (server().checkSms(session(), confirmationCode)) {
            save();
        }
    }

    private void save() throws MyOrderAPIException {
        server().saveAutoRecharge(session(), amount, monthly, active);
        resultCode = 1;
        status = MOTransactionStatus.Finished;
    }
}
