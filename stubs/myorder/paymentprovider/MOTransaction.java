/* Stand-in for the core SDK's transaction (the real SDK can't be had here). */
package myorder.paymentprovider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOPaymentServer;
import myorder.order.MOOrder;

/**
 * One payment with a provider: it pays an order (placeOrder) or tops up the wallet (fillWallet),
 * then is confirmed. Prices are in euros.
 */
public abstract class MOTransaction implements Serializable {

    public enum MOTransactionStatus {
        Created, InProgress, Confirmed, Finished, Failed
    }

    private final String providerName;
    protected MOTransactionStatus status = MOTransactionStatus.Created;
    protected double price;
    protected MOOrder order;
    protected String orderId;
    protected String issuerUrl;
    protected String confirmationCode;
    protected String requestId;
    private boolean mandateSmsSent;

    protected MOTransaction(String providerName) {
        this.providerName = providerName;
    }

    /** The configured provider or option of this name, or a plain one when none is configured. */
    public PaymentProvider getInfo() {
        List<PaymentProvider> all = new ArrayList<PaymentProvider>(MyOrder.getInstance().getConfiguredPaymentProviders());
        if (MyOrder.getInstance().getConfiguredPaymentOptions() != null) {
            all.addAll(MyOrder.getInstance().getConfiguredPaymentOptions());
        }
        for (PaymentProvider provider : all) {
            if (provider.getName().equalsIgnoreCase(providerName)) {
                return provider;
            }
        }
        return new PaymentProvider(providerName, providerName, 0, true, false, false);
    }

    public MOTransactionStatus getStatus() {
        return status;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void placeOrder(MOOrder order) throws MyOrderAPIException {
        this.order = order;
        price = order.getPrice();
        start();
    }

    /** Tops up the wallet; that needs a login. */
    public void fillWallet() throws MyOrderAPIException {
        order = null;
        server().balance(session());
        start();
    }

    public void confirm() throws MyOrderAPIException {
        throw unsupported();
    }

    public void confirmAutoRechargeStep(boolean ota) throws MyOrderAPIException {
        throw unsupported();
    }

    public void saveMinitix() throws MyOrderAPIException {
        throw unsupported();
    }

    /** The wallet account under "Account", as JSON. */
    public Map<String, Object> getMoMinitixAccount(Map<String, Object> params) throws MyOrderAPIException {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("Account", server().accountJson(session()));
        return result;
    }

    /**
     * Signs a mandate in two calls: first with the accepted mandate's code, which has an SMS code
     * sent; then with that SMS code. True once signed.
     */
    protected boolean mandateStep() throws MyOrderAPIException {
        if (!mandateSmsSent) {
            server().acceptMandate(session(), requestId, confirmationCode);
            mandateSmsSent = true;
            return false;
        }
        if (!server().checkSms(session(), confirmationCode)) {
            throw codeIncorrect();
        }
        server().signMandate(session());
        return true;
    }

    /** Registers the payment with the server as pending. */
    protected void start() throws MyOrderAPIException {
        if (cents() <= 0) {
            throw new MyOrderAPIException(null, "Enter an amount above zero.");
        }
        orderId = server().record(session(), order, getInfo().getDisplayName(), cents(), describe());
        status = MOTransactionStatus.InProgress;
    }

    protected String describe() {
        return "Wallet top-up";
    }

    /** Settles the payment once; a paid top-up raises the balance. */
    protected void finish(boolean paid) throws MyOrderAPIException {
        if (status == MOTransactionStatus.Finished || status == MOTransactionStatus.Failed) {
            return;
        }
        if (paid && order == null) {
            server().credit(session(), cents());
        }
        server().settle(orderId, paid);
        status = paid ? MOTransactionStatus.Finished : MOTransactionStatus.Failed;
    }

    protected void openBankPage(String path) {
        issuerUrl = server().openBankPage(path, orderId);
    }

    /** What the person answered on the bank page; an answer settles the payment. */
    protected String bankOutcome() throws MyOrderAPIException {
        String outcome = server().bankOutcome(issuerUrl);
        if ("PAID".equals(outcome)) {
            if (order == null) {
                server().linkBankAccount(session(), issuerUrl);
            }
            finish(true);
        } else if (!"OPEN".equals(outcome)) {
            finish(false);
        }
        return outcome;
    }

    /** The bank page's answer under "Description", PAID named by the provider's own word. */
    protected Map<String, Object> bankStatus(String paidWord) throws MyOrderAPIException {
        String outcome = bankOutcome();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Description", "PAID".equals(outcome) ? paidWord : outcome);
        return map;
    }

    protected long cents() {
        return Math.round(price * 100);
    }

    protected static String session() {
        return MyOrder.getInstance().getSessionToken();
    }

    protected static MOPaymentServer server() {
        return MOPaymentServer.getInstance();
    }

    protected static MyOrderAPIException codeIncorrect() {
        return new MyOrderAPIException(null, "The verification code is incorrect.");
    }

    private MyOrderAPIException unsupported() {
        return new MyOrderAPIException(null, providerName + " has no such step.");
    }
}
