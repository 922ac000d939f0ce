/*
 * Gives each test a fresh example host with no SDK session, then drives it through helpers that
 * type, click and wait. Every AsyncTask goes into the background deque instead of running. settle
 * alternates draining the main looper with running one queued task, so any helper that calls it
 * returns only after the screen has reacted. The server field is a singleton used both to set up
 * accounts and to read balances and SMS or mail codes back. The activity field must be read again
 * after rotate, because recreation replaces the instance.
 */
package nl.mividex.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;

import myorder.MyOrder;
import myorder.http.utils.MOPaymentServer;
import myorder.order.MOOrder;
import myorder.order.OrderItem;
import myorder.paymentprovider.ideal.MOIdealTransaction;

import nl.mividex.example.ExampleHostActivity;
import nl.mividex.lib.ui.MyOrderStorage;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host the way an app does, and plays the user: types, presses, and lets the
 * background tasks and the main looper finish. Background tasks are queued so that they run after
 * the screen's own lifecycle calls, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Bank account that deposit reports as the payer, which links it to the user's account; the
     * OTA tests type its last seven digits.
     */
    protected static final String IBAN = "NL20INGB0001234567";
    private static final Random RANDOM = new Random();

    protected final MOPaymentServer server = MOPaymentServer.getInstance();
    /**
     * Filled by the executor override in startHost; settle takes tasks from the head, so they run
     * in the order they were started.
     */
    protected final ArrayDeque<Runnable> background = new ArrayDeque<Runnable>();
    protected ActivityController<ExampleHostActivity> controller;
    protected ExampleHostActivity activity;
    protected String phone;

    @Before
    public void startHost() throws Exception {
        // Must be installed before the activity is built, so that tasks started during setup are
        // queued rather than run straight away.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The SDK is a singleton that outlives each test; clearing its session field and the
        // verify listener keeps a login or listener from one test leaking into the next.
        Field session = MyOrder.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(MyOrder.getInstance(), null);
        MyOrder.getInstance().setVerifyPaymentOrderListener(null);
        // setup runs the activity through create, start and resume; stored credentials are wiped
        // only after that, so nothing stored by an earlier test is available.
        controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        activity = controller.get();
        ((MyOrderStorage) MyOrder.getInstance().getCredentialStorage()).removeAll();
        settle();
    }

    /** Runs the queued background work and the main looper until both are done. */
    protected void settle() {
        // Each round idles the main looper first, so results posted by the previous task are
        // handled before the next task runs. It stops once the deque is empty after an idle, and
        // returns after 100 tasks even if work remains.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.isEmpty()) {
                return;
            }
            background.poll().run();
        }
    }

    protected static String newPhone() {
        // nextInt(89999999) yields 0 to 89999998, so the suffix is always eight digits (10000000
        // to 99999998), giving ten-digit numbers; random so registrations from earlier tests on
        // the same server are unlikely to clash.
        return "06" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** A registered user, logged in through the SDK, with a balance in cents. */
    protected String loggedInUser(long cents) throws Exception {
        // Registration and verification go straight to the server with the code it sent by SMS;
        // only the login runs through the SDK, which gives it the session token that balance
        // reads.
        phone = newPhone();
        server.register(phone);
        server.verifyRegistration(phone, server.lastSms(phone), "secret");
        MyOrder.getInstance().setPhoneNumber(phone);
        MyOrder.getInstance().login("secret", false);
        if (cents > 0) {
            deposit(cents);
        }
        return phone;
    }

    /** An iDEAL top-up paid at the bank from IBAN, which links it to the account. */
    protected void deposit(long cents) throws Exception {
        // Runs the iDEAL flow in-process: the server answers the bank page as paid before confirm,
        // so confirm sees a paid transaction. The price is in euros, e.g. 500 cents becomes 5.0.
        MOIdealTransaction ideal = (MOIdealTransaction) MyOrder.getInstance().newTransactionForProvider("iDEAL");
        ideal.setIssuerId("INGBNL2A");
        ideal.setPrice(cents / 100.0);
        ideal.fillWallet();
        server.answerBankPage(ideal.getIssuerUrl(), "PAID", IBAN);
        ideal.confirm();
        MyOrder.getInstance().updateBalance();
    }

    protected long balance() throws Exception {
        return server.balance(MyOrder.getInstance().getSessionToken());
    }

    protected static MOOrder order(double price) {
        // Two tickets at half the price each, so the order totals price; order(30) holds 2 × 15.0.
        MOOrder order = new MOOrder("Cinema", "Two tickets");
        order.addItem(new OrderItem("Ticket", 2, price / 2, null));
        return order;
    }

    /**
     * Drives the host's state machine as the SDK would, then waits for any work the new screen
     * starts.
     */
    protected void go(MyOrderStateEnum state, Bundle args) {
        activity.onStateChange(state, true, args);
        settle();
    }

    protected Fragment screen() {
        // Null when no fragment sits in the content frame; assertScreen then fails with the
        // message "shown: null".
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void assertScreen(Class<?> type) {
        assertTrue("shown: " + screen(), type.isInstance(screen()));
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked; a wrong target type fails with a ClassCastException at the
        // caller's assignment.
        return (T) activity.findViewById(id);
    }

    /**
     * No settle here: text listeners run at once, but any work they queue waits for the next click
     * or settle.
     */
    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    protected String lastMessage() {
        // The last entry of the host's message list, or null if nothing has been shown yet.
        return activity.messages.isEmpty() ? null : activity.messages.get(activity.messages.size() - 1);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected Dialog dialog(String tag) {
        // Fails with a NullPointerException if no fragment carries the tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The device turns while a call is still out: the host and its screens are made anew. */
    protected void rotate() {
        // Idles first so main-thread work already posted reaches the old instance. Queued
        // background tasks are left to run after recreate, so their results arrive while the new
        // instance is up.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** The user comes back from a page opened in another app. */
    protected void comeBack() {
        // Pausing then resuming is how the tests let the screen pick up an answer given at an
        // outside page while the app was away.
        controller.pause().resume();
        settle();
    }
}
