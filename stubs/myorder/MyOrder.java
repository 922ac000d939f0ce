/* Stand-in for the core SDK's entry point (the real SDK can't be had here). */
package myorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOPaymentServer;
import myorder.listeners.VerifyPaymentOrderListener;
import myorder.model.OrderHistory;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;
import myorder.paymentprovider.card.MOCardTransaction;
import myorder.paymentprovider.creditcard.MOCreditCardTransaction;
import myorder.paymentprovider.ideal.MOIdealTransaction;
import myorder.paymentprovider.minitix.MOMiniTixTransaction;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;
import myorder.paymentprovider.ota.MOOtaTransaction;
import myorder.paymentprovider.paypal.MOPayPalTransaction;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

/**
 * The SDK's one instance: the host's configuration, the user's session and wallet balance, and
 * the transaction being paid.
 */
public final class MyOrder {

    private static final String PHONE_KEY = "MOPhoneNumber";
    private static final String PASSWORD_KEY = "MOPassword";
    private static final Map<String, Class<? extends MOTransaction>> TRANSACTIONS = new HashMap<String, Class<? extends MOTransaction>>();

    static {
        TRANSACTIONS.put("ideal", MOIdealTransaction.class);
        TRANSACTIONS.put("paypal", MOPayPalTransaction.class);
        TRANSACTIONS.put("creditcard", MOCreditCardTransaction.class);
        TRANSACTIONS.put("card", MOCardTransaction.class);
        TRANSACTIONS.put("minitix", MOMiniTixTransaction.class);
        TRANSACTIONS.put("ota", MOOtaTransaction.class);
        TRANSACTIONS.put("auto", MOAutoRechargeTransaction.class);
        TRANSACTIONS.put("payyourfriend", MOPayYourFriendTransaction.class);
        TRANSACTIONS.put("withdraw", MOWithdrawTransaction.class);
    }

    private static final MyOrder INSTANCE = new MyOrder();

    private MOCredentialStorage credentialStorage;
    private List<PaymentProvider> paymentProviders = new ArrayList<PaymentProvider>();
    private List<PaymentProvider> paymentOptions = new ArrayList<PaymentProvider>();
    private String idealReturnUrl;
    private VerifyPaymentOrderListener verifyPaymentOrderListener;
    private String phoneNumber;
    private String session;
    private Double balance;
    private MOTransaction currentTransaction;

    public static MyOrder getInstance() {
        return INSTANCE;
    }

    // ---- the host's set-up ----

    public MOCredentialStorage getCredentialStorage() {
        return credentialStorage;
    }

    public void setCredentialStorage(MOCredentialStorage credentialStorage) {
        this.credentialStorage = credentialStorage;
    }

    public List<PaymentProvider> getConfiguredPaymentProviders() {
        return paymentProviders;
    }

    public void setPaymentProviders(List<PaymentProvider> paymentProviders) {
        this.paymentProviders = paymentProviders;
    }

    public List<PaymentProvider> getConfiguredPaymentOptions() {
        return paymentOptions;
    }

    public void setPaymentOptions(List<PaymentProvider> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public String getIdealReturnUrl() {
        return idealReturnUrl;
    }

    public void setIdealReturnUrl(String idealReturnUrl) {
        this.idealReturnUrl = idealReturnUrl;
    }

    public VerifyPaymentOrderListener getVerifyPaymentOrderListener() {
        return verifyPaymentOrderListener;
    }

    public void setVerifyPaymentOrderListener(VerifyPaymentOrderListener verifyPaymentOrderListener) {
        this.verifyPaymentOrderListener = verifyPaymentOrderListener;
    }

    // ---- account and session ----

    public String getPhoneNumber() {
        if (phoneNumber == null && credentialStorage != null) {
            phoneNumber = credentialStorage.get(PHONE_KEY);
        }
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        if (credentialStorage != null) {
            credentialStorage.put(PHONE_KEY, phoneNumber);
        }
    }

    public boolean userExist() {
        return MOPaymentServer.getInstance().userExists(getPhoneNumber());
    }

    public void register() throws MyOrderAPIException {
        MOPaymentServer.getInstance().register(getPhoneNumber());
    }

    public void verifyRegistration(String code, String password) throws MyOrderAPIException {
        MOPaymentServer.getInstance().verifyRegistration(getPhoneNumber(), code, password);
    }

    /** Logs in; with remember the password is kept in the credential storage, else it is forgotten. */
    public void login(String password, boolean remember) throws MyOrderAPIException {
        session = MOPaymentServer.getInstance().login(getPhoneNumber(), password);
        if (credentialStorage != null) {
            credentialStorage.put(PASSWORD_KEY, remember ? password : null);
        }
    }

    /** Logs in with the remembered password. */
    public void login() throws MyOrderAPIException {
        String password = credentialStorage == null ? null : credentialStorage.get(PASSWORD_KEY);
        if (password == null) {
            throw new MyOrderAPIException(null, "No password is remembered.");
        }
        login(password, true);
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    /** The session token the transactions send along; null when logged out. */
    public String getSessionToken() {
        return session;
    }

    public void updateBalance() throws MyOrderAPIException {
        balance = MOPaymentServer.getInstance().balance(session) / 100.0;
    }

    /** The wallet balance in euros as last fetched, or null. */
    public Number getBalance() {
        return balance;
    }

    public List<OrderHistory> loadPurchaseHistory() throws MyOrderAPIException {
        return MOPaymentServer.getInstance().history(session);
    }

    public void sendEmailVerification(String email) throws MyOrderAPIException {
        MOPaymentServer.getInstance().sendMail(session, email);
    }

    public void confirmEmailVerification(String code) throws MyOrderAPIException {
        MOPaymentServer.getInstance().confirmMail(session, code);
    }

    // ---- transactions ----

    /** A new transaction of the named provider, which becomes the current one; null for an unknown name. */
    public MOTransaction newTransactionForProvider(String name) {
        Class<? extends MOTransaction> type = name == null ? null : TRANSACTIONS.get(name.toLowerCase(Locale.ROOT));
        if (type == null) {
            return null;
        }
        try {
            currentTransaction = type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return currentTransaction;
    }

    public MOTransaction getCurrentTransaction() {
        return currentTransaction;
    }
}
