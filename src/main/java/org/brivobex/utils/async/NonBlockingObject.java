package org.brivobex.utils.async;

/**
 * 可放入 {@link NonBlockingAsyncServer} 队列的对象（标记接口）。
 */
public interface NonBlockingObject {
}
