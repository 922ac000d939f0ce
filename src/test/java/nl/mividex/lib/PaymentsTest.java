/*
 * Tests the top-up and order payment screens for iDEAL, PayPal, credit card and charge card. open
 * builds the FILL_WALLET arguments from the SDK's transaction class for a provider, optionally
 * with an order. Pages opened outside the app are caught as started VIEW intents and answered at
 * the server; comeBack then resumes the host so it picks up the answer. Balances are checked in
 * cents against the server after each flow.
 */
package nl.mividex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import io.card.payment.CreditCard;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.ideal.MOIdealTransaction;

import nl.mividex.lib.ui.providers.MOCardTransactionFragment;
import nl.mividex.lib.ui.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** iDEAL, PayPal, credit card and charge card. */
public class PaymentsTest extends HostTestBase {

    private void open(String provider, MOOrder order) {
        Bundle arg = new Bundle();
        arg.putString("PaymentProvider", provider);
        // The screen name is derived from the transaction class: iDEAL gives MOIdealTransaction,
        // so FragmentClass becomes MOIdealTransactionFragment. An order, when given, goes under
        // the key MOOrder.
        arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForProvider(provider).getClass().getSimpleName() + "Fragment");
        if (order != null) {
            arg.putSerializable(MOOrder.class.getSimpleName(), order);
        }
        go(MyOrderStateEnum.FILL_WALLET, arg);
    }

    private String openedPage() {
        // Takes the next started activity, so each call uses up one intent; if the screen opened
        // nothing, the call fails with a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void chooseBank(int position) {
        Spinner spinner = view(R.id.spinner);
        // Calls the selection listener directly, passing the position as both index and id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void idealTopUpAtTheBankRaisesBalanceAndRemembersBank() throws Exception {
        loggedInUser(0);
        open("iDEAL", null);
        assertScreen(MOIdealTransactionFragment.class);
        Spinner spinner = view(R.id.spinner);
        // Four entries, with the "Select your bank" placeholder at index 0 and the banks after it.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Select your bank",
                ((MOIdealTransaction.MOIdealTransactionIssuer) spinner.getAdapter().getItem(0)).getName());

        // The amount is checked before the bank: an empty amount, then a missing bank, each stop
        // the press with their own message.
        click(R.id.fill_wallet);
        assertEquals("Please enter an amount.", lastMessage());
        type(R.id.amount, "25,00");
        click(R.id.fill_wallet);
        assertEquals("Select your bank", lastMessage());

        chooseBank(2);
        click(R.id.fill_wallet);
        String page = openedPage();
        // The opened page carries the chosen issuer's id, and the server answers it as paid before
        // the host resumes.
        assertTrue(page, page.startsWith("http://localhost:8080/ideal/INGBNL2A/"));
        server.answerBankPage(page, "PAID", IBAN);
        comeBack();
        assertScreen(WalletFragment.class);
        // 25,00 euros typed: 2500 cents.
        assertEquals(2500, balance());

        open("iDEAL", null);
        // Reopening preselects the bank chosen last time, at index 2.
        assertEquals(2, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void idealOrderIsPaidWhenTheBankSaysSuccess() throws Exception {
        loggedInUser(0);
        open("iDEAL", order(30));
        // With an order given, the button reads Pay.
        assertEquals("Pay", text(R.id.fill_wallet));
        chooseBank(1);
        click(R.id.fill_wallet);
        server.answerBankPage(openedPage(), "PAID", IBAN);
        comeBack();
        assertScreen(WalletFragment.class);
        assertEquals("Success", MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderStatus().getStatusType());
        // The order is paid at the bank directly, so the wallet stays at 0 and the purchase
        // history gains a Success entry.
        assertEquals(0, balance());
    }

    @Test
    public void paypalOrderOpensPageAndFinishesWhenCompleted() throws Exception {
        loggedInUser(0);
        open("PayPal", order(20));
        server.answerBankPage(openedPage(), "PAID", IBAN);
        comeBack();
        assertScreen(WalletFragment.class);
        // order(20) is two tickets at 10.0 each; the history records the total as 20.00.
        assertEquals("20.00", String.format("%.2f", MyOrder.getInstance().loadPurchaseHistory().get(0).getPrice()));
    }

    @Test
    public void paypalCancelledShowsItsMessage() throws Exception {
        loggedInUser(0);
        // The wallet is shown first; after the cancellation the test expects to be back on it.
        go(MyOrderStateEnum.SHOW_WALLET, null);
        open("PayPal", order(20));
        // No IBAN is passed, since nothing was paid.
        server.answerBankPage(openedPage(), "CANCELATION", null);
        comeBack();
        assertEquals("The payment was cancelled.", lastMessage());
        assertScreen(WalletFragment.class);
        assertEquals("Error", MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderStatus().getStatusType());
    }

    @Test
    public void creditCardTypedThenStoredCardTopsUp() throws Exception {
        loggedInUser(0);
        open("CreditCard", null);
        assertEquals(View.GONE, view(R.id.stored_card_layout).getVisibility());
        type(R.id.amount, "10");
        type(R.id.cc_number, "4111111111111111");
        type(R.id.ex_month, "12");
        click(R.id.fill_wallet);
        // ex_year and cvc are still empty, so the required-fields message appears.
        assertEquals("Please fill in all required fields.", lastMessage());

        type(R.id.ex_year, "99");
        type(R.id.cc_cvc, "123");
        // Ticking store_credit_card makes the next open show the stored card already checked, so
        // only an amount is typed: 1000 + 500 = 1500 cents.
        view(R.id.store_credit_card).performClick();
        click(R.id.fill_wallet);
        assertScreen(WalletFragment.class);
        assertEquals(1000, balance());

        open("CreditCard", null);
        assertEquals(View.VISIBLE, view(R.id.stored_card_layout).getVisibility());
        assertTrue(((CheckBox) view(R.id.use_stored_card)).isChecked());
        type(R.id.amount, "5");
        click(R.id.fill_wallet);
        assertEquals(1500, balance());
    }

    @Test
    public void scannedCardFillsTheFieldsAndPays() throws Exception {
        loggedInUser(0);
        open("CreditCard", order(8));
        // Scanning starts the card-scan activity; its result is fed back to the screen by hand
        // below.
        click(R.id.scan_credit_card);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.card.payment.CardIOActivity", scan.getComponent().getClassName());

        Intent result = new Intent().putExtra("io.card.payment.scanResult",
                new CreditCard("4111111111111111", 7, 2099, "321", null, null));
        // Request code 100 is the one the screen answers to. Month 7 shows as 07, and year 2099 as
        // its last two digits, 99.
        screen().onActivityResult(100, Activity.RESULT_OK, result);
        assertEquals("4111111111111111", text(R.id.cc_number));
        assertEquals("07", text(R.id.ex_month));
        assertEquals("99", text(R.id.ex_year));
        assertEquals("321", text(R.id.cc_cvc));
        click(R.id.fill_wallet);
        assertScreen(WalletFragment.class);
        assertEquals("Success", MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderStatus().getStatusType());
    }

    @Test
    public void chargeCardCodeIsRedeemedOnceAllTwelveCharactersAreTyped() throws Exception {
        loggedInUser(0);
        String code = server.issueChargeCard(2000);
        open("Card", null);
        assertScreen(MOCardTransactionFragment.class);
        // Pay is enabled only while the three fields hold 4, 4 and the remaining characters;
        // cutting the first field to three disables it again.
        type(R.id.charge_code1, code.substring(0, 4));
        type(R.id.charge_code2, code.substring(4, 8));
        assertFalse(((Button) view(R.id.fill_wallet)).isEnabled());
        type(R.id.charge_code3, code.substring(8));
        assertTrue(((Button) view(R.id.fill_wallet)).isEnabled());
        type(R.id.charge_code1, code.substring(0, 3));
        assertFalse(((Button) view(R.id.fill_wallet)).isEnabled());
        type(R.id.charge_code1, code.substring(0, 4));
        click(R.id.fill_wallet);
        assertScreen(WalletFragment.class);
        assertEquals(2000, balance());

        // Redeeming the same code a second time fails with a message and leaves the balance at
        // 2000.
        open("Card", null);
        type(R.id.charge_code1, code.substring(0, 4));
        type(R.id.charge_code2, code.substring(4, 8));
        type(R.id.charge_code3, code.substring(8));
        click(R.id.fill_wallet);
        assertEquals("This charge card code is unknown or already used.", lastMessage());
        assertEquals(2000, balance());
    }

    @Test
    public void chargeCardRedeemedWhileTheDeviceTurnsLeavesTheNewScreen() throws Exception {
        loggedInUser(0);
        String code = server.issueChargeCard(700);
        open("Card", null);
        type(R.id.charge_code1, code.substring(0, 4));
        type(R.id.charge_code2, code.substring(4, 8));
        type(R.id.charge_code3, code.substring(8));
        // performClick without settle leaves the redeem task queued, so it runs only after rotate
        // recreates the host. The money arrives, but the new host stays on the card screen.
        view(R.id.fill_wallet).performClick();
        rotate();
        assertScreen(MOCardTransactionFragment.class);
        assertEquals(700, balance());
    }
}
