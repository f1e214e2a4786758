package com.ef.statistics.rrd;

import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.JVM;
import com.ef.statistics.resources.Memory;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RRD manager related to the RaldaNor single instance usage statistics.
 *
 */
public class EfRemoteRRDb extends AbstractRRDb {

	private final Cpu cpu;
	private final Memory memory;
	private final JVM jvm;
	private final ServerInfo serverInfo;

	/**
	 * Construct a new RRD manager.
	 * 
	 * @param raldanor Scriptlet instance.
	 * @param rrdFile Name of the output file.
	 * @param serverInfo Information about the server.
	 */
	public EfRemoteRRDb(ScriptletEnvironment raldanor, String rrdFile,
			ServerInfo serverInfo) {
		// Each resource registers its data sources into this RRD file in the order cpu, memory,
		// jvm.
		super(raldanor, rrdFile);
		cpu = new Cpu(getRaldanor(), serverInfo);
		memory = new Memory(getRaldanor(), serverInfo);
		jvm = new JVM(getRaldanor(), serverInfo);
		this.serverInfo = serverInfo;
		addRes(cpu);
		addRes(memory);
		addRes(jvm);
	}

	// XML View building ******************************************************/

	/**
	 * Create the XML element containing the usage statistics of a single RaldaNor
	 * instance.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the statistics.
	 */
	public Element createServerLoadElement(Document document) {
		// Fresh values are stored before the element is built, so the current load reflects this
		// call. The host attribute tells instances apart when several share one document.
		updateData(cpu, memory, jvm);
		Element groupElem = XmlUtils.createGroupElem(document, "remote-load",
				getRrdFileName(), serverInfo.getHost());
		groupElem.appendChild(jvm.toElem(document));
		groupElem.appendChild(cpu.toElem(document));
		groupElem.appendChild(memory.toElem(document));
		return groupElem;
	}

	/**
	 * Create the XML element containing information about the historical trend
	 * of the RaldaNor single instance usage.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the historical data.
	 */
	public Element createServerLoadHistoryElement(Document document) {
		// History shows only cpu and memory; JVM figures appear in the current load alone.
		createSpoolerInfoFile();

		Element groupElem = XmlUtils.createGroupElem(document, "remote-history",
				getRrdFileName(), serverInfo.getHost());
		groupElem.appendChild(cpu.toHistoricalElem(document));
		groupElem.appendChild(memory.toHistoricalElem(document));
		return groupElem;
	}

}
