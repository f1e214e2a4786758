/*
 * Copies vendor and model name from the Swagger Gpu model into a Lombok value class with chainable
 * fluent setters.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Gpu {

	public static Gpu from(io.swagger.client.model.Gpu swaggerGpu) {
		return new Gpu().vendor(swaggerGpu.getVendor()).modelName(swaggerGpu.getModelName());
	}

	private String vendor;
	private String modelName;
}
