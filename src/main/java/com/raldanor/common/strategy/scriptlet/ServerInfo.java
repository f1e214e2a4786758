package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.google.common.annotations.VisibleForTesting;
import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

/**
 * Local representation of the JVM hosting EF
 */
public class ServerInfo implements Serializable {

	/**
	 * OK is set only once retrieveData has read every value; ERROR is set only by newErrorServer.
	 */
	public enum Status {
		OK,
		ERROR;
	}
	
	/**
	 * Fixed so that serialized instances stay compatible; change it only when the field layout
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 7400403175765218588L;
	
	/**
	 * Every factory sets this, so instances obtained through them never have a null status.
	 */
	private Status status;

	/**
	 * Static factory method
	 * 
	 * @return a new local ServerInfo instance
	 */
	public static ServerInfo newLocalServer() {
		// Uses the located provider's local member as the host name.
		return newLocalServer(Utils.locate(DistributedDataStructureProvider.class));
	}

	/**
	 * Static factory method
	 * 
	 * @param ddsp a DistributedDataStructureProvider instance
	 * @return a new local ServerInfo instance
	 */
	public static ServerInfo newLocalServer(DistributedDataStructureProvider ddsp) {
		// The host comes from the distributed provider. The values below are read once here and
		// never refreshed, so the instance is a point-in-time snapshot.
		ServerInfo si = new ServerInfo(ddsp.getLocalMember());
		// Heap usage is read as its own MemoryUsage snapshot, separate from the memory bean used
		// for the finalization count.
		si.retrieveData(ManagementFactory.getRuntimeMXBean(), 
						ManagementFactory.getMemoryMXBean().getHeapMemoryUsage(),
						ManagementFactory.getMemoryMXBean(),
						ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));
		return si;
	}

	/**
	 * Static factory method
	 * 
	 * @param host the host name
	 * @return a new ServerInfo instance in error status
	 */
	public static ServerInfo newErrorServer(String host) {
		// Only host and status are set. Numeric fields stay 0 and strings stay null, so callers
		// should check getStatus before reading metrics.
		ServerInfo si = new ServerInfo(host);
		si.status = Status.ERROR;
		return si;
	}

	private final String host;
	
	/**
	 * The ServerInfo constructor 
	 * 
	 * @param host EF server's host
	 */
	private ServerInfo(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return the uptime
	 */
	public long getUptime() {
		return uptime;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the vmName
	 */
	public String getVmName() {
		return vmName;
	}

	/**
	 * @return the vmVendor
	 */
	public String getVmVendor() {
		return vmVendor;
	}

	/**
	 * @return the vmVersion
	 */
	public String getVmVersion() {
		return vmVersion;
	}

	/**
	 * @return the specName
	 */
	public String getSpecName() {
		return specName;
	}

	/**
	 * @return the specVendor
	 */
	public String getSpecVendor() {
		return specVendor;
	}

	/**
	 * @return the specVersion
	 */
	public String getSpecVersion() {
		return specVersion;
	}
	
	/**
	 * @return the heapMax
	 */
	public long getHeapMax() {
		return heapMax;
	}

	/**
	 * @return the heapUsed
	 */
	public long getHeapUsed() {
		return heapUsed;
	}

	/**
	 * @return the heapCommitted
	 */
	public long getHeapCommitted() {
		return heapCommitted;
	}

	/**
	 * @return the heapInitial
	 */
	public long getHeapInitial() {
		return heapInitial;
	}

	/**
	 * @return the objectPendingFinalizationCount
	 */
	public int getObjectPendingFinalizationCount() {
		return objectPendingFinalizationCount;
	}

	/**
	 * 
	 * @return the system load average for the last minute
	 */
	public double getSystemLoadAverage() {
		return systemLoadAverage;
	}

	/**
	 * @return the freePhysicalMemory
	 */
	public long getFreePhysicalMemory() {
		return freePhysicalMemory;
	}

	/**
	 * @return the processCpuTime
	 */
	public long getProcessCpuTime() {
		return processCpuTime;
	}

	/**
	 * @return the committedVirtualMemorySize
	 */
	public long getCommittedVirtualMemorySize() {
		return committedVirtualMemorySize;
	}

	/**
	 * @return the freeSwapSpaceSize
	 */
	public long getFreeSwapSpaceSize() {
		return freeSwapSpaceSize;
	}

	/**
	 * @return the totalPhysicalMemorySize
	 */
	public long getTotalPhysicalMemorySize() {
		return totalPhysicalMemorySize;
	}

	/**
	 * @return the totalSwapSpaceSize
	 */
	public long getTotalSwapSpaceSize() {
		return totalSwapSpaceSize;
	}

	/**
	 * @return the processCpuLoad
	 */
	public double getProcessCpuLoad() {
		return processCpuLoad;
	}
	
	/**
	 * @return the systemCpuLoad
	 */
	public double getSystemCpuLoad() {
		return systemCpuLoad;
	}

	/**
	 * This is a non-static inner class, so it can only be created through an enclosing ServerInfo
	 * instance, as in newServerInfoException.
	 */
	@SuppressWarnings("serial")
	public class ServerInfoException extends Exception {

		public ServerInfoException(String message, Throwable th) {
			super(message, th);
		}
	}
	
	/**
	 * Package-private for tests
	 */
	@VisibleForTesting
	ServerInfoException newServerInfoException(String message, Throwable th) {
		return new ServerInfoException(message, th);
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/*
	 * Data structure population section.
	 */
	private long uptime;
	private long startTime;
	private String vmName;
	private String vmVendor;
	private String vmVersion;
	private String specName;
	private String specVendor;
	private String specVersion;
	private long heapMax;
	private long heapUsed;
	private long heapCommitted;
	private long heapInitial;
	private int objectPendingFinalizationCount;
	private double systemLoadAverage;
	private long freePhysicalMemory;
	private long processCpuTime;
	private long committedVirtualMemorySize;
	private long freeSwapSpaceSize;
	private long totalPhysicalMemorySize;
	private long totalSwapSpaceSize;
	private double processCpuLoad;
	private double systemCpuLoad;

	/**
	 * Assigns status last, so an instance marked OK has every field filled. If any bean call
	 * throws, the exception leaves newLocalServer and no instance is returned.
	 */
	private void retrieveData(
			RuntimeMXBean rtProxy, 
			MemoryUsage usage,
			MemoryMXBean memoryMxBean,
			OperatingSystemMXBean platformMXBean) {
		// Uptime and start time are in milliseconds; the start time is since the epoch.
		this.uptime = rtProxy.getUptime();
		this.startTime = rtProxy.getStartTime();
		this.vmName = rtProxy.getVmName();
		this.vmVendor = rtProxy.getVmVendor();
		this.vmVersion = rtProxy.getVmVersion();
		this.specName = rtProxy.getSpecName();
		this.specVendor = rtProxy.getSpecVendor();
		this.specVersion = rtProxy.getSpecVersion();
		
		// getMax is -1 when the heap maximum is undefined.
		this.heapMax = usage.getMax();
		this.heapUsed = usage.getUsed();
		this.heapCommitted = usage.getCommitted();
		this.heapInitial = usage.getInit();
		this.objectPendingFinalizationCount = memoryMxBean.getObjectPendingFinalizationCount();
		// CPU loads are fractions in 0.0 to 1.0, or negative when the platform cannot provide
		// them.
		this.processCpuLoad = platformMXBean.getProcessCpuLoad();
		this.systemCpuLoad = platformMXBean.getSystemCpuLoad();
		
		// This is negative when the load average is unavailable, for example on platforms that do
		// not report it.
		this.systemLoadAverage = platformMXBean.getSystemLoadAverage();
		this.freePhysicalMemory = platformMXBean.getFreePhysicalMemorySize();
		// Process CPU time is in nanoseconds, or -1 if unsupported.
		this.processCpuTime = platformMXBean.getProcessCpuTime(); 
		this.committedVirtualMemorySize = platformMXBean.getCommittedVirtualMemorySize();
		this.freeSwapSpaceSize = platformMXBean.getFreeSwapSpaceSize();
		this.totalPhysicalMemorySize = platformMXBean.getTotalPhysicalMemorySize();
		this.totalSwapSpaceSize = platformMXBean.getTotalSwapSpaceSize();

		this.status = Status.OK;
	}
}
