/*
 * Maps an integer response code to a named status with a readable message, so callers can report
 * both; valueOf(int) turns a code from the billing client back into its constant.
 */
package com.yy.mobile.framework.revenue.gppay;

/**
 * Response codes of the Google Play billing client, with the pay method's own codes beside them.
 */
public enum GPInAppBillingStatus {
    OK(0, "Success"),
    USER_CANCELED(1, "User pressed back or canceled a dialog"),
    SERVICE_UNAVAILABLE(2, "Network connection is down"),
    BILLING_UNAVAILABLE(3, "Billing API version is not supported for the type requested"),
    ITEM_UNAVAILABLE(4, "Requested product is not available for purchase"),
    DEVELOPER_ERROR(5, "Invalid arguments provided to the API"),
    ERROR(6, "Fatal error during the API action"),
    ITEM_ALREADY_OWNED(7, "Failure to purchase since item is already owned"),
    ITEM_NOT_OWNED(8, "Failure to consume since item is not owned"),
    SERVICE_DISCONNECTED(-1, "Play Store service is not connected now"),
    FEATURE_NOT_SUPPORTED(-2, "Requested feature is not supported by Play Store on the current device"),
    SERVICE_TIMEOUT(-3, "The request has reached the maximum timeout before Google Play responds"),
    /**
     * Codes 302 and 303 lie above every billing code listed here (-3 to 8), so valueOf never mixes
     * them up with one.
     */
    PAY_DIALOG_EXIT_WITHOUT_CALLBACK(302, "Pay dialog exited without a result"),
    UNKNOWN(303, "Unknown error");

    private final int code;
    private final String message;

    GPInAppBillingStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Searches the constants in declaration order and returns the first with that code; a code no
     * constant holds, such as 12345, gives UNKNOWN rather than null or an exception.
     */
    public static GPInAppBillingStatus valueOf(int code) {
        for (GPInAppBillingStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
