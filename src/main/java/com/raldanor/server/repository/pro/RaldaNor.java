package com.raldanor.server.repository.pro;

import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.xml.DocParser;

/**
 * The professional edition's engine; it runs services as the standard one does.
 */
public class RaldaNor extends com.raldanor.server.repository.std.RaldaNor {

    public RaldaNor(final ServiceDefinitionStore store, final ServiceFactory serviceFactory,
        final ServiceExecutor serviceExecutor, final DocParser parser) {
        super(store, serviceFactory, serviceExecutor, parser);
    }
}
