/* Stand-in for the core SDK's pay-your-friend transaction (the real SDK can't be had here). */
package myorder.paymentprovider.minitix;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Moves money from the wallet to another account, once the code sent by SMS is confirmed.
 */
public class MOPayYourFriendTransaction extends MOTransaction {

    private String toMobileNumber;
    private int amount;
    private String description;

    public MOPayYourFriendTransaction() {
        super("PayYourFriend");
    }

    public void setToMobileNumber(String toMobileNumber) {
        this.toMobileNumber = toMobileNumber;
    }

    /** In cents. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** URL-encoded, as the screen sends it. */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void fillWallet() throws MyOrderAPIException {
        price = amount / 100.0;
        server().requireAccount(session(), toMobileNumber);
        server().requireFunds(session(), cents());
        start();
        server().sendSms(session());
    }

    @Override
    protected String describe() {
        try {
            return "To " + toMobileNumber + ": " + URLDecoder.decode(String.valueOf(description), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "To " + toMobileNumber;
        }
    }

    public void confirmPayYourFriend() throws MyOrderAPIException {
        if (!server().checkSms(session(), confirmationCode)) {
            throw codeIncorrect();
        }
        server().transfer(session(), toMobileNumber, cents());
        server().settle(orderId, true);
        status = MOTransactionStatus.Finished;
    }
}
