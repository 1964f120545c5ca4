package org.brivobex.utils.log;

/**
 * 日志提供者。A caller may set its own through DataQueryProtocol.setLogger.
 */
public interface Logger {

    /**
     * 默认日志提供者，由 slf4j 输出。
     *
     * @return 日志提供者
     */
    static Logger defaultLogger() {
        return Slf4jLogger.instance;
    }

    void info(String message);

    void error(Throwable cause);
}
