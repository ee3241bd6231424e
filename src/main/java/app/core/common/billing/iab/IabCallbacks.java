/*
 * Groups the types the billing callbacks share; its one enum maps each numeric response code,
 * whether from the store's billing service or from the helper, to a readable description.
 */
package app.core.common.billing.iab;

/**
 * Types the billing callbacks share.
 */
public interface IabCallbacks {
    /** Response codes of the store's billing service (0..8) and of the helper (negative). */
    enum IabResponse {
        /**
         * OK, code 0, is the only success: IabResult.isSuccess compares the response against 0.
         */
        OK(0, "OK"),
        USER_CANCELED(1, "User canceled"),
        SERVICE_UNAVAILABLE(2, "Service unavailable"),
        BILLING_UNAVAILABLE(3, "Billing unavailable"),
        ITEM_UNAVAILABLE(4, "Item unavailable"),
        DEVELOPER_ERROR(5, "Developer error"),
        ERROR(6, "Error"),
        ITEM_ALREADY_OWNED(7, "Item already owned"),
        ITEM_NOT_OWNED(8, "Item not owned"),
        BAD_RESPONSE(-1002, "Bad response received"),
        VERIFICATION_FAILED(-1003, "Purchase signature verification failed"),
        HELPER_USER_CANCELLED(-1005, "User cancelled"),
        UNKNOWN_PURCHASE_RESPONSE(-1006, "Unknown purchase response"),
        MISSING_TOKEN(-1007, "Missing token"),
        UNKNOWN_ERROR(-1008, "Unknown error"),
        INVALID_CONSUMPTION(-1010, "Invalid consumption attempt");

        public final int code;
        public final String description;

        IabResponse(int code, String description) {
            this.code = code;
            this.description = description;
        }

        /** The constant with this code, or null. */
        public static IabResponse of(int code) {
            // Scans values() in declaration order and returns the first match; a code not listed,
            // such as 9 or -1004, falls through to null, which IabHelper.getResponseDesc prints as
            // "Unknown".
            for (IabResponse response : values())
                if (response.code == code)
                    return response;
            return null;
        }
    }
}
