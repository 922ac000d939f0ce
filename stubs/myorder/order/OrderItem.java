/* Stand-in for the core SDK's order line (the real SDK can't be had here). */
package myorder.order;

import java.io.Serializable;

/**
 * One product line of an order; the price is the unit price in euros.
 */
public class OrderItem implements Serializable {

    private final String name;
    private final int quantity;
    private final double price;
    private final String imageUrl;

    public OrderItem(String name, int quantity, double price, String imageUrl) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
