/*
 * Samples CPU figures for one server through a ServerInfo and renders them as XML views. The
 * constructor stores the ServerInfo before it builds the single load-average data source and one
 * area graph per configured time interval, because the graph names use the host. When the server
 * status is OK, updateData stores the load average in the data source and keeps the CPU load
 * percentage only in a field. toElem then shows the load average and a 0–100 bar chart of the CPU
 * load, while toHistoricalElem lists the graphs.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contains information about {@code cpu}.
 */
public class Cpu extends AbstractResource {

	private final ServerInfo serverInfo;

	/**
	 * Current CPU load as a percentage, held only in memory; it stays 0.0 until the first
	 * successful updateData, as updateData(FetchData) does not restore it.
	 */
	private Double cpuLoad = 0.0;

	private DataSource loadAvgDs;

	private static final String LOAD = "load";
	private static final String LOAD_COLOR = "3399CC";
	private static final Integer PERCENT_FACTOR = 100;
	
	public Cpu(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
		super(raldanor, "cpu");

		// Must be set before initializeGraphList, which reads the host name from it.
		this.serverInfo = serverInfo;
		initializeDsList();
		initializeGraphList();
	}
	
	/**
	 * Helper method for initializing {@link DataSource} objects.
	 */
	private void initializeDsList() {

		this.loadAvgDs = new DataSource(
				DataSource.createDsName(getName(), LOAD), LOAD_COLOR,
				Configuration.getHeartbeat(getRaldanor()));

		// Add to list of data sources.
		getDsList().add(this.loadAvgDs);
	}

	/**
	 * Helper method for initializing {@link Graph}s.
	 */
	private void initializeGraphList() {

		// Configure graphs.
		for (final int timeInterval : Configuration
				.getGraphTimeIntervals(getRaldanor())) {
			// Every graph is named host_dsName and plots the whole data source list, which at this
			// point holds only the load-average source.
			final Graph loadAvgGraph = new Graph(Utils
					.getStatisticsSpoolerPath(getRaldanor()), getGraphName(
					getServerInfo().getHost(), getLoadAvgDs().getName()),
					getDsList(), getRaldanor(), timeInterval,
					Graph.GraphType.AREA, "Runnables (1m)");
			/* It avoids having decimal yGrid number in view. */
			loadAvgGraph.setUseIntegerYGrid(true);
			getGraphList().add(loadAvgGraph);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateData() {
		getLog().debug("Updating Cpu data.");

		// When the status is not OK, the previous load average and cpuLoad are kept and only a
		// warning is logged.
		if (checkServerinfoStatus()) {
			final double loadAvg = this.getServerInfo().getSystemLoadAverage();

			/* Get percentage as integer */
			final DecimalFormat numberFormat = new DecimalFormat("#.##",
					DecimalFormatSymbols.getInstance(Locale.ENGLISH));

			// The load is rounded to two decimals before scaling, and the English symbols keep '.'
			// as the decimal separator so Double.valueOf can parse the text; for example 0.4567
			// formats as "0.46" and becomes 46.0.
			cpuLoad = Double.valueOf(numberFormat.format(this.getServerInfo()
					.getSystemCpuLoad())) * PERCENT_FACTOR;

			getLog().debug(
					"Updating data with the following information: loadAvg ("
							+ loadAvg + "), cpuLoad (" + cpuLoad + ")");
			setLoadAvg(loadAvg);
		} else {
			getLog().warn(
					"Server " + serverInfo.getHost() + " is unavailable.");
		}
	}

	private boolean checkServerinfoStatus() {
		return ServerInfo.Status.OK == this.serverInfo.getStatus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateData(final FetchData data) {
		// No-op.
	}

	public Node toHistoricalElem(final Document document) {
		final Element viewElem = XmlUtils.createViewElem(document, getName());
		for (Graph graph : getGraphList()) {
			viewElem.appendChild(graph.toElem(document));
		}
		return viewElem;
	}

	public Node toElem(final Document document) {
		final Element viewElem = XmlUtils.createViewElem(document, getName());
		// Status is checked again at render time, so an unavailable server shows a warning instead
		// of stale values.
		if (checkServerinfoStatus()) {
			viewElem.appendChild(XmlUtils.createDataItemElem(document,
					"load-avg",
					"load-average", String.valueOf(getLoadAvg())));
			viewElem.appendChild(createChartElement(document));
		} else {
			viewElem.appendChild(XmlUtils.createWarningElem(document,
					"Server Unavailable"));
		}
		return viewElem;
	}

	/** Creates chart element for this resource. */
	private Element createChartElement(Document document) {

		// intValue truncates, so a load of 45.99 shows as 45 %.
		final String[] seriesNames = { "Current Load: "
				+ cpuLoad.intValue() + " %" };
		final String[] seriesValues = { String.valueOf(this.cpuLoad.intValue()) };
		final String[] colors = { getLoadAvgDs().getChartColorStr() };

		final BarChart chart = new BarChart("cpu", BarChart.BarsPosition.STACKED,
				seriesValues, seriesNames, colors, getRaldanor());

		// Label interval and maximum both equal 100, so the bar spans a fixed 0–100 percent scale.
		chart.setValLabelsInterval(PERCENT_FACTOR);
		chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
		chart.setMax(PERCENT_FACTOR);

		final Element chartElem = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.appendChild(chart.toXmlElement(document));
		return chartElem;
	}

	// 
	// Getters & Setters.

	public void setLoadAvg(Double loadAvgValue) {
		getLoadAvgDs().setValue(loadAvgValue);
	}

	public Double getLoadAvg() {
		return getLoadAvgDs().getValue();
	}

	public DataSource getLoadAvgDs() {
		return loadAvgDs;
	}

	public void setLoadDs(DataSource loadDs) {
		this.loadAvgDs = loadDs;
	}

	private ServerInfo getServerInfo() {
		return serverInfo;
	}
}
