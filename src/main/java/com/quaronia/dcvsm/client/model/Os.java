/*
 * Copies family, name, version, kernel version and build number from the Swagger Os model into a
 * Lombok value class.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Os {

	/**
	 * The argument is dereferenced, so it must be non-null.
	 */
	public static Os from(io.swagger.client.model.Os swaggerOs) {
		return new Os().family(swaggerOs.getFamily()).name(swaggerOs.getName()).version(swaggerOs.getVersion())
				.kernelVersion(swaggerOs.getKernelVersion()).buildNumber(swaggerOs.getBuildNumber());
	}

	private String family;
	private String name;
	private String version;
	private String kernelVersion;
	private String buildNumber;
}
