package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that represents a chart element.
 *
 */
public class Graph {
	/** Maximum value up to which the Y axis is forced to integer steps. */
	private static final int YGRID_LIMIT = 10;
	/**
	 * With a limit of 10, this step gives integer ticks 0, 1, …, 10.
	 */
	private static final double YGRID_STEP = 1;

	public static final String NO_UNIT = "NONE";
	private static final String NAME_SEPARATOR = "-";

	private ScriptletEnvironment raldanor;
	/** Destination path. */
	private String destPath;
	/** Chart name. */
	private String name;
	/** Graph type. */
	private GraphType type;
	/** Measurement Label. */
	private String verticalLabel;
	/** List of data sources to draw on this graph. */
	private List<DataSource> dsList;
	/** Hours to consider for this Graph. */
	private int timeInterval;
	/** If true, use labels composed of integer digits. */
	private boolean useIntegerYGrid = false;
	/**
	 * A zero in either gridStep or labelFactor leaves the y-axis scale to rrd4j.
	 */
	private double gridStep = 0;
	private int labelFactor = 0;

	/**
	 * Standard constructor.
	 * 
	 * @param destPath Output path.
	 * @param name Chart name.
	 * @param dsList Data stream list.
	 * @param raldanor Reference to Scriptlet object.
	 * @param timeInterval Time interval to consider.
	 * @param type Graph type.
	 * @param verticalLabel Measurement label.
	 */
	public Graph(String destPath, String name, List<DataSource> dsList,
			ScriptletEnvironment raldanor, int timeInterval, GraphType type,
			String verticalLabel) {
		super();
		this.destPath = destPath;
		this.name = name;
		this.dsList = dsList;
		this.raldanor = raldanor;
		this.timeInterval = timeInterval;
		this.type = type;
		this.verticalLabel = verticalLabel;
	}

	/**
	 * Overloaded constructor to set the vertical label to NONE.
	 * 
	 * @param destPath Output path.
	 * @param name Chart name.
	 * @param dsList Data stream list.
	 * @param raldanor Reference to Scriptlet object.
	 * @param timeInterval Time interval to consider.
	 * @param type Graph type.
	 */
	public Graph(String destPath, String name, List<DataSource> dsList,
			ScriptletEnvironment raldanor, int timeInterval, GraphType type) {
		this(destPath, name, dsList, raldanor, timeInterval, type, NO_UNIT);
	}

	/**
	 * Render the chart image (format taken from the configuration)
	 * from a RRD database.
	 * 
	 * @param rrdPath
	 *            Path of the RRD database.
	 */
	public void toFile(String rrdPath) {
		// For example, name "cpu", interval 24 and extension "png" give "cpu-24.png". toElem must
		// build the same name.
		String imageName = getName() + NAME_SEPARATOR + getTimeInterval();
		RrdDb rrdDb = null;
		try {
			String fileName = imageName + "." + Configuration.getGraphImageExt(getRaldanor());
			Path imagePath = Paths.get(getDestPath(), fileName);
			// The chart is drawn into "tmp" + fileName and then moved over the real image, so
			// readers never see a half-written file.
			Path tmpPath = Paths.get(getDestPath(), "tmp" + fileName);
			getLog().debug("Creating chart: " + imagePath);

			File file = new File(rrdPath);
			if (file.exists()) {
				// Open the database read-only.
				rrdDb = new RrdDb(rrdPath, true);
				RrdGraphDef gDef = createRRDGraphDef(rrdPath);
				gDef.setFilename(tmpPath.toString());
				// The window ends at the last archive update, not at the current time. For
				// example, 24 hours spans 86400 seconds before that update.
				long fetchInterval = TimeUnit.HOURS.toSeconds(getTimeInterval());
				long fetchEnd = rrdDb.getLastArchiveUpdateTime();
				long fetchStart = fetchEnd - fetchInterval;
				gDef.setTimeSpan(fetchStart, fetchEnd);
				RrdGraph graph = createRRDGraph(gDef);
				// Render the graph onto an in-memory image.
				if (graph != null) {
					graph.render(new BufferedImage(Configuration.getGraphWidth(getRaldanor()),
											Configuration.getGraphHeight(getRaldanor()),
											BufferedImage.TYPE_INT_RGB).getGraphics());
				}
			}
			try {
				// If the RRD file is missing, nothing is drawn and this move normally fails. That
				// failure is logged only at debug level, and any previous image stays in place.
				Files.move(tmpPath, imagePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				getLog().debug("Moving of (" + tmpPath + ") on (" + imagePath + ") fails.", e);
			}

		} catch (IOException e) {
			getLog().debug("RRD graph (" + imageName + ") creation fails.", e);
		} finally {
			// The database is opened read-only and closed whether rendering succeeded or not.
			if (rrdDb != null) {
				try {
					rrdDb.close();
				} catch (IOException e) {
					getLog().error("Error closing the RRDb file (" + rrdPath + ")", e);
				}
			}
		}
	}

	/**
	 * Reads print line 0, which is the MAX of the first data source in dsList formatted with
	 * "%.0f". "NaN" (no data) counts as 0. When the maximum is at most 10, the graph is rebuilt
	 * with a fixed 0–10 scale in steps of 1, so small counts show whole-number ticks. If the
	 * rebuild fails, the first graph is returned.
	 */
	private RrdGraph createRRDGraph(RrdGraphDef gDef) {
		RrdGraph graph = null;
		try {
			graph = new RrdGraph(gDef);
			if (isUseIntegerYGrid()) {
				String[] printedLines = graph.getRrdGraphInfo().getPrintLines();
				String maxStr = printedLines[0];
				getLog().debug("max = (" + maxStr + ")");
				Integer max;
				if ("NaN".equals(maxStr)) {
					max = 0;
				} else {
					max = Integer.valueOf(maxStr);
				}
				if (max <= YGRID_LIMIT) {
					gDef.setMaxValue(YGRID_LIMIT);
					gDef.setValueAxis(YGRID_STEP, YGRID_LIMIT);
					try {
						graph = new RrdGraph(gDef);
					} catch (IOException e) {
						getLog().debug("Updating scale of RRDGraph fails.", e);
					}
				}
			}
		} catch (IOException e) {
			getLog().debug("RRD graph creation fails.", e);
		}

		return graph;
	}

	private RrdGraphDef createRRDGraphDef(String rrdPath) {
		RrdGraphDef gDef = new RrdGraphDef();
		// Graph configuration
		gDef.setWidth(Configuration.getGraphWidth(getRaldanor()));
		gDef.setHeight(Configuration.getGraphHeight(getRaldanor()));
		gDef.setImageFormat(Configuration.getGraphImageExt(getRaldanor()));
		// NO_UNIT marks "no vertical label".
		if (!NO_UNIT.equals(getVerticalLabel())) {
			gDef.setVerticalLabel(getVerticalLabel());
		}
		gDef.setShowSignature(false);
		gDef.setAntiAliasing(Boolean.TRUE);
		gDef.setTextAntiAliasing(Boolean.TRUE);
		gDef.setNoLegend(Boolean.TRUE);
		// Force the y-axis scale
		if (getGridStep() != 0 && getLabelFactor() != 0) {
			gDef.setValueAxis(getGridStep(), getLabelFactor());
		}
		// Lower limit is 0
		gDef.setMinValue(0);

		// Datasources definition
		for (DataSource dsEntry : getDsList()) {
			// Each graph-side name is the RRD data source name with "virtual_" in front. Two
			// entries with the same name would collide.
			String virtualDsName = "virtual_" + dsEntry.getName();
			// Reads the MAX consolidation, so the RRD file needs a MAX archive for each data
			// source.
			gDef.datasource(virtualDsName, rrdPath, dsEntry.getName(), ConsolFun.MAX);
			if (type == GraphType.AREA) {
				gDef.area(virtualDsName, dsEntry.getChartColor());
			} else if (type == GraphType.LINE) {
				gDef.line(virtualDsName, dsEntry.getChartColor(), 2);
			}
			// One print line per data source, in dsList order. createRRDGraph depends on line 0.
			gDef.print(virtualDsName, ConsolFun.MAX, "%.0f");
		}

		return gDef;
	}

	/**
	 * Produce a valid XML Element that references this graph.
	 * 
	 * @param document
	 *            Document that will contain the Element.
	 * @return Element containing information about this graph.
	 */
	public final Element toElem(Document document) {
		String imageNameComplete = getName() + NAME_SEPARATOR + getTimeInterval() + "." + Configuration.getGraphImageExt(raldanor);
		// The values are joined without URL encoding, so the file name and plugin name must
		// already be safe in a query string.
		String imageUrl = getRaldanor().getEnvironment().getProperty("EF_DOWNLOAD_URL")
				+ "?_spooler=" + getRaldanor().getEnvironment().getProperty("EF_SPOOLER_URI")
				+ "&_file=" + imageNameComplete
				+ "&_plugin=" + Utils.getPluginName();

		return XmlUtils.createGraphElem(document, getDsName(),
				getTimeInterval().toString(), getVerticalLabel(), imageUrl);
	}

	/**
	 * Keeps the part after the last underscore: "a_b_c" gives "c". A name without an underscore is
	 * returned whole.
	 */
	private String getDsName() {
		String dsName = getName();
		if (dsName.contains("_")) {
			dsName = dsName.substring(dsName.lastIndexOf("_") + 1);
		}
		return dsName;
	}

	public void setUseIntegerYGrid(boolean useIntegerYGrid) {
		this.useIntegerYGrid = useIntegerYGrid;
	}

	// Getters and Setters ****************************************************/

	public ScriptletEnvironment getRaldanor() {
		return raldanor;
	}

	protected Log getLog() {
		return getRaldanor().getLog(getClass().getName());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVerticalLabel() {
		return verticalLabel;
	}

	public void setVerticalLabel(String verticalLabel) {
		this.verticalLabel = verticalLabel;
	}

	public List<DataSource> getDsList() {
		return dsList;
	}

	public void setDsList(List<DataSource> dsList) {
		this.dsList = dsList;
	}

	public GraphType getType() {
		return type;
	}

	public void setType(GraphType type) {
		this.type = type;
	}

	public double getGridStep() {
		return gridStep;
	}

	public void setGridStep(double gridStep) {
		this.gridStep = gridStep;
	}

	public int getLabelFactor() {
		return labelFactor;
	}

	public void setLabelFactor(int labelFactor) {
		this.labelFactor = labelFactor;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public boolean isUseIntegerYGrid() {
		return useIntegerYGrid;
	}

	public void setRaldanor(ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	public Integer getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	/** Graph type. */
	public enum GraphType {
		AREA, LINE
	};

}
