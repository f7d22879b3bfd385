package com.elrono.print.service;

/**
 * Every call is a no-op, though callers still build the message strings.
 */
class Logger {
    public static void d(String tag, String message) {
        // NOTE: left empty on purpose, logging is disabled
    }
}
