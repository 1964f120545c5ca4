package org.brivobex.utils.rpc;

import java.lang.reflect.InvocationHandler;

/**
 * RPC 服务代理的调用处理器：服务实例上的每次方法调用都交给它。
 */
public interface RpcServiceInvokeHandler extends InvocationHandler {
}
