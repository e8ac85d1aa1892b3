package org.elasticsearch.sb.plugin.river.jdbc;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.river.River;

public class JDBCRiverModule extends AbstractModule {

    /**
     * Configures a Guice injector module to bind a River instance.
     */
    @Override
    protected void configure() {
        bind(River.class).to(JDBCRiver.class).asEagerSingleton();
    }
}
