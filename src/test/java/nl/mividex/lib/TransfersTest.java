/*
 * Tests moving money out of the wallet, either to another user or to the bank. Also covers how the
 * host handles an expired session, a contact picker and a host-side order check. Every transfer is
 * confirmed with the SMS code sent to the logged-in user's phone. Results are checked on the
 * server, including the friend's balance through a separate server login. Contacts answers every
 * contact query with one number, so the picked value can be read back.
 */
package nl.mividex.lib;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import myorder.MyOrder;
import myorder.listeners.StartPaymentTransactionListener;
import myorder.listeners.VerifyPaymentOrderListener;
import myorder.order.MOOrder;

import nl.mividex.lib.ui.MyOrderLoginFragment;
import nl.mividex.lib.ui.providers.MOPayYourFriendTransactionFragment;
import nl.mividex.lib.ui.providers.MOWithdrawTransactionFragment;
import nl.mividex.lib.ui.providers.confirm.PayYourFriendConfirmationFragment;
import nl.mividex.lib.ui.providers.confirm.WithdrawConfirmationFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pay your friend, withdraw, session expiry and order verification. */
public class TransfersTest extends HostTestBase {

    /** The phone's contacts, holding one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns the same single row, whatever the URI or selection, with only
            // the phone number column.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"06 123-456 78"});
            return cursor;
        }

        /**
         * The remaining operations do nothing; the tests only read from this provider.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void openFromWallet(int row) {
        // The wallet is shown first and its row clicked, so these screens are reached as a user
        // would.
        go(MyOrderStateEnum.SHOW_WALLET, null);
        click(row);
    }

    /** A registered friend, and a user with € 20 on the pay-your-friend screen. */
    private String friendToPay() throws Exception {
        // The friend is registered straight at the server before loggedInUser, which sets phone
        // and logs the SDK in as the paying user.
        String friend = newPhone();
        server.register(friend);
        server.verifyRegistration(friend, server.lastSms(friend), "pw");
        loggedInUser(2000);
        openFromWallet(R.id.payYourFriendLayout);
        return friend;
    }

    @Test
    public void payYourFriendMovesMoneyAfterSmsCode() throws Exception {
        String friend = friendToPay();
        assertScreen(MOPayYourFriendTransactionFragment.class);

        type(R.id.phoneNumberView, friend);
        // 0,50 falls under the €1,00 minimum, and the next press is stopped by the missing
        // description.
        type(R.id.amountView, "0,50");
        click(R.id.btnNextPayFriend);
        assertEquals("Amount must be at least €1,00.", lastMessage());
        type(R.id.amountView, "5");
        click(R.id.btnNextPayFriend);
        assertEquals("Please enter a description.", lastMessage());
        type(R.id.detailsView, "lunch & co");
        click(R.id.btnNextPayFriend);

        assertScreen(PayYourFriendConfirmationFragment.class);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        // Five euros move: the payer keeps 2000 − 500 = 1500 cents and the friend gets 500.
        assertEquals(1500, balance());
        assertEquals(500, server.balance(server.login(friend, "pw")));
        // The history entry joins the friend's number and the typed description.
        assertEquals("To " + friend + ": lunch & co", MyOrder.getInstance().loadPurchaseHistory().get(0).getDescription());
    }

    @Test
    public void friendPaidWhileTheDeviceTurnsLeavesTheNewScreen() throws Exception {
        String friend = friendToPay();
        type(R.id.phoneNumberView, friend);
        type(R.id.amountView, "5");
        type(R.id.detailsView, "lunch");
        click(R.id.btnNextPayFriend);
        type(R.id.confirmation_code, server.lastSms(phone));
        // Confirming without settle leaves the transfer queued; it completes after the rotation,
        // but the new host stays on the confirmation screen.
        view(R.id.confirm).performClick();
        rotate();
        assertScreen(PayYourFriendConfirmationFragment.class);
        assertEquals(1500, balance());
    }

    @Test
    public void friendsNumberIsPickedFromContacts() throws Exception {
        // Registers Contacts under the contacts authority, so the picked data URI resolves to its
        // one row.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        loggedInUser(0);
        // An empty bundle opens pay-your-friend directly, without going through the wallet.
        go(MyOrderStateEnum.P2F_START, new Bundle());
        click(R.id.selectContactButton);
        Intent pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pick.getType());

        // 1007 is the request code the screen answers to; a cancelled pick with no data shows the
        // read error.
        screen().onActivityResult(1007, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
        assertEquals("06 123-456 78", text(R.id.phoneNumberView));
        screen().onActivityResult(1007, Activity.RESULT_CANCELED, null);
        assertEquals("The contact could not be read.", lastMessage());
    }

    @Test
    public void withdrawLowersBalanceAfterSmsCode() throws Exception {
        loggedInUser(3000);
        openFromWallet(R.id.withdrawLayout);
        assertScreen(MOWithdrawTransactionFragment.class);
        // OK with no amount stops on a message; 10 euros then takes the balance from 3000 to 2000
        // cents after the code.
        click(R.id.okButton);
        assertEquals("Please enter an amount.", lastMessage());
        type(R.id.amountView, "10");
        click(R.id.okButton);

        assertScreen(WithdrawConfirmationFragment.class);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        assertEquals(2000, balance());
    }

    @Test
    public void expiredSessionSendsToLoginAndBackToTheScreen() throws Exception {
        loggedInUser(3000);
        openFromWallet(R.id.withdrawLayout);
        // Expiring after the screen is open makes the OK press meet a dead session. The host shows
        // login with showHome false and, after login, returns to the withdraw screen, where the
        // amount is typed again.
        server.expireSessions();
        type(R.id.amountView, "10");
        click(R.id.okButton);

        assertScreen(MyOrderLoginFragment.class);
        assertFalse(screen().getArguments().getBoolean("showHome"));
        type(R.id.pass_field, "secret");
        click(R.id.login_btn_login);
        assertScreen(MOWithdrawTransactionFragment.class);
        type(R.id.amountView, "10");
        click(R.id.okButton);
        assertScreen(WithdrawConfirmationFragment.class);
    }

    @Test
    public void verifiedOrderIsPaidUnderTheHostsSequence() throws Exception {
        final List<StartPaymentTransactionListener> asked = new ArrayList<StartPaymentTransactionListener>();
        // The listener only records the callback, so the payment waits until the test calls it;
        // startHost clears the listener so it does not carry into other tests.
        MyOrder.getInstance().setVerifyPaymentOrderListener(new VerifyPaymentOrderListener() {
            @Override
            public void verifyOrder(StartPaymentTransactionListener listener) {
                asked.add(listener);
            }
        });
        loggedInUser(0);
        String code = server.issueChargeCard(5000);
        Bundle arg = new Bundle();
        arg.putString("PaymentProvider", "Card");
        arg.putString("FragmentClass", "MOCardTransactionFragment");
        arg.putSerializable(MOOrder.class.getSimpleName(), order(40));
        go(MyOrderStateEnum.FILL_WALLET, arg);
        type(R.id.charge_code1, code.substring(0, 4));
        type(R.id.charge_code2, code.substring(4, 8));
        type(R.id.charge_code3, code.substring(8));
        click(R.id.fill_wallet);

        // One check was requested and the history is still empty.
        assertEquals(1, asked.size());
        assertTrue(MyOrder.getInstance().loadPurchaseHistory().isEmpty());
        // The sequence passed here becomes the order id; 5000 cents redeemed minus the 40-euro
        // order leaves 1000.
        asked.get(0).startTransaction("SEQ-42");
        settle();
        assertScreen(WalletFragment.class);
        assertEquals("SEQ-42", MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderId());
        assertEquals(1000, balance());
    }
}
