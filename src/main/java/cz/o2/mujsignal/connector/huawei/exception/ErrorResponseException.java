/*
 * Checked exception whose message is the error code passed in.
 */
package cz.o2.mujsignal.connector.huawei.exception;

public class ErrorResponseException extends Exception {

    public ErrorResponseException(String errorCode)
    {
        super(errorCode);
    }

}
