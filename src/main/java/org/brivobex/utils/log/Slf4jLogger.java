/*
 * Logger backed by one shared slf4j logger named after the Logger interface.
 */
package org.brivobex.utils.log;

import org.slf4j.LoggerFactory;

/**
 * 默认日志提供者：委托给 slf4j。
 */
final class Slf4jLogger implements Logger {

    static final Slf4jLogger instance = new Slf4jLogger();

    private final org.slf4j.Logger log = LoggerFactory.getLogger(Logger.class);

    private Slf4jLogger() {
    }

    @Override
    public void info(String message) {
        log.info(message);
    }

    @Override
    public void error(Throwable cause) {
        // String.valueOf turns a null message into the text "null", so a cause without a message
        // still logs with its stack trace.
        log.error(String.valueOf(cause.getMessage()), cause);
    }
}
