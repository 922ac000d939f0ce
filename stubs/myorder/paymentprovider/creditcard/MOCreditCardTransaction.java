/* Stand-in for the core SDK's credit card transaction (the real SDK can't be had here). */
package myorder.paymentprovider.creditcard;

import java.util.Calendar;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Pays with a typed or scanned card (checked: Luhn number, expiry month/year, CVC), or with the
 * account's stored card when no number is given.
 */
public class MOCreditCardTransaction extends MOTransaction {

    private String creditcardNumber;
    private String creditcardDate;
    private String creditcardCvc;
    private boolean saveAlias;
    private boolean storedCard;

    public MOCreditCardTransaction() {
        super("CreditCard");
    }

    public void setCreditcardNumber(String creditcardNumber) {
        this.creditcardNumber = creditcardNumber;
    }

    public void setCreditcardDate(String creditcardDate) {
        this.creditcardDate = creditcardDate;
    }

    public void setCreditcardCvc(String creditcardCvc) {
        this.creditcardCvc = creditcardCvc;
    }

    public void setSaveAlias(boolean saveAlias) {
        this.saveAlias = saveAlias;
    }

    /** The stored card of the logged-in account, or null. */
    public String loadSavedAliasOnSuccess() throws MyOrderAPIException {
        return server().alias(session());
    }

    @Override
    protected void start() throws MyOrderAPIException {
        storedCard = creditcardNumber == null || creditcardNumber.isEmpty();
        if (storedCard) {
            if (server().alias(session()) == null) {
                throw new MyOrderAPIException(null, "Enter your card number.");
            }
        } else if (!luhn(creditcardNumber)) {
            throw new MyOrderAPIException(null, "This card number is not valid.");
        } else if (!notExpired(creditcardDate)) {
            throw new MyOrderAPIException(null, "This card has expired or its date is not valid.");
        } else if (creditcardCvc == null || !creditcardCvc.matches("[0-9]{3,4}")) {
            throw new MyOrderAPIException(null, "The CVC is not valid.");
        }
        super.start();
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        if (saveAlias && !storedCard) {
            server().storeAlias(session(), "**** " + creditcardNumber.substring(creditcardNumber.length() - 4));
        }
        finish(true);
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean notExpired(String date) {
        if (date == null || !date.matches("[0-9]{1,2}/([0-9]{2}|[0-9]{4})")) {
            return false;
        }
        String[] parts = date.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]);
        year = year < 100 ? year + 2000 : year;
        Calendar now = Calendar.getInstance();
        return month >= 1 && month <= 12
                && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }
}
