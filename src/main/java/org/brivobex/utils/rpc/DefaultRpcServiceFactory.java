/*
 * Creates service instances as dynamic proxies that route every method call to one shared handler.
 */
package org.brivobex.utils.rpc;

import java.lang.reflect.Proxy;

/**
 * RPC 服务工厂的默认实现：服务实例是一个 {@link Proxy}，其调用全部交给处理器。
 */
public class DefaultRpcServiceFactory implements RpcServiceFactory {

    private final RpcServiceInvokeHandler handler;

    public DefaultRpcServiceFactory(RpcServiceInvokeHandler handler) {
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<? extends T> serviceInterface) {
        // The proxy uses the interface's own class loader; Proxy rejects a type that is not an
        // interface with IllegalArgumentException.
        return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{ serviceInterface }, handler);
    }
}
