/*
 * Holds the checked API exception types, none of which carries a message, and a base
 * getByErrorCode that returns GeneralApiException for every code; the protected constructor lets
 * subclasses supply their own mapping.
 */
package cz.o2.mujsignal.connector.huawei.exception;

public abstract class HuaweiApiExceptions {

    protected HuaweiApiExceptions(){}

    public static HuaweiAPIException getByErrorCode(String errorCode) {
        return new GeneralApiException();
    }

    public static class HuaweiAPIException extends Exception {}

    public static class GeneralApiException extends HuaweiAPIException {}

    public static class PermissionDeniedException extends HuaweiAPIException {}

    public static class NeedsAuthTokenException extends HuaweiAPIException {}

    public static class NeedsSessionTokenException extends HuaweiAPIException {}

}
