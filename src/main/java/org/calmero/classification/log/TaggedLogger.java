package org.calmero.classification.log;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Logs under one tag and prefixes each message with a source name, by default the class that
 * constructed the logger.
 */
public final class TaggedLogger {

        /**
         * Stack frames skipped when looking for the constructing class: the VM stack call,
         * Thread.getStackTrace, and this logger's own frames.
         */
        private static final Set<String> ignoredClasses = new HashSet<>(3);

        static {
            ignoredClasses.add("dalvik.system.VMStack");
            ignoredClasses.add("java.lang.Thread");
            ignoredClasses.add(TaggedLogger.class.getCanonicalName());
        }

        // Initialization variables
        private final String tag;
        private final String prefix;

        // Runtime variables
        private int minLevel = Log.DEBUG;


        /**
         * Create new logger with tag 'tensorflow-calmero' and automatic source
         */
        public TaggedLogger() {
            this("tensorflow-calmero", null);
        }

        /**
         * Log with tag and automatic source class name
         * @param logTag Tag for logging module
         * @param logPrefix Message prefix, or null to use the caller's class name
         */
        public TaggedLogger(String logTag, String logPrefix) {
            tag = logTag;

            if (logPrefix == null) {
                logPrefix = getCallerClassName();
            }

            // An empty prefix gets no ": " separator.
            prefix = logPrefix.length() > 0 ? logPrefix + ": " : logPrefix;
        }

        /**
         * Returns the simple name of the first frame not in ignoredClasses. Splitting on dots
         * keeps "Outer$Inner" for nested classes. ImageUtils builds its logger statically, so its
         * prefix is "ImageUtils".
         */
        private static String getCallerClassName() {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stElements) {
                String className = element.getClassName();

                if (!ignoredClasses.contains(className)) {
                    String[] classParts = className.split("\\.");
                    return classParts[classParts.length - 1];
                }
            }

            // Fallback used when every frame is ignored.
            return TaggedLogger.class.getSimpleName();
        }

        /**
         * Format the finished log message
         * @param message Message string to Format
         * @param format Immediate arguments to format message
         * @return Finished log message
         */
        private String formatMessage(String message, Object... format) {
            // String.format runs only when arguments are given, so a message containing '%' with
            // no arguments is logged literally.
            String msg = (format.length > 0 ? String.format(message, format) : message);
            return prefix + msg;
        }

        /**
         * Log message in debug level
         * @param msg Message and optional formatting arguments
         */
        public void debug(String msg, Object... args) {
            if (isLoggable(Log.DEBUG)) {
                Log.d(tag, formatMessage(msg, args));
            }
        }

        /**
         * Log error message and stack trace
         * @param e Exception for stack trace
         * @param msg Message and optional formatting arguments
         */
        public void error(Throwable e, String msg, Object... args) {
            if (isLoggable(Log.ERROR)) {
                Log.e(tag, formatMessage(msg, args), e);
            }
        }

        /**
         * Return if logger should output messages at the specified level
         * @param logLevel Level to check log level at
         * @return If messages are shown at this level
         */
        public boolean isLoggable(int logLevel) {
            // With minLevel at DEBUG, debug and error always pass. Lower levels pass only when
            // Log.isLoggable enables them for this tag.
            return logLevel >= this.minLevel || Log.isLoggable(tag, logLevel);
        }

}
