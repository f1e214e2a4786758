/*
 * Measures disk use for one directory and for the file system holding it. updateData runs the
 * configured fs-info script with the directory path and loads its key=value output into five data
 * sources: directory size, file system used and free bytes, and used and free inodes. It also
 * saves the reported mount point to a hidden spool file. updateData(FetchData) instead refills the
 * same sources from fetched data and reads the mount point back from that file. createElem turns
 * the values into an XML view with a space chart, which can include sibling directories, and an
 * inode chart; toHistoricalElem adds the used-size graphs.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.charts.PieChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contains information about {@code fileSystem}.
 */
public class FileSystem extends AbstractResource {

	private static final BigInteger MAX_LONG_BIGINT = BigInteger
			.valueOf(Long.MAX_VALUE);

	private DataSource fsAvailInodesDs;
	private DataSource fsUsedInodesDs;
	private DataSource fsAvailSizeDs;
	private DataSource fsUsedSizeDs;
	private DataSource usedSizeDs;

	private static final String FS_OTHER_SIZE_COLOR = "0033FF";

	/**
	 * Keys expected in the script output; updateData looks them up by constant name, so renaming a
	 * constant changes the key that is read.
	 */
	private enum FSProperty {
		FS_PATH_USED_SIZE, FS_MOUNT_POINT, FS_USED_SIZE, FS_AVAIL_SIZE, FS_USED_INODES, FS_AVAIL_INODES
	};

	private static final String FS_AVAIL_INODES = "fsAvailInodes";
	private static final String FS_USED_INODES = "fsUsedInodes";
	private static final String FS_AVAIL_SIZE = "fsAvailSize";
	private static final String FS_USED_SIZE = "fsUsedSize";
	private static final String USED_SIZE = "usedSize";

	private static final String FS_AVAIL_INODES_COLOR = "33ee33";
	private static final String FS_USED_INODES_COLOR = "0033FF";
	private static final String FS_AVAIL_SIZE_COLOR = "33ee33";

	/**
	 * Passed to usedSizeDs when that source is built in the constructor, so calling
	 * setUsedSizeColor afterwards changes only this field, not the color already handed to the
	 * data source.
	 */
	private String usedSizeColor = "9933CC";

	private final File path;

	private String mountPoint;

	/**
	 * @param dirPath
	 *            directory path. N.B. it can be used a symlink.
	 * @param name
	 *            label to use in EF view
	 */
	public FileSystem(ScriptletEnvironment raldanor, String dirPath,
			String name) {
		super(raldanor, name);

		// Made absolute so the path handed to the script does not depend on the working directory;
		// isDirectory follows symlinks, so a link to a directory is accepted.
		this.path = new File(dirPath).getAbsoluteFile();

		if (!this.path.isDirectory()) {
			throw new IllegalArgumentException("Invalid directory path ("
					+ dirPath + ")");
		}

		initializeDsList();
		initializeGraphList();
	}

	void initializeDsList() {

		fsAvailInodesDs = new DataSource(
				DataSource.createDsName(getName(), FS_AVAIL_INODES),
				FS_AVAIL_INODES_COLOR,
				Configuration.getHeartbeat(getRaldanor()));
		fsUsedInodesDs = new DataSource(
				DataSource.createDsName(getName(), FS_USED_INODES),
				FS_USED_INODES_COLOR,
				Configuration.getHeartbeat(getRaldanor()));
		fsAvailSizeDs = new DataSource(
				DataSource.createDsName(getName(), FS_AVAIL_SIZE),
				FS_AVAIL_SIZE_COLOR,
				Configuration.getHeartbeat(getRaldanor()));
		this.fsUsedSizeDs = new DataSource(
				DataSource.createDsName(getName(), FS_USED_SIZE),
				Configuration.getHeartbeat(getRaldanor()));

		this.usedSizeDs = new DataSource(
				DataSource.createDsName(getName(), USED_SIZE),
				this.getUsedSizeColor(),
				Configuration.getHeartbeat(getRaldanor()));

		this.getDsList().add(this.fsAvailInodesDs);
		this.getDsList().add(this.fsUsedInodesDs);
		this.getDsList().add(this.fsAvailSizeDs);
		this.getDsList().add(this.fsUsedSizeDs);
		this.getDsList().add(this.usedSizeDs);
	}

	void initializeGraphList() {

		// Each graph plots just the directory size and is named after usedSizeDs, which is the
		// name toHistoricalElem filters on.
		final List<DataSource> graphDsList = new ArrayList<DataSource>();
		graphDsList.add(this.getUsedSizeDs());

		// Configure graphs.
		for (final int timeInterval : Configuration
				.getGraphTimeIntervals(getRaldanor())) {
			getGraphList().add(
					new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
							getUsedSizeDs().getName(), graphDsList,
							getRaldanor(), timeInterval, Graph.GraphType.AREA,
							"Bytes"));
		}
	}

	public File getPath() {
		return this.path;
	}

	@Override
	public void updateData() {

		getLog().debug("Updating FileSystem data.");

		try {
			// Passed to exec as an argument list, so a path containing spaces stays one argument.
			final String[] fsinfoCmd = { Configuration
					.getFsInfoScript(getRaldanor()), getPath().getPath() };
			final Process p = Runtime.getRuntime().exec(fsinfoCmd);
			getLog().debug("Executing command: " + String.join(" ", fsinfoCmd));

			final Properties fsProps = new Properties();

			try (InputStreamReader in = new InputStreamReader(
					p.getInputStream(), Charset.defaultCharset())) {
				// Properties.load reads until the stream ends; any key the script omits yields
				// null, which parseLongSafe turns into 0.
				fsProps.load(in);
			}

			// "?" when the script gives none, as when the mount point file is absent.
			this.mountPoint = StringUtils.defaultIfEmpty(fsProps
					.getProperty(FSProperty.FS_MOUNT_POINT.name()), "?");

			// Every value goes through parseLongSafe, so a missing, negative, fractional or
			// oversized entry is stored as 0.
			getUsedSizeDs().setValue(
					parseLongSafe(fsProps.getProperty(FSProperty.FS_PATH_USED_SIZE
							.name())));
			getFsUsedSizeDs().setValue(
					parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_SIZE
							.name())));
			getFsAvailSizeDs().setValue(
					parseLongSafe(fsProps.getProperty(FSProperty.FS_AVAIL_SIZE
							.name())));
			getFsUsedInodesDs().setValue(
					parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_INODES
							.name())));
			getFsAvailInodesDs().setValue(
					parseLongSafe(fsProps
							.getProperty(FSProperty.FS_AVAIL_INODES.name())));

			// Persisting the mount point lets updateData(FetchData) recover it later, since the
			// mount point is not one of the data sources.
			Utils.writeFile(getMountPointFilePath(), this.mountPoint,
					getLog());

		} catch (final IOException e) {
			// An IOException from starting the script or reading its output comes before any
			// setValue call, so every data source keeps its previous value and no mount point is
			// written.
			getLog().error("Unable to get spoolers statistics informations.", e);
		}
	}

	
	private long parseLongSafe(final String number){
		long result = 0L;
		// isNumeric is false for null, empty text, a sign or a decimal point, so both "-5" and
		// "1.5" give 0 with an error logged.
		if (StringUtils.isNumeric(number)){
			// Numbers not below Long.MAX_VALUE give 0 with only a debug message;
			// "9223372036854775808" is rejected here before Long.parseLong could overflow.
			if(isValidLong(new BigInteger(number))){
				try {
					result = Long.parseLong(number);
				} catch (final NumberFormatException e) {
					getLog().error(
							String.format(
									"Unable to convert string (%s) to a number. %s",
									number, e.getMessage()));
				}
			} else {
				getLog().debug(String.format("Unable to convert string (%s). It exceeds Long size.", number));
			}
		} else {
			getLog().error(String.format("Unable to convert string (%s) to a number. It's not a number." , number));
		}
	
		return result;
	}
	
	/**
	 * compareTo returns 1 only when the bound is larger, so Long.MAX_VALUE itself counts as
	 * invalid while 9223372036854775806 passes.
	 */
	boolean isValidLong(BigInteger number){
		return MAX_LONG_BIGINT.compareTo(number) == 1;
	}
	
	@Override
	public void updateData(final FetchData data) {

		// Each source takes the first value fetched under its own name; a missing or empty series
		// makes retrieveValue throw, and the source is then set to -1.0.
		for (final DataSource ds : getDsList()) {
			try {
				ds.setValue(retrieveValue(data, ds.getName()));
				if(getLog().isDebugEnabled()) {
					getLog().debug("Retrieve value:"+retrieveValue(data, ds.getName()) + " data:"+ data + " dsName:"+ds.getName());
				}
			} catch (Exception exc) {
				getLog().error(
						"Cannot read any value for data source ("
								+ ds.getName() + ")");
				ds.setValue(-1.0);
			}
		}
		
		// The mount point is read back from the file that updateData() writes.
		this.mountPoint = readDataSourceFile(getMountPointFilePath());
	}

	protected String getMountPointFileName() {
		// Example: a resource named "web logs" uses ".web_logs.mountpoint"; the leading dot hides
		// the file in listings on Unix-like systems.
		return "." + getName().replaceAll(" ", "_") + ".mountpoint";
	}

	protected String getMountPointFilePath() {
		return Utils.getStatisticsSpoolerPath(getRaldanor())
				+ File.separator + getMountPointFileName();
	}

	/**
	 * Each FileSystem in otherFSList is listed as a folder and gets its own slice in the space
	 * chart. The view is titled by mount point, whereas toHistoricalElem uses the resource name.
	 */
	public Node createElem(final Document document,
			final FileSystem... otherFSList) {

		/* Create a "view" element. */
		final Element viewElem = XmlUtils.createViewElem(document,
				"file-system", getMountPoint());

		viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder",
				"", getName()));

		for (final FileSystem otherFS : otherFSList) {
			viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder",
					"", otherFS.getName()));
		}

		viewElem.appendChild(createFSChartElement(document, otherFSList));

		// The inode chart is left out when both counts are 0 or below, as after a failed parse (0)
		// or a missing fetched value (-1).
		if (getFSUsedInodes() > 0 || getFSAvailInodes() > 0) {
			viewElem.appendChild(createInodesChartElement(document));
		}

		return viewElem;
	}

	private Element createFSChartElement(final Document document,
			final FileSystem... otherFSList) {
		final List<String> seriesValues = new ArrayList<String>();
		final List<String> seriesLabels = new ArrayList<String>();
		final List<String> colors = new ArrayList<String>();

		// Series order is this directory, each other directory, then "Other" and "Free Space" when
		// they apply; values, labels and colors are appended in step so their indexes match.
		final Long pathUsedSize = this.getUsedSize();
		seriesValues.add(pathUsedSize.toString());
		seriesLabels.add(WordUtils.capitalize(this.getName())
				+ " Size: "
				+ Utils.humanReadableByteCount(pathUsedSize, true,
						true));
		colors.add(getUsedSizeDs().getChartColorStr());

		long otherUsedSize = 0;
		for (final FileSystem otherFS : otherFSList) {
			seriesValues.add(otherFS.getUsedSize().toString());
			seriesLabels.add(WordUtils.capitalize(otherFS.getName())
					+ " Size: "
					+ Utils.humanReadableByteCount(otherFS.getUsedSize(),
							true, true));
			colors.add(otherFS.getUsedSizeDs().getChartColorStr());
			otherUsedSize += otherFS.getUsedSize();
		}

		final Long fsUsedSize = this.getFSUsedSize();
		// Other is not clamped: with 100 GB used, this directory at 30 GB and others at 20 GB it
		// is 50 GB, but it turns negative if the directories add up to more than the used size.
		final boolean graphOtherSize = fsUsedSize > 0;

		if (graphOtherSize) {
			final Long otherSpace = fsUsedSize - pathUsedSize
					- otherUsedSize;
			seriesValues.add(otherSpace.toString());
			seriesLabels.add("Other: "
					+ Utils.humanReadableByteCount(otherSpace,
							true, true));
			colors.add(FS_OTHER_SIZE_COLOR);
		}

		final Element chartElem = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.setAttribute("type", "file-system");

		final Long fsAvailSize = this.getFSAvailSize();
		/* Checks if file system is limited by size or not. */
		final BigInteger totalSpace = BigInteger.valueOf(fsUsedSize).add(
				BigInteger.valueOf(fsAvailSize));
		// The sum is taken in BigInteger so an overflow shows up here instead of wrapping. A total
		// below Long.MAX_VALUE gives a pie chart with a free-space slice and the raw byte total as
		// its description; otherwise a grouped bar chart is described as "Unlimited Size" and has
		// no free-space series.
		if (isValidLong(totalSpace)) {
			seriesValues.add(fsAvailSize.toString());
			seriesLabels.add("Free Space: "
					+ Utils.humanReadableByteCount(
							this.getFSAvailSize(), true, true));

			colors.add(getFsAvailSizeDs().getChartColorStr());
			final PieChart chart = new PieChart("file-system",
					Utils.getArray(seriesValues),
					Utils.getArray(seriesLabels),
					Utils.getArray(colors), getRaldanor());
			chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
			chartElem.setAttribute("description", totalSpace.toString());
			chartElem.appendChild(chart.toXmlElement(document));
		} else {
			final BarChart chart = new BarChart("file-system",
					BarChart.BarsPosition.GROUPED,
					Utils.getArray(seriesValues),
					Utils.getArray(seriesLabels),
					Utils.getArray(colors), getRaldanor(),
					120, 300);
			chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
			chart.setValLabelsInterval(Utils
					.humanReadableByteCount(fsUsedSize, true, false));
			chartElem.setAttribute("description", "Unlimited Size");
			chartElem.appendChild(chart.toXmlElement(document));
		}

		return chartElem;
	}

	/** Creates chart element for this resource. */
	private Element createInodesChartElement(Document document) {

		// The total becomes the chart description; the two slices are used then free inodes,
		// matched by index to their labels and colors.
		final Long totalInodes = getFSUsedInodes() + getFSAvailInodes();

		final String[] seriesValues = { getFSUsedInodes().toString(),
				getFSAvailInodes().toString() };
		final String[] seriesLabels = {
				"Used: "
						+ Utils.humanReadableByteCount(getFSUsedInodes(), false,
								true),
				"Free: "
						+ Utils.humanReadableByteCount(getFSAvailInodes(),
								false, true) };
		final String[] colors = { getFsUsedInodesDs().getChartColorStr(),
				getFsAvailInodesDs().getChartColorStr() };

		final PieChart chart = new PieChart("inodes", seriesValues,
				seriesLabels, colors, getRaldanor());
		chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);

		final Element chartElem = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.setAttribute("type", "inodes");
		chartElem.setAttribute("description", totalInodes.toString());
		chartElem.appendChild(chart.toXmlElement(document));

		return chartElem;
	}

	/**
	 * Creates an {@link Element} that can be used to display historical data as
	 * the website requests.
	 * 
	 * @param document
	 *            parent {@link Document} for the {@link Element}
	 * @return {@link Node} containing the visual elements for the historical
	 *         data of this {@code Resource}.
	 */
	public Node toHistoricalElem(final Document document) {
		final Element viewElem = XmlUtils.createViewElem(document,
				"file-system", getName());

		// All graphs built by initializeGraphList carry the usedSizeDs name, so the filter drops
		// only graphs that other code added to the list.
		for (Graph graph : getGraphList()) {
			// Only these graph must be included.
			if (getUsedSizeDs().getName().equals(graph.getName())) {
				viewElem.appendChild(graph.toElem(document));
			}
		}

		return viewElem;
	}

	/** Reads the first line from the given file. */
	private String readDataSourceFile(String filePath) {

		// Returned when the file is missing, empty or cannot be read.
		String fs = "?";

		final File file = new File(filePath);
		if (file.exists()) {
			try {
				// Only the first line is used; an empty file surfaces as IndexOutOfBoundsException
				// and is logged like a read error.
				fs = Files.readAllLines(Paths.get(file.getAbsolutePath()),
						Charset.defaultCharset()).get(0);
			} catch (IOException | IndexOutOfBoundsException exc) {
				getLog().error("Error reading file (" + file.getAbsolutePath()
						+ ")", exc);
			}
		}

		return fs;
	}

	// 
	// Setters & getters.

	protected DataSource getFsAvailInodesDs() {
		return fsAvailInodesDs;
	}

	protected DataSource getFsUsedInodesDs() {
		return fsUsedInodesDs;
	}

	protected DataSource getFsAvailSizeDs() {
		return fsAvailSizeDs;
	}

	protected DataSource getFsUsedSizeDs() {
		return fsUsedSizeDs;
	}

	public DataSource getUsedSizeDs() {
		return this.usedSizeDs;
	}

	private Long getUsedSize() {
		// longValue drops the fraction, so a stored 1.9 reads as 1 and the -1.0 failure value as
		// -1; the four getters below do the same.
		return this.usedSizeDs.getValue().longValue();
	}

	private Long getFSUsedSize() {
		return this.fsUsedSizeDs.getValue().longValue();
	}

	private Long getFSAvailSize() {
		return this.fsAvailSizeDs.getValue().longValue();
	}

	private Long getFSUsedInodes() {
		return this.fsUsedInodesDs.getValue().longValue();
	}

	private Long getFSAvailInodes() {
		return this.fsAvailInodesDs.getValue().longValue();
	}

	public String getMountPoint() {
		return this.mountPoint;
	}

	public void setUsedSizeColor(String color) {
		this.usedSizeColor = color;
	}

	public String getUsedSizeColor() {
		return this.usedSizeColor;
	}
}
