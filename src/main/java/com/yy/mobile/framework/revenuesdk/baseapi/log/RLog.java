/*
 * Thin wrappers over android.util.Log that format messages with String.format in a fixed English
 * locale.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class RLog {

    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    /**
     * A Throwable as the last of args is logged with its stack trace; the other args format msg.
     */
    public static void error(String tag, String msg, Object... args) {
        Throwable throwable = null;
        // Only the last argument is checked, so a Throwable earlier in args stays a format
        // argument.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        Log.e(tag, format(msg, args), throwable);
    }

    /**
     * msg is formatted only when args are given, since callers pass ready-made text that may hold '%'.
     */
    private static String format(String msg, Object... args) {
        // The English locale keeps digits and decimal marks the same whatever the device's locale
        // is.
        return args.length == 0 ? msg : String.format(Locale.ENGLISH, msg, args);
    }
}
