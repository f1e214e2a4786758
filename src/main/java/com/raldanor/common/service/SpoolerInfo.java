package com.raldanor.common.service;

/**
 * Where and how the spoolers of a service are made: the service definitions' spooler information,
 * under the name the kernel uses.
 */
public interface SpoolerInfo extends com.raldanor.model.service.SpoolerInfo {
}
