package org.brivobex.utils.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 非阻塞异步服务：调用方 {@link #append} 后立即返回，队列中的对象由一个工作线程逐个
 * {@link #process}。The queue exists from construction, so a subclass may append before the
 * task is started; the loop itself runs once {@link TaskDispatcherServer#newTask} starts it.
 */
public abstract class NonBlockingAsyncServer {

    private final BlockingQueue<NonBlockingObject> queue = new LinkedBlockingQueue<>();

    private volatile boolean running = true;

    /**
     * 追加一个待处理对象。
     *
     * @param object 待处理对象
     */
    protected void append(NonBlockingObject object) {
        queue.add(object);
    }

    /**
     * 在工作线程上处理一个对象。
     *
     * @param object 待处理对象
     */
    protected abstract void process(NonBlockingObject object);

    /**
     * 结束工作循环：正在处理的对象处理完后不再取下一个。TaskDispatcherServer also interrupts
     * the worker so that a wait on the empty queue ends.
     */
    protected void onShutdown() {
        running = false;
    }

    /**
     * 丢弃队列中尚未处理的对象。
     */
    protected void onClear() {
        queue.clear();
    }

    /**
     * 工作循环，直到 onShutdown。An exception from process does not end the loop.
     */
    final void loop() {
        while (running) {
            final NonBlockingObject object;
            try {
                object = queue.take();
            } catch (InterruptedException e) {
                // Interrupted by shutdown; the loop condition decides.
                continue;
            }
            try {
                process(object);
            } catch (Exception ignored) {
                // 单个对象的失败不影响后续处理
            }
        }
    }
}
