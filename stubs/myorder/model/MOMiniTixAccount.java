/* Stand-in for the core SDK's wallet account (the real SDK can't be had here). */
package myorder.model;

import org.json.JSONObject;

/**
 * The wallet account as the server describes it under the "Account" key.
 */
public class MOMiniTixAccount {

    private final JSONObject json;

    public MOMiniTixAccount(JSONObject json) {
        this.json = json;
    }

    public String getBankAccountNumber() {
        return json.optString("BankAccountNumber", null);
    }

    public String getiBan() {
        return json.optString("Iban", null);
    }

    public String getEmailAddress() {
        return json.optString("EmailAddress", "null");
    }

    public String getAutoChargeAmount() {
        return json.optString("AutoChargeAmount", "0");
    }

    public String getAutoChargePeriod() {
        return json.optString("AutoChargePeriod", "wk");
    }

    public String getAutoCharge() {
        return json.optString("AutoCharge", "false");
    }
}
