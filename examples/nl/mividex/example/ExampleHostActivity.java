/*
 * Sets up a minimal host for the SDK. It builds a frame to hold the SDK's screens, then registers
 * credential storage, payment providers, payment options and the iDEAL return URL on the MyOrder
 * singleton. Every state change is routed to MOFragmentStateHandler. Screens report errors,
 * notifications and warnings back through the MONotificationHandler methods, and all three append
 * to the one messages list that tests read. The SDK is configured in onCreate before the first
 * state change, because the login screen is requested at the end of that method.
 */
package nl.mividex.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myorder.MyOrder;
import myorder.paymentprovider.PaymentProvider;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MyOrderStorage;
import nl.mividex.lib.ui.handler.MOFragmentStateHandler;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * An example host app: it configures the SDK, shows the container the screens go into, hands
 * every state to MOFragmentStateHandler and opens on the login screen.
 */
public class ExampleHostActivity extends FragmentActivity implements OnFragmentStateChangeListener,
        MONotificationHandler {

    /** Every message the screens gave the user, oldest first. */
    public final List<String> messages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The frame takes the content_frame id because that is the container the state handler
        // fills; HelpersTest resets the handler to this id after pointing it elsewhere.
        container.setId(R.id.content_frame);
        setContentView(container);

        MyOrder myOrder = MyOrder.getInstance();
        myOrder.setCredentialStorage(new MyOrderStorage(this));
        // name, display name, priority, wallet top-up, order payment, open to logged-out users
        myOrder.setPaymentProviders(Arrays.asList(
                new PaymentProvider("iDEAL", "iDEAL", 1, true, true, true),
                new PaymentProvider("PayPal", "PayPal", 2, false, true, true),
                new PaymentProvider("CreditCard", "Credit card", 3, true, true, false),
                new PaymentProvider("Card", "Charge card", 4, true, true, false),
                new PaymentProvider("MiniTix", "MiniTix", 5, true, true, false),
                new PaymentProvider("OTA", "Bank transfer (OTA)", 6, true, false, false)));
        myOrder.setPaymentOptions(Arrays.asList(
                new PaymentProvider("AUTO", "Automatic recharge", 1, true, false, false),
                new PaymentProvider("Withdraw", "Withdraw", 2, true, false, false),
                new PaymentProvider("PayYourFriend", "Pay your friend", 3, true, false, false),
                new PaymentProvider("MyCashless", "My cashless", 4, true, false, false)));
        myOrder.setIdealReturnUrl("mividex-example://ideal-return");

        // Only on a fresh start: after a rotation the fragment manager restores the current screen
        // itself, and requesting login here again would push a new login screen over the restored
        // one.
        if (savedInstanceState == null) {
            onStateChange(MyOrderStateEnum.DO_LOGIN, false, new Bundle());
        }
    }

    @Override
    public void onStateChange(MyOrderStateEnum newState, boolean addToBackStack, Bundle arg) {
        // The single dispatch point for every screen: the handler picks the fragment for the state
        // and puts it into the container, adding to the back stack only when asked.
        MOFragmentStateHandler.getInstance().onFragmentStateChanged(this, newState, addToBackStack, arg);
    }

    @Override
    public void onError(String message) {
        // Errors, notifications and warnings are not told apart; all three land in messages in
        // arrival order, so a check on the last entry sees whichever came last.
        messages.add(message);
    }

    @Override
    public void onNotification(String message) {
        messages.add(message);
    }

    @Override
    public void onWarrning(String message) {
        messages.add(message);
    }
}
