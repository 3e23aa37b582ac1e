/*
 * Maps v1 gateway error codes to the shared exception types. The static method hides rather than
 * overrides the base getByErrorCode, so which mapping runs depends on the class named at the call
 * site.
 */
package cz.o2.mujsignal.connector.huawei.v1;

import cz.o2.mujsignal.connector.huawei.exception.HuaweiApiExceptions;

public final class HuaweiAPIv1Exceptions extends HuaweiApiExceptions {

    private HuaweiAPIv1Exceptions(){}

    public static HuaweiAPIException getByErrorCode(String errorCode) {
        // A null code throws NullPointerException, since a switch on a String dereferences it; two
        // codes lead to the session-token exception and unknown codes to GeneralApiException.
        switch (errorCode) {
            case "125001":
                return new NeedsAuthTokenException();
            case "125002":
                return new NeedsSessionTokenException();
            case "125003":
                return new NeedsSessionTokenException();
            case "100003":
                return new PermissionDeniedException();
            default:
                return new GeneralApiException();
        }
    }
}
