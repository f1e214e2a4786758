package com.ef.statistics.rrd;

import java.awt.Color;

import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;

/**
 * Wrapper for a {@link DsDef} with additional fields that are necessary 
 * for the plugin to create accurate charts and to map properly the object-oriented data model
 * used to produce valid XML to the XSLT.
 *
 */
public class DataSource {
	/** Max characters allowed for the Data Source prefix. */
	private static final int PREFIX_MAX_LENGTH = 5;
	/** Max characters allowed for the Data Source ID. */
	private static final int NAME_MAX_LENGTH = 20;
	private static final String NAME_SEPARATOR = ".";

	/** ID of this data source. */
	private String name;
	private int heartbeat;
	private String chartColor;
	private Double value;

	private DsDef definition;

	/**
	 * Standard instantiation method.
	 * 
	 * @param dsName Label of Data Source.
	 * @param dsChartColor Chart color.
	 * @param heartbeat Data stream heartbeat.
	 */
	public DataSource(String dsName, String dsChartColor, int heartbeat) {
		// Names longer than NAME_MAX_LENGTH are cut to their first 20 characters before the DsDef
		// is built, so getName() and the definition share one name. A null name throws
		// NullPointerException.
		this.name = checkDsName(dsName);
		this.heartbeat = heartbeat;
		this.chartColor = dsChartColor;
		// GAUGE stores each sample as given rather than as a rate. Values below 0 are out of
		// range, and NaN sets no upper bound.
		this.definition = new DsDef(name, DsType.GAUGE, getHeartbeat(), 0,
				Double.NaN);
		// Starts at 0 so getValue() is never null until a setter stores null.
		this.value = 0D;
	}

	/**
	 * Constructor using the default (black) chart color.
	 * 
	 * @param dsName Data source label.
	 * @param heartbeat Data stream heartbeat.
	 */
	public DataSource(String dsName, int heartbeat) {
		// Without a color argument the chart color is black ("000000").
		this.name = checkDsName(dsName);
		this.chartColor = "000000";
		this.definition = new DsDef(name, DsType.GAUGE, heartbeat, 0,
				Double.NaN);
		this.value = 0D;
	}

	/**
	 * Keeps at most NAME_MAX_LENGTH characters. For example, a 25-character name keeps its first
	 * 20, and shorter names are returned unchanged.
	 */
	private String checkDsName(String dsName) {
		String filteredDsName;
		if (dsName.length() > NAME_MAX_LENGTH) {
			filteredDsName = dsName.substring(0, NAME_MAX_LENGTH);
		} else {
			filteredDsName = dsName;
		}
		return filteredDsName;
	}

	/**
	 * Builds "prefix.datasource": for example, "repository" and "used" give "repos.used". Only the
	 * prefix is shortened here; the whole name is cut to 20 characters later by the constructor.
	 */
	public static String createDsName(String resource, String datasource) {
		return getDsPrefix(resource) + NAME_SEPARATOR + datasource;
	}

	public static String getDsPrefix(String resource) {
		String prefix;
		if (resource.length() > PREFIX_MAX_LENGTH) {
			prefix = resource.substring(0, PREFIX_MAX_LENGTH);
		} else {
			prefix = resource;
		}
		return prefix;
	}

	// Getters and Setters ****************************************************/

	public String getName() {
		return name;
	}

	/**
	 * Changes only this field; the DsDef keeps the name it was built with.
	 */
	public void setName(String name) {
		this.name = name;
	}

	private int getHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(int heartbeat) {
		this.heartbeat = heartbeat;
	}

	public String getChartColorStr() {
		return chartColor;
	}

	public void setChartColor(String chartColor) {
		this.chartColor = chartColor;
	}

	/**
	 * The stored color must be six hex digits without '#'. Anything else makes Color.decode throw
	 * NumberFormatException.
	 */
	public Color getChartColor() {
		return Color.decode("#" + chartColor);
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double dsValue) {
		this.value = dsValue;
	}

	public void setValue(Long dsValue) {
		// A null Long throws NullPointerException when it is unboxed.
		value = new Double(dsValue);
	}

	public void setValue(int dsValue) {
		value = new Double(dsValue);
	}

	public DsDef getDefinition() {
		return definition;
	}

	public void setDefinition(DsDef definition) {
		this.definition = definition;
	}

}
