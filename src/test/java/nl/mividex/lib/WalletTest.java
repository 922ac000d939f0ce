/*
 * Tests of the wallet screen, run through HostTestBase. Each test sets up a logged-in user or
 * none, and optionally an order. It then opens the SHOW_WALLET state through showWallet and reads
 * the screen's views. Without an order the screen loads the wallet. With an order it lists that
 * order's providers under "Pay with", and its MiniTix card pays from the balance. loggedInUser and
 * balance() count in cents, as 700 showing "€ 7.00" proves, while order amounts are in euros.
 */
package nl.mividex.lib;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import myorder.MyOrder;
import myorder.order.MOOrder;

import nl.mividex.lib.ui.providers.MOCreditCardTransactionFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The wallet, and its MiniTix card paying an order in place. */
public class WalletTest extends HostTestBase {

    /**
     * Reads each row's name view, in layout order. A child without a name view is skipped, so list
     * positions can differ from child indexes in payment_providers.
     */
    private List<String> providerRows() {
        LinearLayout rows = view(R.id.payment_providers);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * A null order leaves the bundle empty, which gives wallet mode. An order is stored under
     * MOOrder's simple class name, which gives order mode. Either way, the wallet fragment must be
     * the screen that results.
     */
    private void showWallet(MOOrder order) {
        Bundle arg = new Bundle();
        if (order != null) {
            arg.putSerializable(MOOrder.class.getSimpleName(), order);
        }
        go(MyOrderStateEnum.SHOW_WALLET, arg);
        assertScreen(WalletFragment.class);
    }

    @Test
    public void loggedInWalletShowsBalanceProvidersByPriorityAndOptions() throws Exception {
        loggedInUser(700);
        showWallet(null);
        assertEquals("€ 7.00", text(R.id.total_amount));
        assertEquals("[iDEAL, Credit card, Charge card, Bank transfer (OTA)]", providerRows().toString());
        assertEquals(View.VISIBLE, view(R.id.minitix_layout).getVisibility());
        for (int id : new int[]{R.id.automaticChargeProvider, R.id.withdrawLayout, R.id.payYourFriendLayout, R.id.myCashless}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals("Load your wallet", text(R.id.txt_payment_load_or_pay));
    }

    @Test
    public void loggedOutWalletShowsOnlyOpenProviders() {
        // With no loggedInUser call there is no session, so the total stays empty and only the one
        // provider open to everyone is listed.
        showWallet(null);
        assertEquals("[iDEAL]", providerRows().toString());
        assertEquals(View.GONE, view(R.id.withdrawLayout).getVisibility());
        assertEquals("", text(R.id.total_amount));
    }

    @Test
    public void walletOpensBeforeTheOptionsAreConfigured() throws Exception {
        // A null options list must not stop the screen from opening. The provider rows match the
        // logged-in case, but the withdraw option stays hidden.
        MyOrder.getInstance().setPaymentOptions(null);
        loggedInUser(0);
        showWallet(null);
        assertEquals("[iDEAL, Credit card, Charge card, Bank transfer (OTA)]", providerRows().toString());
        assertEquals(View.GONE, view(R.id.withdrawLayout).getVisibility());
    }

    @Test
    public void orderModeListsOrderProvidersAndRowOpensItsScreen() throws Exception {
        loggedInUser(0);
        showWallet(order(15));
        assertEquals("Pay with", text(R.id.txt_paywith));
        assertEquals("[iDEAL, PayPal, Credit card, Charge card]", providerRows().toString());
        assertEquals(View.GONE, view(R.id.morePaymentLayout).getVisibility());

        ((LinearLayout) view(R.id.payment_providers)).getChildAt(4).performClick();
        settle();
        assertScreen(MOCreditCardTransactionFragment.class);
        assertEquals("15.00", text(R.id.amount));
    }

    @Test
    public void miniTixCardPaysOrderFromBalance() throws Exception {
        // 3000 cents minus the 12.50 order (1250 cents) leaves 1750, shown as "€ 17.50". The
        // screen stays on the wallet rather than opening a provider screen.
        loggedInUser(3000);
        showWallet(order(12.5));
        click(R.id.minitix_layout);
        assertScreen(WalletFragment.class);
        assertEquals(1750, balance());
        assertEquals("€ 17.50", text(R.id.total_amount));
    }

    @Test
    public void miniTixWithTooLittleBalanceShowsError() throws Exception {
        // 1000 is below 1250 cents, so the payment server's requireFunds refuses with its message,
        // and the balance is left at 1000.
        loggedInUser(1000);
        showWallet(order(12.5));
        click(R.id.minitix_layout);
        assertEquals("Your wallet balance is too low.", lastMessage());
        assertEquals(1000, balance());
    }
}
