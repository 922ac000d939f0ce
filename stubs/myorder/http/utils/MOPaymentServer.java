/*
 * Stand-in for the payment server of the myorder SDK: a plain in-memory server, no network. The
 * SDK replacement calls it directly. What a person does outside the app (reading an SMS or an
 * e-mail, buying a charge card, answering a bank page) is done through its public "person" calls.
 */
package myorder.http.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import myorder.exception.MyOrderAPIException;
import myorder.model.OrderHistory;
import myorder.model.OrderObjectFields;
import myorder.order.MOOrder;

public final class MOPaymentServer {

    private static final MOPaymentServer INSTANCE = new MOPaymentServer();

    /** The banks iDEAL offers: id and name. */
    private static final String[][] BANKS = {{"ABNANL2A", "ABN AMRO"}, {"INGBNL2A", "ING"}, {"RABONL2U", "Rabobank"}};

    private static final String CODE_INCORRECT = "The verification code is incorrect.";

    private static final class Account {
        String password;
        long balance;
        String email;
        String pendingEmail;
        String bankAccount;
        String alias;
        boolean mandateSigned;
        long autoChargeAmount = 1000;
        boolean monthly;
        boolean autoCharge;
        final List<OrderHistory> history = new ArrayList<OrderHistory>();
    }

    private static final class BankPage {
        String outcome = "OPEN";
        String iban;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> mailCodes = new HashMap<String, String>();
    private final Map<String, Long> chargeCards = new HashMap<String, Long>();
    private final Map<String, BankPage> bankPages = new HashMap<String, BankPage>();
    private final Map<String, String[]> mandates = new HashMap<String, String[]>();
    private final Map<String, OrderHistory> orders = new HashMap<String, OrderHistory>();
    private int orderCounter;

    public static MOPaymentServer getInstance() {
        return INSTANCE;
    }

    // ---- what a person does outside the app ----

    /** The last code sent by SMS to this phone number, or null. */
    public synchronized String lastSms(String phone) {
        return smsCodes.get(phone);
    }

    /** The last code mailed to this address, or null. */
    public synchronized String lastMail(String email) {
        return mailCodes.get(email);
    }

    /** A shop sells a charge card worth the given cents; its 12-character code is returned. */
    public synchronized String issueChargeCard(long cents) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        chargeCards.put(code.toString(), cents);
        return code.toString();
    }

    /** The person answers a bank page: PAID from the given IBAN, or CANCELATION, FAILURE, EXPIRATION. */
    public synchronized void answerBankPage(String pageUrl, String outcome, String iban) {
        BankPage page = bankPages.get(pageUrl);
        if (page == null || !"OPEN".equals(page.outcome)) {
            throw new IllegalStateException("No open bank page at " + pageUrl);
        }
        page.outcome = outcome;
        page.iban = iban;
    }

    /** Every session ends, as when they time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- accounts ----

    public synchronized boolean userExists(String phone) {
        return accounts.containsKey(phone);
    }

    /** Starts a registration, or a password reset of an existing account: a code goes by SMS. */
    public synchronized void register(String phone) throws MyOrderAPIException {
        if (phone == null || !phone.matches("\\+?[0-9]{8,15}")) {
            throw new MyOrderAPIException(null, "Enter a valid phone number.");
        }
        smsCodes.put(phone, newCode());
    }

    public synchronized void verifyRegistration(String phone, String code, String password) throws MyOrderAPIException {
        if (!useCode(smsCodes, phone, code)) {
            throw new MyOrderAPIException(null, CODE_INCORRECT);
        }
        Account account = accounts.get(phone);
        if (account == null) {
            account = new Account();
            accounts.put(phone, account);
        }
        account.password = password;
    }

    /** Returns a new session token. */
    public synchronized String login(String phone, String password) throws MyOrderAPIException {
        Account account = accounts.get(phone);
        if (account == null || !account.password.equals(password)) {
            throw new MyOrderAPIException(null, "Phone number or password is incorrect.");
        }
        String token = Long.toHexString(random.nextLong());
        sessions.put(token, phone);
        return token;
    }

    private Account account(String token) throws MyOrderAPIException {
        String phone = token == null ? null : sessions.get(token);
        if (phone == null) {
            throw new MyOrderAPIException(MyOrderAPIException.SESSION_ERROR, "Your session has ended. Please log in again.");
        }
        return accounts.get(phone);
    }

    public synchronized long balance(String token) throws MyOrderAPIException {
        return account(token).balance;
    }

    /** The account's payments, newest first. */
    public synchronized List<OrderHistory> history(String token) throws MyOrderAPIException {
        List<OrderHistory> list = new ArrayList<OrderHistory>(account(token).history);
        Collections.reverse(list);
        return list;
    }

    // ---- codes by SMS and e-mail ----

    public synchronized void sendSms(String token) throws MyOrderAPIException {
        account(token);
        smsCodes.put(sessions.get(token), newCode());
    }

    public synchronized boolean checkSms(String token, String code) throws MyOrderAPIException {
        account(token);
        return useCode(smsCodes, sessions.get(token), code);
    }

    public synchronized void sendMail(String token, String email) throws MyOrderAPIException {
        account(token).pendingEmail = email;
        mailCodes.put(email, newCode());
    }

    public synchronized void confirmMail(String token, String code) throws MyOrderAPIException {
        Account account = account(token);
        if (account.pendingEmail == null || !useCode(mailCodes, account.pendingEmail, code)) {
            throw new MyOrderAPIException(null, CODE_INCORRECT);
        }
        account.email = account.pendingEmail;
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private static boolean useCode(Map<String, String> codes, String key, String code) {
        if (code != null && code.equals(codes.get(key))) {
            codes.remove(key);
            return true;
        }
        return false;
    }

    // ---- money ----

    /** Records a payment as pending; a logged-out user's order payment belongs to no account. */
    public synchronized String record(String token, MOOrder order, String method, long cents, String description) {
        String id = order != null && order.getExternalOrderId() != null ? order.getExternalOrderId() : "MO" + (++orderCounter);
        OrderHistory entry = new OrderHistory(id, order != null ? order.getMerchantName() : "Wallet",
                order != null ? order.getDescription() : description, cents / 100.0);
        if (order != null) {
            entry.getOrderHistoryProducts().addAll(order.getItems());
        }
        entry.getOrderObjectFields().add(new OrderObjectFields("Payment method", method));
        orders.put(id, entry);
        String phone = token == null ? null : sessions.get(token);
        if (phone != null) {
            accounts.get(phone).history.add(entry);
        }
        return id;
    }

    public synchronized void settle(String orderId, boolean paid) {
        orders.get(orderId).setOrderStatus(paid ? OrderHistory.OrderStatus.PAID : OrderHistory.OrderStatus.FAILED);
    }

    public synchronized void credit(String token, long cents) throws MyOrderAPIException {
        account(token).balance += cents;
    }

    public synchronized void requireFunds(String token, long cents) throws MyOrderAPIException {
        if (account(token).balance < cents) {
            throw new MyOrderAPIException(null, "Your wallet balance is too low.");
        }
    }

    public synchronized void debit(String token, long cents) throws MyOrderAPIException {
        requireFunds(token, cents);
        account(token).balance -= cents;
    }

    public synchronized void requireAccount(String token, String phone) throws MyOrderAPIException {
        if (!accounts.containsKey(phone) || phone.equals(sessions.get(token))) {
            throw new MyOrderAPIException(null, "There is no other account with phone number " + phone + ".");
        }
    }

    public synchronized void transfer(String token, String toPhone, long cents) throws MyOrderAPIException {
        requireAccount(token, toPhone);
        debit(token, cents);
        accounts.get(toPhone).balance += cents;
    }

    // ---- bank pages (iDEAL, PayPal) ----

    /** Each bank: id, name and the address of its image. */
    public List<String[]> issuers() {
        List<String[]> list = new ArrayList<String[]>();
        for (String[] bank : BANKS) {
            list.add(new String[]{bank[0], bank[1], MOApiConnection.getServerUrl() + "/issuers/" + bank[0] + ".png"});
        }
        return list;
    }

    public synchronized String openBankPage(String path, String orderId) {
        String url = MOApiConnection.getServerUrl() + "/" + path + "/" + orderId;
        bankPages.put(url, new BankPage());
        return url;
    }

    public synchronized String bankOutcome(String pageUrl) {
        return bankPages.get(pageUrl).outcome;
    }

    /** A deposit from the bank links the paying account when the wallet has none yet. */
    public synchronized void linkBankAccount(String token, String pageUrl) throws MyOrderAPIException {
        Account account = account(token);
        if (account.bankAccount == null) {
            account.bankAccount = bankPages.get(pageUrl).iban;
        }
    }

    // ---- cards ----

    public synchronized long chargeCardValue(String code) throws MyOrderAPIException {
        Long value = chargeCards.get(code);
        if (value == null) {
            throw new MyOrderAPIException(null, "This charge card code is unknown or already used.");
        }
        return value;
    }

    public synchronized long redeemChargeCard(String code) throws MyOrderAPIException {
        long value = chargeCardValue(code);
        chargeCards.remove(code);
        return value;
    }

    public synchronized String alias(String token) throws MyOrderAPIException {
        return account(token).alias;
    }

    public synchronized void storeAlias(String token, String alias) throws MyOrderAPIException {
        account(token).alias = alias;
    }

    // ---- wallet account, mandates, automatic recharge ----

    public synchronized void requireBankAccount(String token) throws MyOrderAPIException {
        if (account(token).bankAccount == null) {
            throw new MyOrderAPIException("BANKACCOUNT_ERROR", "Your account has no bank account yet.");
        }
    }

    public synchronized void checkAllowance(String token) throws MyOrderAPIException {
        requireBankAccount(token);
        if (account(token).email == null) {
            throw new MyOrderAPIException("EMAIL_ERROR", "Please verify your e-mail address first.");
        }
    }

    public synchronized JSONObject accountJson(String token) throws MyOrderAPIException {
        requireBankAccount(token);
        Account account = account(token);
        try {
            return new JSONObject().put("BankAccountNumber", account.bankAccount).put("Iban", account.bankAccount)
                    .put("EmailAddress", String.valueOf(account.email))
                    .put("AutoChargeAmount", String.valueOf(account.autoChargeAmount))
                    .put("AutoChargePeriod", account.monthly ? "mnd" : "wk")
                    .put("AutoCharge", String.valueOf(account.autoCharge));
        } catch (JSONException e) {
            throw new MyOrderAPIException(null, e.getMessage());
        }
    }

    /** Offers a direct-debit mandate on the account's own bank account. */
    public synchronized Map<String, Object> openMandate(String token, String fullBankAccount) throws MyOrderAPIException {
        requireBankAccount(token);
        String bankAccount = account(token).bankAccount;
        if (!bankAccount.equalsIgnoreCase(fullBankAccount)) {
            throw new MyOrderAPIException(null, "This bank account does not match your linked account.");
        }
        String requestId = Long.toHexString(random.nextLong());
        String code = newCode();
        mandates.put(requestId, new String[]{sessions.get(token), code});
        Map<String, Object> mandate = new HashMap<String, Object>();
        mandate.put("RequestId", requestId);
        mandate.put("ConfirmationCode", code);
        mandate.put("MandateText", "<p>I authorise mividex to collect the amounts I charge to my wallet from bank account "
                + bankAccount + ".</p>");
        return mandate;
    }

    /** The user accepted the mandate; a code to sign it goes by SMS. */
    public synchronized void acceptMandate(String token, String requestId, String code) throws MyOrderAPIException {
        account(token);
        String[] mandate = mandates.get(requestId);
        if (mandate == null || !mandate[0].equals(sessions.get(token)) || !mandate[1].equals(code)) {
            throw new MyOrderAPIException(null, "This mandate is unknown.");
        }
        mandates.remove(requestId);
        sendSms(token);
    }

    public synchronized void signMandate(String token) throws MyOrderAPIException {
        account(token).mandateSigned = true;
    }

    public synchronized boolean mandateSigned(String token) throws MyOrderAPIException {
        return account(token).mandateSigned;
    }

    public synchronized void saveAutoRecharge(String token, long cents, boolean monthly, boolean active) throws MyOrderAPIException {
        Account account = account(token);
        account.autoChargeAmount = cents;
        account.monthly = monthly;
        account.autoCharge = active;
    }
}
