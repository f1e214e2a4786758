/*
 * Copies region, instance type and instance id from the generated Swagger Aws model into a Lombok
 * value class with chainable fluent setters.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Aws {

	public static Aws from(io.swagger.client.model.Aws swaggerAws) {
		return new Aws().region(swaggerAws.getRegion()).ec2InstanceType(swaggerAws.getEc2InstanceType())
				.ec2InstanceId(swaggerAws.getEc2InstanceId());
	}

	private String region;
	private String ec2InstanceType;
	private String ec2InstanceId;
}
