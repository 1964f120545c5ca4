package org.brivobex.utils.rpc;

/**
 * RPC 服务实例工厂。
 */
public interface RpcServiceFactory {

    /**
     * 创建一个指定服务类型的实例。
     *
     * @param serviceInterface 服务类型（接口）
     * @return 服务类型的实例
     */
    <T> T newInstance(Class<? extends T> serviceInterface);
}
