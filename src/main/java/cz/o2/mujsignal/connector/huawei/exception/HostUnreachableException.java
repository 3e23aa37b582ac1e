/*
 * Checked exception declared by the v1 client's calls; its four constructors pass an optional
 * message and cause unchanged to Exception.
 */
package cz.o2.mujsignal.connector.huawei.exception;

public class HostUnreachableException extends Exception {

    public HostUnreachableException()
    {
        super();
    }

    public HostUnreachableException(String message)
    {
        super(message);
    }

    public HostUnreachableException(Throwable cause)
    {
        super(cause);
    }

    public HostUnreachableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
