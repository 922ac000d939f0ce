/*
 * Shows the details of one order. onCreate takes the OrderHistory from the fragment arguments, and
 * onCreateView, which the lifecycle runs afterwards, builds the screen from it. A status title,
 * total price and merchant name are filled in. One table gets label and value rows for the order
 * id, payment date and extra order fields. The other gets one row per product, each followed by a
 * thin grey separator. With no order or no product list, the inflated layout is returned without
 * data.
 */
package nl.mividex.lib.ui.history;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import myorder.model.OrderHistory;
import myorder.model.OrderObjectFields;
import myorder.order.OrderItem;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.BitmapDownloaderTask;
import nl.mividex.lib.utils.MyOrderUtils;

public class PurchaseHistoryDetailsFragment extends MyOrderFragment {

    /**
     * Set in onCreate from the arguments; stays null when none were given.
     */
    private OrderHistory orderHistory;
    private TableLayout orderInfo;
    private TableLayout orderBasicInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_history_details, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        orderBasicInfo = (TableLayout) v.findViewById(R.id.order_basic_info);
        orderInfo = (TableLayout) v.findViewById(R.id.order_info);
        // Both the order and its product list must be present; otherwise every view keeps its
        // layout defaults.
        if (orderHistory != null && orderHistory.getOrderHistoryProducts() != null) {
            title.setText(orderHistory.getOrderStatus().getDescription());
            // Green when MyOrderUtils.isOrderSuccess reports success for the status, red for every
            // other status.
            if (MyOrderUtils.isOrderSuccess(orderHistory.getOrderStatus())) {
                title.setTextColor(getResources().getColor(R.color.green));
            } else {
                title.setTextColor(getResources().getColor(R.color.red));
            }
            TextView tv = (TextView) v.findViewById(R.id.totalPrice);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(getResources().getColor(R.color.text_color));
            // Shows the localized label, a space, the euro sign and the rounded price with no
            // space between them.
            tv.setText(getString(R.string.totalprice) + " €" + MyOrderUtils.roundNumber(getActivity(), Double.valueOf(orderHistory.getPrice())));
            TextView merchantName = (TextView) v.findViewById(R.id.merchant_name);
            merchantName.setText(orderHistory.getMerchantName());

            // Each info row inflates payment_information with a null parent, fills its tag and
            // detail views, and is added straight to the table.
            View viewOrderNumber = View.inflate(getActivity(), R.layout.payment_information, null);
            TextView paymentTag = (TextView) viewOrderNumber.findViewById(R.id.payment_tag);
            paymentTag.setText(getResources().getString(R.string.orderid));
            TextView paymentDetail = (TextView) viewOrderNumber.findViewById(R.id.payment_detail);
            paymentDetail.setText(orderHistory.getOrderId());
            orderBasicInfo.addView(viewOrderNumber);

            View viewPaymentDate = View.inflate(getActivity(), R.layout.payment_information, null);
            paymentTag = (TextView) viewPaymentDate.findViewById(R.id.payment_tag);
            paymentTag.setText(getResources().getString(R.string.payment_date));
            paymentDetail = (TextView) viewPaymentDate.findViewById(R.id.payment_detail);
            // Date and time to the minute; a missing creation date leaves the value empty.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            paymentDetail.setText(orderHistory.getCreationDate() != null ? dateFormat.format(orderHistory.getCreationDate()) : "");
            orderBasicInfo.addView(viewPaymentDate);

            // Extra order fields are listed only when the order has a creation date; a null or
            // empty field list adds no rows.
            if (orderHistory.getCreationDate() != null) {
                List<OrderObjectFields> objectFields = orderHistory.getOrderObjectFields();
                if (objectFields != null && objectFields.size() > 0) {
                    for (OrderObjectFields orderObjectFields : objectFields) {
                        View viewNew = View.inflate(getActivity(), R.layout.payment_information, null);
                        paymentTag = (TextView) viewNew.findViewById(R.id.payment_tag);
                        paymentTag.setText(orderObjectFields.getLabel());
                        paymentDetail = (TextView) viewNew.findViewById(R.id.payment_detail);
                        paymentDetail.setText(orderObjectFields.getValue());
                        orderBasicInfo.addView(viewNew);
                    }
                }
            }

            List<OrderItem> items = orderHistory.getOrderHistoryProducts();

            if (items != null && items.size() > 0) {
                for (OrderItem item : items) {
                    View view = View.inflate(getActivity(), R.layout.order_item_row, null);
                    TextView txtQua = (TextView) view.findViewById(R.id.quatity);
                    ImageView productImg = (ImageView) view.findViewById(R.id.product_img);
                    txtQua.setVisibility(View.VISIBLE);
                    // The quantity is turned into text by concatenation, because setText with an
                    // int would be read as a resource id.
                    txtQua.setText(item.getQuantity() + "");
                    ((TextView) view.findViewById(R.id.title)).setText(item.getName());
                    ((TextView) view.findViewById(R.id.price)).setText("€ " + MyOrderUtils.roundNumber(getActivity(), Double.valueOf(item.getPrice())));
                    if (item.getImageUrl() != null) {
                        // The placeholder is set on the class, not the task, before each download
                        // starts; items without an image URL start no download.
                        BitmapDownloaderTask.setImageStub(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_transactie_detail_placeholder));
                        BitmapDownloaderTask downloaderTask = new BitmapDownloaderTask(productImg);
                        downloaderTask.execute(item.getImageUrl());
                    }
                    orderInfo.addView(view);
                    // A one-pixel-high, full-width light grey view follows every product row,
                    // including the last.
                    View border = new View(getActivity());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    border.setLayoutParams(params);
                    border.setBackgroundColor(Color.LTGRAY);
                    orderInfo.addView(border);
                }
            }
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The caller must store the order as a Serializable under the key
            // OrderHistory.class.getSimpleName(), which is "OrderHistory".
            orderHistory = (OrderHistory) getArguments().getSerializable(OrderHistory.class.getSimpleName());
        }
    }

    /**
     * Adds nothing beyond the base class; all data binding happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
