/*
 * Merges a Swagger CPU info object and a load average object into one flat Lombok value class, so
 * a CPU's identity and its one, five and fifteen minute loads are kept together.
 */
package com.quaronia.dcvsm.client.model;

import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Cpu {

	/**
	 * Both arguments are dereferenced, so each must be non-null; values are copied field by field
	 * through chained fluent setters.
	 */
	public static Cpu from(CpuInfo swaggerCpuInfo, CpuLoadAverage swaggerCpuLoadAvg) {
		return new Cpu().vendor(swaggerCpuInfo.getVendor()).modelName(swaggerCpuInfo.getModelName())
				.architecture(swaggerCpuInfo.getArchitecture()).numberOfCpus(swaggerCpuInfo.getNumberOfCpus())
				.physicalCoresPerCpu(swaggerCpuInfo.getPhysicalCoresPerCpu())
				.loadAverageOneMinute(swaggerCpuLoadAvg.getOneMinute())
				.loadAverageFiveMinutes(swaggerCpuLoadAvg.getFiveMinutes())
				.loadAverageFifteenMinutes(swaggerCpuLoadAvg.getFifteenMinutes());
	}

	private String vendor;
	private String modelName;
	private String architecture;
	private Integer numberOfCpus;
	private Integer physicalCoresPerCpu;
	private Float loadAverageOneMinute;
	private Float loadAverageFiveMinutes;
	private Float loadAverageFifteenMinutes;

}
