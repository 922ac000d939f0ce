/* Stand-in for the core SDK's direct-debit mandate (the real SDK can't be had here). */
package myorder.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A mandate the server offers for signing: its text, its request id and the code that accepting
 * it sends back.
 */
public class MOMiniTixMandate implements Serializable {

    private final String mandateText;
    private final String requestId;
    private final String confirmationCode;

    public MOMiniTixMandate(JSONObject json) {
        mandateText = json.optString("MandateText");
        requestId = json.optString("RequestId");
        confirmationCode = json.optString("ConfirmationCode");
    }

    public String getMandateText() {
        return mandateText;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }
}
