/* Stand-in for the core SDK's purchase history entry (the real SDK can't be had here). */
package myorder.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import myorder.order.OrderItem;

/**
 * One payment as the server recorded it: pending when it starts, then paid or failed.
 */
public class OrderHistory implements Serializable {

    /**
     * A status code as MyOrderUtils.isOrderSuccess reads it, with the type that OrderStatusEnum
     * names and a text for the user.
     */
    public static class OrderStatus implements Serializable {

        public static final OrderStatus PENDING = new OrderStatus("1", "Pending", "Waiting for payment");
        public static final OrderStatus PAID = new OrderStatus("20", "Success", "Paid");
        public static final OrderStatus FAILED = new OrderStatus("4", "Error", "Payment failed");

        private final String code;
        private final String statusType;
        private final String description;

        public OrderStatus(String code, String statusType, String description) {
            this.code = code;
            this.statusType = statusType;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getStatusType() {
            return statusType;
        }

        public String getDescription() {
            return description;
        }
    }

    private final String orderId;
    private final String merchantName;
    private final String description;
    private final double price;
    private final Date creationDate = new Date();
    private OrderStatus orderStatus = OrderStatus.PENDING;
    private final List<OrderItem> orderHistoryProducts = new ArrayList<OrderItem>();
    private final List<OrderObjectFields> orderObjectFields = new ArrayList<OrderObjectFields>();

    public OrderHistory(String orderId, String merchantName, String description, double price) {
        this.orderId = orderId;
        this.merchantName = merchantName;
        this.description = description;
        this.price = price;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public List<OrderItem> getOrderHistoryProducts() {
        return orderHistoryProducts;
    }

    public List<OrderObjectFields> getOrderObjectFields() {
        return orderObjectFields;
    }
}
