package com.raldanor.server.processor;

import com.raldanor.source.Source;

/**
 * The post-processor of the kernel, configured by ${EF_ROOT}/conf/processor.conf (or the file
 * that ef.processor.conf names). Nothing hands it an answer to process yet.
 */
public class RaldaNorPostProcessor {

    private final Source configuration;

    public RaldaNorPostProcessor(final Source configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "RaldaNorPostProcessor(" + configuration + ")";
    }
}
