/*
 * Checks the static helpers that hosts and screens share: amount parsing and rounding, e-mail and
 * order-status checks, query-string building, SHA-1 and price formatting. It also exercises
 * MOFragmentStateHandler's settings for a named fragment class, the container id and animations.
 * Further tests cover font lookup from the host application, the self-closing CustomDialog, the
 * toast fallback for messages, and analytics delivery to a host that implements
 * PaymentAnalyticsListener. Tests that change the handler singleton restore it in finally, because
 * the handler outlives each test.
 */
package nl.mividex.lib;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import myorder.model.OrderHistory;

import nl.mividex.example.ExampleHostActivity;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.CustomDialog;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.ui.MyOrderLoginFragment;
import nl.mividex.lib.ui.handler.MOFragmentStateHandler;
import nl.mividex.lib.ui.providers.MOCardTransactionFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public helpers a host calls, and the rules the screens rest on. */
public class HelpersTest extends HostTestBase {

    /** A host that also listens for analytics events. */
    public static class AnalyticsHost extends ExampleHostActivity implements PaymentAnalyticsListener {
        /**
         * Events are recorded as action/text/content strings and screen names as the bare
         * category, so the whole sequence can be compared as one list.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public void logEvent(String action, String eventText, String content) {
            events.add(action + "/" + eventText + "/" + content);
        }

        @Override
        public void logScreenName(String category) {
            events.add(category);
        }
    }

    @Test
    public void amountsParseToCentsWithCommaOrDot() {
        // Amounts are parsed as euros into cents: 12,5 and 12.50 both give 1250, a trailing comma
        // gives 1200, and text that is not a number gives 0 instead of throwing.
        assertEquals(1250, MyOrderUtils.getAmount("12,5"));
        assertEquals(1250, MyOrderUtils.getAmount("12.50"));
        assertEquals(1200, MyOrderUtils.getAmount("12,"));
        assertEquals(1200, MyOrderUtils.getAmount("12"));
        assertEquals(0, MyOrderUtils.getAmount("abc"));
        assertEquals(1.25, MyOrderUtils.getLocaleAmount("1.25"), 0);
        // Worked cases: 12.345 to 2 places gives 12.35, and -1.04 to 1 place gives -1.0.
        assertEquals(12.35, MyOrderUtils.round(12.345, 2), 0);
        assertEquals(-1.0, MyOrderUtils.round(-1.04, 1), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void roundRefusesNegativePlaces() {
        MyOrderUtils.round(1, -1);
    }

    @Test
    public void emailsAndSuccessCodes() {
        assertTrue(MyOrderUtils.isValidEmail("me.you-1@mail.example.com"));
        assertFalse(MyOrderUtils.isValidEmail("me@example"));
        assertFalse(MyOrderUtils.isValidEmail("me example@x.com"));
        // Only the status code decides success: 231 counts, 4 does not, and a null code is treated
        // as failure instead of throwing.
        assertTrue(MyOrderUtils.isOrderSuccess(new OrderHistory.OrderStatus("231", "Success", "")));
        assertFalse(MyOrderUtils.isOrderSuccess(new OrderHistory.OrderStatus("4", "Error", "")));
        assertFalse(MyOrderUtils.isOrderSuccess(new OrderHistory.OrderStatus(null, "Error", "")));
    }

    @Test
    public void requestParametersShaAndFormatting() throws Exception {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "x y&z"),
                new BasicNameValuePair("skip", null), new BasicNameValuePair("b", "2"));
        // Values are form-encoded, with a space becoming + and & becoming %26, and a pair with a
        // null value is dropped. If every pair is dropped, the URL still ends in ?, while an empty
        // list adds nothing.
        assertEquals("http://h/p?a=x+y%26z&b=2", MyOrderUtils.getRequstPara("http://h/p", params));
        assertEquals("http://h/p?", MyOrderUtils.getRequstPara("http://h/p",
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("skip", null))));
        assertEquals("http://h/p", MyOrderUtils.getRequstPara("http://h/p", new ArrayList<NameValuePair>()));
        // This is the standard SHA-1 test vector for abc, which shows the output is 40 lowercase
        // hex characters.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MyOrderUtils.getSha1String("abc"));
        assertEquals("3.50", MyOrderUtils.getFormattedValue(activity, 3.5));
        // A negative value formats to an empty string. PriceUtils works in cents and puts the
        // minus sign before the euro sign, and getString(0, false) returns null.
        assertEquals("", MyOrderUtils.getFormattedValue(activity, -1));
        assertEquals("€0,05", PriceUtils.getString(5));
        assertEquals("-€12,34", PriceUtils.getString(-1234));
        assertEquals(null, PriceUtils.getString(0, false));
    }

    @Test
    public void stateHandlerTakesTheNamedFragmentClassAndIgnoresUnknownOnes() {
        Bundle arg = new Bundle();
        // An unknown class name is ignored and the login screen stays. A known simple name makes
        // the handler show that class for the state, with the given bundle as its arguments.
        // FILL_WALLET with no class name is then expected to leave the card screen showing.
        arg.putString(MOFragmentStateHandler.FRAGMENT_CLASS_ARGS, "NoSuchFragment");
        go(MyOrderStateEnum.WITHDRAW, arg);
        assertScreen(MyOrderLoginFragment.class);

        arg.putString(MOFragmentStateHandler.FRAGMENT_CLASS_ARGS, "MOCardTransactionFragment");
        go(MyOrderStateEnum.WITHDRAW, arg);
        assertScreen(MOCardTransactionFragment.class);
        assertEquals(arg, screen().getArguments());

        go(MyOrderStateEnum.FILL_WALLET, new Bundle());
        assertScreen(MOCardTransactionFragment.class);
    }

    @Test
    public void stateHandlerFillsTheContainerItIsGiven() {
        // A second container inside content_frame becomes the target; the main screen staying on
        // login shows the wallet went only into the custom container.
        android.widget.FrameLayout other = new android.widget.FrameLayout(activity);
        other.setId(android.R.id.custom);
        ((android.view.ViewGroup) view(R.id.content_frame)).addView(other);
        MOFragmentStateHandler.getInstance().setResourceId(android.R.id.custom);
        try {
            go(MyOrderStateEnum.SHOW_WALLET, null);
        } finally {
            // The id is restored even on failure, because later tests share the singleton handler.
            MOFragmentStateHandler.getInstance().setResourceId(R.id.content_frame);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.custom) instanceof WalletFragment);
        assertScreen(MyOrderLoginFragment.class);
    }

    /** An application that offers the font the screens use. */
    public static class FontApp extends android.app.Application {
        /**
         * The label ends up with this typeface only because the application supplies it through
         * this field, which is what the test checks.
         */
        private final Typeface Regular250Font = Typeface.MONOSPACE;
    }

    @Test
    @Config(application = FontApp.class)
    public void fontsComeFromTheHostApplication() {
        android.widget.LinearLayout group = new android.widget.LinearLayout(activity);
        TextView label = new TextView(activity);
        group.addView(label);
        MyOrderUtils.applyFonts(group, activity);
        assertEquals(Typeface.MONOSPACE, label.getTypeface());
    }

    @Test
    public void stateHandlerAppliesAnimations() {
        // The test only checks that a transaction with custom enter and exit animations still
        // lands the wallet screen; resetting to zeros in finally keeps later tests unaffected.
        MOFragmentStateHandler.getInstance().setcustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);
        try {
            go(MyOrderStateEnum.SHOW_WALLET, null);
            assertScreen(WalletFragment.class);
        } finally {
            MOFragmentStateHandler.getInstance().setcustomAnimations(0, 0, 0, 0);
        }
    }

    @Test
    public void timedDialogClosesItself() {
        CustomDialog dialog = new CustomDialog(activity, "Saved");
        dialog.show(2000);
        assertTrue(dialog.isShowing());
        // Advancing the looper's clock by 2100 ms runs the dialog's 2000 ms close, with 100 ms to
        // spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messagesGoToAToastWithoutNotificationHandler() {
        // A plain FragmentActivity implements no MONotificationHandler, so showError falls back to
        // a toast.
        FragmentActivity plain = Robolectric.setupActivity(FragmentActivity.class);
        MyOrderFragment fragment = new MyOrderFragment();
        plain.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        plain.getSupportFragmentManager().executePendingTransactions();
        fragment.showError("Something went wrong");
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyticsEventsReachAListeningHost() {
        // The expected events are LOGIN from the first screen, then ORDER/PAYMENT AGREED/CARD from
        // the card payment screen; settle runs the pending transactions between the steps.
        AnalyticsHost host = Robolectric.buildActivity(AnalyticsHost.class).setup().get();
        settle();
        Bundle arg = new Bundle();
        arg.putString(MOFragmentStateHandler.FRAGMENT_CLASS_ARGS, "MOCardTransactionFragment");
        host.onStateChange(MyOrderStateEnum.FILL_WALLET, true, arg);
        settle();
        assertEquals("[LOGIN, ORDER/PAYMENT AGREED/CARD]", host.events.toString());
    }
}
