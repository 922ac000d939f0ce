/*
 * Builds real payment history through the SDK against the test server, then checks the history
 * list for row count, status text and colour, refresh and tap-through. It also checks the details
 * screen for title, total, order id, payment method and products. Product pictures are fetched by
 * BitmapDownloaderTask from a local HTTP server. payments creates four entries, listed newest
 * first: a cancelled iDEAL order, a pending iDEAL order, the paid charge-card order and the
 * initial top-up. The assertions rely on that order by position.
 */
package nl.mividex.lib;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import myorder.MyOrder;
import myorder.http.utils.MOApiConnection;
import myorder.model.OrderHistory;
import myorder.order.MOOrder;
import myorder.order.OrderItem;
import myorder.paymentprovider.card.MOCardTransaction;
import myorder.paymentprovider.ideal.MOIdealTransaction;

import nl.mividex.lib.ui.history.OrderHistoryListAdapter;
import nl.mividex.lib.ui.history.PurchaseHistoryDetailsFragment;
import nl.mividex.lib.ui.history.PurchaseHistoryFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Purchase history and purchase details, with the pictures they download. */
public class HistoryTest extends HostTestBase {

    /**
     * This holds the id of the charge-card order, captured right after paying, while it is still
     * the newest history entry.
     */
    private String paidOrderId;

    /** A paid top-up, a paid charge-card order, a pending and a cancelled iDEAL order. */
    private void payments(MOOrder paidOrder) throws Exception {
        loggedInUser(1000);
        // The charge-card code comes from the server, so the payment goes through the full
        // place-and-confirm path.
        MOCardTransaction card = (MOCardTransaction) MyOrder.getInstance().newTransactionForProvider("Card");
        card.setCode(server.issueChargeCard(10000));
        card.placeOrder(paidOrder);
        card.confirm();
        // Read before the iDEAL orders are placed, while index 0 is still the card order.
        paidOrderId = MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderId();
        // null leaves the first iDEAL order unanswered, so it stays pending. CANCELATION answers
        // the bank page, and getIdealStatus then pulls that result, which gives the failed entry.
        for (String answer : new String[]{null, "CANCELATION"}) {
            MOIdealTransaction ideal = (MOIdealTransaction) MyOrder.getInstance().newTransactionForProvider("iDEAL");
            ideal.setIssuerId("ABNANL2A");
            // order(5) comes from HostTestBase, as does order(12) used below.
            ideal.placeOrder(order(5));
            if (answer != null) {
                server.answerBankPage(ideal.getIssuerUrl(), answer, null);
                ideal.getIdealStatus();
            }
        }
    }

    private TextView row(int position, int id) {
        ListView list = view(R.id.list);
        // A fresh row view is built from the adapter on each call, so it shows the current data
        // without any scrolling.
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(id);
    }

    @Test
    public void historyListsRealPaymentsWithStatusColoursAndRefreshes() throws Exception {
        payments(order(12));
        go(MyOrderStateEnum.PURCHASE_HISTORY, null);
        assertScreen(PurchaseHistoryFragment.class);
        ListView list = view(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Row 0 is the cancelled iDEAL order, Failed in red; row 1 is the pending one, In
        // progress; row 2 is the paid Cinema order, Successful in green with its € 12.00 price.
        assertEquals("Failed", row(0, R.id.status).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), row(0, R.id.status).getCurrentTextColor());
        assertEquals("In progress", row(1, R.id.status).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.progress), row(1, R.id.status).getCurrentTextColor());
        assertEquals("Successful", row(2, R.id.status).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), row(2, R.id.status).getCurrentTextColor());
        assertEquals("Cinema", row(2, R.id.title).getText().toString());
        assertEquals("€ 12.00", row(2, R.id.price).getText().toString());

        // Each deposit adds an entry that appears only after a reload: the refresh icon takes the
        // count from 4 to 5, and a direct onRefresh call after the next deposit takes it to 6.
        deposit(500);
        click(R.id.imgRefresh);
        assertEquals(5, ((ListView) view(R.id.list)).getAdapter().getCount());
        deposit(500);
        ((PurchaseHistoryFragment) screen()).onRefresh();
        settle();
        assertEquals(6, ((ListView) view(R.id.list)).getAdapter().getCount());

        list = view(R.id.list);
        // The two deposits push every older entry down by two, so position 4 is the paid card
        // order, hence the Paid title.
        list.performItemClick(null, 4, 4);
        settle();
        assertScreen(PurchaseHistoryDetailsFragment.class);
        assertEquals("Paid", text(R.id.title));
    }

    @Test
    public void historyLoadedWhileTheDeviceTurnsIsListedByTheNewScreen() throws Exception {
        loggedInUser(500);
        // The state change is not settled before rotate, so the history load is still in flight
        // while the activity is recreated; the new screen must still list the single top-up entry.
        activity.onStateChange(MyOrderStateEnum.PURCHASE_HISTORY, true, null);
        rotate();
        assertScreen(PurchaseHistoryFragment.class);
        assertEquals(1, ((ListView) view(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void unknownAndOtherStatusTypesGetTheirColours() {
        // The adapter is built directly from hand-made orders. Status Undefined is shown as Failed
        // in red, while another type such as OnHold keeps its own text and gets the other colour.
        OrderHistory undefined = new OrderHistory("1", "Shop", "x", 1);
        undefined.setOrderStatus(new OrderHistory.OrderStatus("0", "Undefined", "?"));
        OrderHistory onHold = new OrderHistory("2", "Shop", "x", 1);
        onHold.setOrderStatus(new OrderHistory.OrderStatus("7", "OnHold", "?"));
        OrderHistoryListAdapter adapter = new OrderHistoryListAdapter(activity, R.layout.order_history_list_item, -1,
                java.util.Arrays.asList(undefined, onHold));
        TextView first = (TextView) adapter.getView(0, null, null).findViewById(R.id.status);
        TextView second = (TextView) adapter.getView(1, null, null).findViewById(R.id.status);
        assertEquals("Failed", first.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), first.getCurrentTextColor());
        assertEquals("OnHold", second.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.other), second.getCurrentTextColor());
    }

    @Test
    public void detailsShowStatusTotalIdDateFieldsProductsAndTheirPictures() throws Exception {
        // The picture is read from the library's drawables, so the downloaded bitmap has a known
        // width of 64 that the stub does not reach.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/card_minitix.png"));
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ticket.png");
            // A length of -1 tells the server to send no body with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(png);
                }
            }
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();
        try {
            MOOrder paid = new MOOrder("Cinema", "Evening");
            // 2 × 7.50 plus 1 × 3 gives the 18.00 total asserted below; the popcorn picture URL
            // answers 404.
            paid.addItem(new OrderItem("Ticket", 2, 7.5, base + "/ticket.png"));
            paid.addItem(new OrderItem("Popcorn", 1, 3, base + "/missing.png"));
            payments(paid);

            Bundle arg = new Bundle();
            // showDetailsScreen with an id makes the history screen jump straight to that order's
            // details, and the flag is cleared in the caller's bundle, as the next assertion
            // checks.
            arg.putBoolean("showDetailsScreen", true);
            arg.putString("id", MyOrder.getInstance().loadPurchaseHistory().get(0).getOrderId());
            go(MyOrderStateEnum.PURCHASE_HISTORY, arg);
            assertScreen(PurchaseHistoryDetailsFragment.class);
            assertFalse(arg.getBoolean("showDetailsScreen"));

            List<OrderHistory> history = MyOrder.getInstance().loadPurchaseHistory();
            arg = new Bundle();
            // The details screen takes the OrderHistory itself, stored under its class's simple
            // name; index 2 is the paid order because the two iDEAL entries are newer.
            arg.putSerializable(OrderHistory.class.getSimpleName(), history.get(2));
            go(MyOrderStateEnum.PURCHASE_HISTORY_DETAILS, arg);
            assertEquals(paidOrderId, history.get(2).getOrderId());
            assertEquals("Paid", text(R.id.title));
            assertEquals(activity.getResources().getColor(R.color.green), ((TextView) view(R.id.title)).getCurrentTextColor());
            assertEquals("Total €18.00", text(R.id.totalPrice));
            assertEquals("Cinema", text(R.id.merchant_name));
            TableLayout basic = view(R.id.order_basic_info);
            // Three basic rows: the order id is first and the payment method third.
            assertEquals(3, basic.getChildCount());
            assertEquals(paidOrderId, ((TextView) basic.getChildAt(0).findViewById(R.id.payment_detail)).getText().toString());
            assertEquals("Payment method", ((TextView) basic.getChildAt(2).findViewById(R.id.payment_tag)).getText().toString());
            assertEquals("Charge card", ((TextView) basic.getChildAt(2).findViewById(R.id.payment_detail)).getText().toString());

            TableLayout products = view(R.id.order_info);
            // Four children for two products; child 2 holds the popcorn row.
            assertEquals(4, products.getChildCount());
            TableRow ticket = (TableRow) products.getChildAt(0);
            assertEquals("2", ((TextView) ticket.findViewById(R.id.quatity)).getText().toString());
            assertEquals("€ 7.50", ((TextView) ticket.findViewById(R.id.price)).getText().toString());
            ImageView downloaded = (ImageView) ticket.findViewById(R.id.product_img);
            ImageView stub = (ImageView) products.getChildAt(2).findViewById(R.id.product_img);
            // The ticket picture arrived at its 64-pixel width, while the 404 left the popcorn row
            // with the narrower stub.
            assertEquals(64, ((BitmapDrawable) downloaded.getDrawable()).getBitmap().getWidth());
            assertTrue(((BitmapDrawable) stub.getDrawable()).getBitmap().getWidth() < 64);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            images.stop(0);
        }
    }
}
