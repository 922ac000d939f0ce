/*
 * Maps each order status to the string code that a status type is compared with, such as "Pending"
 * for IN_PROGRESS; the history list adapter matches these codes to pick a label and colour.
 */
package nl.mividex.lib.ui.history;

/**
 * Enum with different order status codes
 */

public enum OrderStatusEnum {

    FAILURE("Error"),
    IN_PROGRESS("Pending"),
    SUCCESS("Success"),
    INVALID_STATE("InvalidStatus"),
    ON_HOLD("OnHold"),
    Undefined("Undefined");


    OrderStatusEnum(String code) {
        this.code = code;
    }

    private String code;

    public String getCode() {
        return code;
    }
}
