package com.ef.statistics.resources;

import com.ef.statistics.Utils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.rrd4j.core.FetchData;

/**
 * Common superclass for all the resources.
 */
public abstract class AbstractResource {

	/** Name of this resource. */
	private String name;

	/** Raldanor environment. */
	private ScriptletEnvironment raldanor;

	/** List of {@link DataSource} objects for this resource. */
	private List<DataSource> dsList;

	/** List of {@link Graph}s for this resource. */
	private List<Graph> graphList;

	/**
	 * Both lists start empty and mutable. Subclass constructors fill them.
	 */
	public AbstractResource(ScriptletEnvironment raldanor, String name) {
		this.raldanor = raldanor;
		this.name = name;
		this.dsList = new ArrayList<DataSource>();
		this.graphList = new ArrayList<Graph>();
	}
	
	/**
	 * It conducts any data source modifications that are needed prior to
	 * an update
	 */
	public abstract void updateData();
	
	/**
	 * Update {@link DataSource} objects with the values retrieved from the
	 * given {@link FetchData}.
	 * 
	 * @param data {@link FetchData} used for updating the {@link DataSource} values.
	 */
	public abstract void updateData(FetchData data);

	/**
	 * Retrieves a value from the given {@link FetchData} using the name of the
	 * data source.
	 * 
	 * @param data {@link FetchData} used for retrieving the desired value
	 * @param dsName {@link DataSource#getName()}
	 * @return value associated with the given name and {@link FetchData}
	 */
	protected static double retrieveValue(FetchData data, final String dsName) {

		// Only the first value of the fetched series is used.
		final double[] values = data.getValues(dsName);

		// An empty series is rejected, and callers catch this to mark the data source as
		// unreadable.
		if (Utils.isEmpty(values)) {
			throw new IllegalArgumentException();
		}

		return values[0];
	}

	/**
	 * Returns the graph name given a prefix and a suffix.
	 * 
	 * @param prefix graph prefix
	 * @param suffix graph suffix
	 * @return graph name given a prefix and a suffix.
	 */
	protected String getGraphName(final String prefix,
			final String suffix) {
		// For example, prefix "a" and suffix "b" give "a_b".
		return prefix + "_" + suffix;
	}

	// 
	// Getters & Setters.

	protected String getName() {
		return name;
	}

	public ScriptletEnvironment getRaldanor() {
		return raldanor;
	}

	/**
	 * Returns the live list, so additions by callers change this resource.
	 */
	public List<DataSource> getDsList() {
		return dsList;
	}

	public List<Graph> getGraphList() {
		return graphList;
	}

	protected Log getLog() {
		// Looks up the logger on every call, named after the concrete subclass.
		return getRaldanor().getLog(this.getClass().getName());
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRaldanor(ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	public void setDsList(List<DataSource> dsList) {
		this.dsList = dsList;
	}

	public void setGraphList(List<Graph> graphList) {
		this.graphList = graphList;
	}
}
