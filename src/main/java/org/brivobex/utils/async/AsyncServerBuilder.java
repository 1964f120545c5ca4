package org.brivobex.utils.async;

/**
 * 标记一个可交给 {@link TaskDispatcherServer#newTask} 运行的异步服务。
 */
public interface AsyncServerBuilder {
}
