/* Stand-in for the core SDK's order (the real SDK can't be had here). */
package myorder.order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An order a host asks the user to pay: a merchant, a description and its product lines. Its price
 * is the sum of the lines, in euros.
 */
public class MOOrder implements Serializable {

    private final String merchantName;
    private final String description;
    private final List<OrderItem> items = new ArrayList<OrderItem>();
    private String externalOrderId;

    public MOOrder(String merchantName, String description) {
        this.merchantName = merchantName;
        this.description = description;
    }

    public void addItem(OrderItem item) {
        items.add(item);
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public Double getPrice() {
        long cents = 0;
        for (OrderItem item : items) {
            cents += item.getQuantity() * Math.round(item.getPrice() * 100);
        }
        return cents / 100.0;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getDescription() {
        return description;
    }

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }
}
