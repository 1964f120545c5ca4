package org.brivobex.utils.async;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 异步服务调度：每个服务在自己的守护线程上运行工作循环。{@link #shutdown()} stops every server
 * started here, process-wide.
 */
public final class TaskDispatcherServer {

    /**
     * 关闭时等待每个工作线程结束的最长时间（毫秒）。
     */
    private static final long joinTimeout = 1000;

    private static final Map<NonBlockingAsyncServer, Thread> tasks = new LinkedHashMap<>();

    private TaskDispatcherServer() {
    }

    /**
     * 在一个新的守护线程上启动服务的工作循环。
     *
     * @param server 异步服务
     * @return 同一个服务
     */
    public static synchronized <S extends NonBlockingAsyncServer & AsyncServerBuilder> S newTask(S server) {
        Thread thread = new Thread(server::loop, "async-" + server.getClass().getSimpleName());
        thread.setDaemon(true);
        tasks.put(server, thread);
        thread.start();
        return server;
    }

    /**
     * 关闭所有已启动的服务：先调用各自的 onShutdown，再中断并短暂等待其线程，然后忘记它们。
     */
    public static void shutdown() {
        final Map<NonBlockingAsyncServer, Thread> running;
        synchronized (TaskDispatcherServer.class) {
            running = new LinkedHashMap<>(tasks);
            tasks.clear();
        }
        // Called outside the lock, so an override that takes its own locks cannot deadlock with newTask.
        running.keySet().forEach(NonBlockingAsyncServer::onShutdown);
        running.values().forEach(Thread::interrupt);
        running.values().forEach(TaskDispatcherServer::join);
    }

    private static void join(Thread thread) {
        try {
            thread.join(joinTimeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
