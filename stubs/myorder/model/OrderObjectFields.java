/* Stand-in for the core SDK's extra order field (the real SDK can't be had here). */
package myorder.model;

import java.io.Serializable;

/**
 * A labelled extra detail of a past order, such as how it was paid.
 */
public class OrderObjectFields implements Serializable {

    private final String label;
    private final String value;

    public OrderObjectFields(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
