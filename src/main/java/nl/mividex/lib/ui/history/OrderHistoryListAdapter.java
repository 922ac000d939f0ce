/*
 * Renders purchase history entries as list rows. getView inflates the row layout given to the
 * constructor, or reuses a recycled row through the ViewHolder in its tag. It then fills merchant
 * name, euro price, description, date and a coloured status label from the OrderHistory at that
 * position. The status type string is compared with OrderStatusEnum codes to choose a localized
 * label and a colour. Fonts are applied to the row on every call, recycled rows included.
 */
package nl.mividex.lib.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import myorder.model.OrderHistory;

import nl.mividex.lib.R;
import nl.mividex.lib.utils.MyOrderUtils;

public class OrderHistoryListAdapter extends ArrayAdapter<OrderHistory> {
    private LayoutInflater mInflator;
    /**
     * Row layout id; it must contain views with the ids title, description, price, date and
     * status, which getView looks up once per inflated row.
     */
    private int resource;
    private Context context;

    public OrderHistoryListAdapter(Context mContext, int resource, int textViewResourceId, List<OrderHistory> objects) {
        super(mContext, resource, textViewResourceId, objects);
        // The inflater is fetched once here and reused for every row.
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.context = mContext;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // views cached in a holder.
        if (convertView == null) {
            // inflate the item layout
            convertView = mInflator.inflate(resource, parent, false);
            // initialize the view holder
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.description = (TextView) convertView.findViewById(R.id.description);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(viewHolder);
        } else {
            // recycle the already inflated view
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // update the item view
        OrderHistory obj = getItem(position);
        if (obj != null)

        {
            viewHolder.title.setText(obj.getMerchantName());
            // The price is rounded by MyOrderUtils with the context and prefixed with the euro
            // sign and a space.
            viewHolder.price.setText("€ " + MyOrderUtils.roundNumber(context, Double.valueOf(obj.getPrice())));
            viewHolder.price.setTextColor(context.getResources().getColor(R.color.text_color));
            viewHolder.description.setText(obj.getDescription());
            viewHolder.description.setTextColor(context.getResources().getColor(R.color.text_color));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");

            // Shows day, month and year in dd-MM-yyyy form; a missing creation date leaves the
            // field empty.
            String date = obj.getCreationDate() != null ? simpleDateFormat.format(obj.getCreationDate()) : "";
            viewHolder.date.setText(date);
            // Cleared first, so a recycled row without a status type shows none.
            viewHolder.status.setText("");
            if (obj.getOrderStatus().getStatusType() != null) {
                // The raw status type stays only for codes that no branch below matches. For
                // example "OnHold" appears as is in the other colour, while "Error" and
                // "Undefined" both become the failed label in red.
                viewHolder.status.setText(obj.getOrderStatus().getStatusType());
                if (obj.getOrderStatus().getStatusType().equals(OrderStatusEnum.FAILURE.getCode()) || obj.getOrderStatus().getStatusType().equals(OrderStatusEnum.Undefined.getCode())) {
                    viewHolder.status.setTextColor(context.getResources().getColor(R.color.red));
                    viewHolder.status.setText(R.string.failed);
                } else if (obj.getOrderStatus().getStatusType().equals(OrderStatusEnum.IN_PROGRESS.getCode())) {
                    viewHolder.status.setTextColor(context.getResources().getColor(R.color.progress));
                    viewHolder.status.setText(R.string.inprogress);
                } else if (obj.getOrderStatus().getStatusType().equals(OrderStatusEnum.SUCCESS.getCode())) {
                    viewHolder.status.setTextColor(context.getResources().getColor(R.color.green));
                    viewHolder.status.setText(R.string.successful);
                } else {
                    viewHolder.status.setTextColor(context.getResources().getColor(R.color.other));
                }
            }
        }

        // Runs for recycled rows too, not only newly inflated ones.
        MyOrderUtils.applyFonts(convertView, null);
        return convertView;
    }

    /**
     * Caches the five row views, stored in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView title;
        private TextView price;
        private TextView description;
        private TextView date;
        private TextView status;

    }
}
