package org.brivobex.data.consumer.rpc;

import java.util.Objects;

import org.brivobex.core.contract.DataProducer;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.exceptions.DataProducerNotFoundException;

public interface ConsumerRpcServiceFactory {

	/**
	 * 创建一个指定服务类型的实例。
	 * 
	 * @param serviceInterface   服务类型
	 * 
	 * @return 服务类型的实例
	 */
	default <T> T newInstance(Class<? extends T> serviceInterface) {
		// The cast selects the String overload, since a bare null would be ambiguous with the
		// DataProducer one. A null URL makes the target come from the protocol.
		return newInstance(serviceInterface, (String) null);
	}

	/**
	 * 创建一个指定服务类型的实例。
	 * 
	 * @param serviceInterface  服务类型
	 * @param url   表示服务目标的 URL，若为 {@code null} 则从 {@code protocol} 中获取。
	 * 
	 * @return 服务类型的实例
	 */
	<T> T newInstance(Class<? extends T> serviceInterface, String url);

	/**
	 * 创建一个指定服务类型的实例。
	 * 
	 * @param serviceInterface  服务类型
	 * @param producer  数据生产方
	 * 
	 * @return 服务类型的实例
	 */
	default <T> T newInstance(Class<? extends T> serviceInterface, DataProducer producer) {
	    // A missing producer fails as not found here. Passing it on as a null URL would quietly
	    // fall back to the protocol's URL.
	    if (Objects.isNull(producer)) {
	        throw new DataProducerNotFoundException();
	    }
		return newInstance(serviceInterface, producer.getServiceUri());
	}

	/**
	 * 使用指定的 DataQueryProtocol 参数创建一个默认的 ConsumerRpcServiceFactory 实例。
	 * 
	 * @param protocol
	 *            数据查询协议对象
	 * 
	 * @return ConsumerRpcServiceFactory 实例
	 */
	static ConsumerRpcServiceFactory defaultFactory(DataQueryProtocol protocol) {

		return new DefaultConsumerRpcServiceFactory(protocol);
	}
}
