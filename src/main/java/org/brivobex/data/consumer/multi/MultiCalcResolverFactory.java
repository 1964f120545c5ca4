/*
 * Lazily builds one shared factory that maps resolver type names to suppliers and hands resolvers
 * to callers. The first defaultFactory call runs double-checked initialisation: it creates a
 * configuration, registers the default supplier on it, then publishes the instance. getResolver
 * always asks for the "default" type, so FDataMultiCalcResolver serves every request. If no
 * supplier were registered under that type, it would throw MultiCalcException instead of returning
 * null.
 */
package org.brivobex.data.consumer.multi;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.brivobex.core.contract.DataContract;
import org.brivobex.data.consumer.domain.QueryContext;
import org.brivobex.data.consumer.multi.fd.FDataMultiCalcResolver;
import org.brivobex.utils.StringUtils;

public final class MultiCalcResolverFactory {
	public static final String typeDefault = "default";

	/**
	 * Read without a lock on every defaultFactory call, so it must be volatile for the
	 * double-checked pattern in onInit to see a fully configured factory.
	 */
	private static volatile MultiCalcResolverFactory factory;
	private final FactoryConfiguration configuration;

	private static final class FactoryConfiguration {

		private final Map<String, Supplier<MultiCalcResolver>> supplies = new ConcurrentHashMap<>();

		FactoryConfiguration() { }

		/**
		 * Rejects a null or empty type name and a null supplier; registering the same type again
		 * replaces the earlier supplier.
		 */
		void addSupplier(final String resolverType, final Supplier<MultiCalcResolver> supplier) {
			if (StringUtils.isNullOrEmpty(resolverType)) {
				throw new IllegalArgumentException("resolverType is required !");
			} else if (Objects.isNull(supplier)) {
				throw new NullPointerException("supplier");
			} else { this.supplies.put(resolverType, supplier); }
		}

		/**
		 * Returns null for an unknown type; otherwise it calls the supplier on each lookup, and
		 * the default supplier returns the shared FDataMultiCalcResolver instance.
		 */
		MultiCalcResolver getResolver(final String resolverType) {
			Supplier<MultiCalcResolver> supplier = supplies.get(resolverType);
			if (Objects.isNull(supplier)) { return null; }
			else { return supplier.get(); }
		}
	}

	private static void onInit() {
		if (Objects.isNull(MultiCalcResolverFactory.factory)) {
			synchronized (MultiCalcResolverFactory.class) {
				if (Objects.isNull(MultiCalcResolverFactory.factory)) {
					FactoryConfiguration cfg = new FactoryConfiguration();
					// publish only after configuration is complete
					MultiCalcResolverFactory created = new MultiCalcResolverFactory(cfg);
					created.onConfig(cfg);
					MultiCalcResolverFactory.factory = created;
				}
			}
		}
	}

	public static MultiCalcResolverFactory defaultFactory() {
		MultiCalcResolverFactory.onInit();
		return MultiCalcResolverFactory.factory; }

	private MultiCalcResolverFactory(final FactoryConfiguration configuration) {
		this.configuration = configuration;
	}

	private void onConfig(final FactoryConfiguration configuration) {
		configuration.addSupplier(typeDefault, FDataMultiCalcResolver::getDefault);
	}

	/**
	 * The contract and query context are not consulted; the lookup is fixed to the default type.
	 */
	public MultiCalcResolver getResolver(final DataContract contract, final QueryContext context) {
		MultiCalcResolver resolver = this.configuration.getResolver(typeDefault);
		if (Objects.isNull(resolver)) {
			throw new MultiCalcException("多方计算方式不支持 !");
		} else { return resolver; }
	}
}
