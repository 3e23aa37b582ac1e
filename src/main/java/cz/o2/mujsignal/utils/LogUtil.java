package cz.o2.mujsignal.utils;

import android.os.Environment;

public class LogUtil {

    /**
     * Only static helpers; the private constructor blocks instantiation.
     */
    private LogUtil(){
    }


    public static void v(String message) {
        writeLine('V', message);
    }

    public static void d(String message) {
        writeLine('D', message);
    }

    public static void i(String message) {
        writeLine('I', message);
    }

    public static void w(String message) {
        writeLine('W', message);
    }

    public static void e(String message) {
        writeLine('E', message);
    }

    // Writing log lines is disabled; only the storage state is checked.
    protected static void writeLine(Character type, String message) {
        // The body is empty, so every level method does nothing beyond reading the storage state.
        if ( isExternalStorageWritable() ) {
        }
    }

    // function that can be used to check if the external storage is available
    // for both read and write operations.
    protected static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    protected static String getCaller() {
        try {
            // Index 5 assumes a fixed call depth from the logging entry point; a different depth
            // names the wrong frame.
            StackTraceElement ste = Thread.currentThread().getStackTrace()[5];
            if (ste != null) {
                // Keeps only the simple class name, e.g. "a.b.Foo" with method "run" gives
                // "Foo.run".
                return ste.getClassName().substring(ste.getClassName().lastIndexOf(".") + 1) + "." + ste.getMethodName();
            }
        } catch (IndexOutOfBoundsException ioobe) {
        }
        // Returns an empty string when the stack is shallower than six frames.
        return "";
    }
}
