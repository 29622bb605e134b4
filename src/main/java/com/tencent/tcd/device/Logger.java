/*
 * Sends log messages to a native logging bridge and falls back to android.util.Log when the bridge
 * returns null. The static withTag, keyPoint and log forward to one shared DefaultLogger. Each
 * message starts with the current thread's tag and a "(File.java:line) " marker for the code that
 * called the logger. That marker is found by walking the current stack trace.
 */
package com.tencent.tcd.device;

import android.util.Log;

import com.tencent.tcd.jni.JniBridge;

import java.util.Locale;

public class Logger {
    public interface LogBuilder {
        LogBuilder withTag(String tag);

        void logObject(Object object);

        void log(String str, Object... objArr);

        LogBuilder keyPoint();
    }

    /**
     * The tag is kept per thread, so threads logging at once keep their own. withTag or keyPoint
     * sets it for the next message only, since log and logObject reset it to "TAG" afterwards.
     */
    public static class DefaultLogger implements LogBuilder {
        private static final ThreadLocal<String> tag = new ThreadLocal<String>() {
            @Override
            protected String initialValue() {
                return "TAG";
            }
        };

        @Override
        public LogBuilder withTag(String tag) {
            DefaultLogger.tag.set(tag);
            return this;
        }

        @Override
        public void logObject(Object object) {
            logDebug(tag.get(), "%s", object.toString());
            tag.set("TAG");
        }

        @Override
        public void log(String format, Object... params) {
            logWarn(tag.get(), format, params);
            tag.set("TAG");
        }

        @Override
        public LogBuilder keyPoint() {
            tag.set("KeyPoint");
            return this;
        }
    }

    /**
     * The one LogBuilder behind the static withTag, keyPoint and log.
     */
    private static LogBuilder builder = new DefaultLogger();

    /**
     * Tag and message are joined with no separator: tag "Net" with "(A.java:10) up" gives
     * "Net(A.java:10) up".
     */
    private static void logDebug(String tag, String fmt, Object... args) {
        printLog(2, String.format("%s%s", tag, formatMessage(fmt, args)));
    }

    private static void logWarn(String tag, String fmt, Object... args) {
        printLog(4, String.format("%s%s", tag, formatMessage(fmt, args)));
    }

    private static void printLog(int level, String msg) {
        try {
            // Only level 1 would use Log.d, so messages from logDebug (2) and logWarn (4) both go
            // to Log.w under tag "Log" in the fallback. If the native library isn't linked, the
            // error is caught and the message is dropped.
            if (JniBridge.callNativeWith("log", level, msg)==null) {
                if(level!=1) {
                    Log.w("Log", msg);
                } else {
                    Log.d("Log", msg);
                }
            }
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Args are applied only when present, so a message with no args is used as is and a '%' in it
     * is not read as a format sign. Locale.US fixes how numbers are formatted.
     */
    protected static String formatMessage(String fmt, Object... args) {
        String prefix = callerPrefix();
        if (fmt == null) {
            return prefix + "msg is null";
        }
        if (args != null) {
            if (args.length != 0) {
                return prefix + String.format(Locale.US, fmt, args);
            }
        }
        return prefix + fmt;
    }

    /**
     * Returns the index just after the first frame of loggerClass, or -1 if there is none. The
     * skip over frames followed by a Logger frame runs only when loggerClass is Logger itself.
     */
    private static int findCallerIndex(StackTraceElement[] stackTraceElements, Class loggerClass) {
        int index = -1;
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement element = stackTraceElements[i];
            String elementClassName = element.getClassName();
            if (loggerClass.equals(Logger.class) && i < stackTraceElements.length - 1) {
                String nextElementClassName = stackTraceElements[i + 1].getClassName();
                if (nextElementClassName.equals(Logger.class.getName())) {
                    continue;
                }
            }
            if (elementClassName.equals(loggerClass.getName())) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    private static StackTraceElement findCallerElement() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The frame right after DefaultLogger's method is taken as the caller, past the static
        // facade's own frame when the call came through Logger.log.
        int index = findCallerIndex(stackTraceElements, DefaultLogger.class);
        if (index == -1) {
            return null;
        }
        if (stackTraceElements[index].getClassName().equals(Logger.class.getName())) {
            index++;
        }
        return stackTraceElements[index];
    }

    private static String callerPrefix() {
        String prefix = "";
        StackTraceElement elem = findCallerElement();
        if (elem != null) {
            // Frames without debug info have no file name, and the prefix then reads "(:line) ".
            String fname = elem.getFileName();
            if (fname == null) {
                fname = "";
            }
            prefix = "(" + fname + ":" + elem.getLineNumber() + ") ";
        }
        return prefix;
    }

    private Logger() {
    }

    /**
     * Returns the shared builder so a caller can chain withTag(t).log(...) on the same thread that
     * set the tag.
     */
    public static LogBuilder withTag(String tag) {
        return builder.withTag(tag);
    }

    public static LogBuilder keyPoint() {
        return builder.keyPoint();
    }

    public static void log(String format, Object... params) {
        builder.log(format, params);
    }
}
