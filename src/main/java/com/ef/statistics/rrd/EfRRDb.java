package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.Spoolers;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RRD manager related to the global RaldaNor statistics.
 *
 */
public class EfRRDb extends AbstractRRDb {

	private final Jobs jobs;
	private final FileSystem repository;
	private final Spoolers spoolers;
	private final FileSystem sessionSpoolers;

	public EfRRDb(ScriptletEnvironment raldanor, String rrdFile) {
		super(raldanor, rrdFile);
		jobs = new Jobs(getRaldanor());
		repository = new FileSystem(getRaldanor(), getRepositoryPath(),
				"repository");
		spoolers = new Spoolers(getRaldanor(), getSpoolersPath());
		sessionSpoolers = new FileSystem(getRaldanor(),
				getSessionSpoolersPath(), "session Spoolers");
		// Only the session spoolers' used-size data source gets this color; the other resources
		// keep their own.
		sessionSpoolers.getUsedSizeDs().setChartColor("FF6600");
		addRes(jobs);
		addRes(repository);
		addRes(spoolers);
		addRes(sessionSpoolers);
	}

	// XML View building ******************************************************/

	/**
	 * Create the XML element that contains the statistics about the RaldaNor
	 * global server usage.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the statistics.
	 */
	public Element createServerLoadElement(Document document) {
		Element groupElem = XmlUtils.createGroupElem(document, "load",
				getRrdFileName());
		try {
			// Loading must come before the mount point comparisons below. If it throws, the group
			// holds only a warning or info element and no usage data. Resources that share a mount
			// point are merged into one element, so the same disk is not reported twice.
			loadData(repository, spoolers, sessionSpoolers);
			// Repository and Spoolers
			if (repository.getMountPoint().equals(spoolers.getMountPoint())) {
				// Repository, Spoolers & Session spoolers
				if (sessionSpoolers.getMountPoint().equals(
						spoolers.getMountPoint())) {
					// Repository and spoolers are on the same Mount Point + SS
					if (isSessionSpoolFolderDifferent()) {
						// The spoolers and session spoolers share a mount point, so the session
						// spoolers are listed only when their folder differs. Otherwise they would
						// repeat the spoolers' figures.
						groupElem.appendChild(repository.createElem(document,
								spoolers, sessionSpoolers));
					}
					// Repository and spoolers and Session Spoolers are on the
					// same Mount Point
					else {
						groupElem
								.appendChild(repository.createElem(document, spoolers));
					}
				} else {
					// Repository and spoolers are on the same Mount Point + SS
					// on
					// another Mount Point
					groupElem.appendChild(repository.createElem(document, spoolers));
					// The session spoolers sit on their own mount point, so they get their own
					// element.
					groupElem.appendChild(sessionSpoolers.createElem(document));
				}
			}
			// Spoolers and Session spoolers
			else if (sessionSpoolers.getMountPoint().equals(
					spoolers.getMountPoint())) {
				// Repository on another Mount Point
				groupElem.appendChild(repository.createElem(document));
				// The repository stands alone; the session spoolers are merged with the spoolers
				// only when they use a different folder.
				if (isSessionSpoolFolderDifferent()) {
					// Spoolers and Session Spoolers are in different folders
					// on the same Mount Point
					groupElem.appendChild(spoolers.createElem(document,
							sessionSpoolers));
				}
				// Spoolers and Session Spoolers share the same folder
				else {
					groupElem.appendChild(spoolers.createElem(document));
				}
			}
			// Repository and Session spoolers on the same Mount Point
			else if (sessionSpoolers.getMountPoint().equals(
					repository.getMountPoint())) {
				groupElem.appendChild(repository.createElem(document,
						sessionSpoolers));
				groupElem.appendChild(spoolers.createElem(document));
			}
			// No alias
			else {
				groupElem.appendChild(repository.createElem(document));
				groupElem.appendChild(spoolers.createElem(document));
				groupElem.appendChild(sessionSpoolers.createElem(document));
			}
		} catch (IOException e) {
			// IO failures become a warning element and are logged as errors with the stack trace.
			// A StatisticsException becomes an info element and is logged at info level without a
			// stack trace.
			groupElem.appendChild(XmlUtils.createWarningElem(document,
					e.getMessage() + retryMessage()));
			getLog().error(e.getMessage(), e);
		} catch (StatisticsException e) {
			groupElem.appendChild(XmlUtils.createInfoElem(document,
					e.getMessage() + retryMessage()));
			getLog().info(e.getMessage());
		}

		return groupElem;
	}

	/**
	 * Create the XML element containing information about the historical trend
	 * of the server usage.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the historical data.
	 */
	public Element createServerLoadHistoryElement(Document document) {
		// History reads only what is already stored in the RRD file. Nothing is loaded here, so no
		// load failure is reported.
		createSpoolerInfoFile();

		Element groupElem = XmlUtils.createGroupElem(document, "history",
				getRrdFileName());
		groupElem.appendChild(XmlUtils.createTimeWindowListElem(document,
				getRaldanor()));
		groupElem.appendChild(repository.toHistoricalElem(document));
		groupElem.appendChild(spoolers.toHistoricalElem(document));
		// Same rule as the current load: a session spooler folder equal to the spoolers folder
		// would only duplicate the spoolers' history.
		if (isSessionSpoolFolderDifferent()) {
			groupElem
					.appendChild(sessionSpoolers.toHistoricalElem(document));
		}

		return groupElem;
	}

	/**
	 * Create the XML element that references the usage statistics charts.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the statistics.
	 */
	public final Element createUsageStatisticsElem(Document document) {
		createSpoolerInfoFile();

		Element groupElem = XmlUtils.createGroupElem(document, "statistics",
				getRrdFileName());
		groupElem.appendChild(XmlUtils.createTimeWindowListElem(document,
				getRaldanor()));

		try {
			loadData(spoolers, jobs);
			groupElem
					.appendChild(spoolers.toHistoricalSessionSpoolNoElem(document));
			groupElem.appendChild(spoolers.toHistoricalSpoolNoElem(document));
			groupElem.appendChild(jobs.toHistoricalElem(document));
		} catch (IOException e) {
			groupElem.appendChild(XmlUtils.createWarningElem(document,
					e.getMessage() + retryMessage()));
			getLog().error(e.getMessage(), e);
		} catch (StatisticsException e) {
			groupElem.appendChild(XmlUtils.createInfoElem(document,
					e.getMessage() + retryMessage()));
			getLog().info(e.getMessage());
		}
		return groupElem;
	}

	private String getRepositoryPath() {
		String efRoot = getRaldanor().getEnvironment().getProperty("EF_ROOT");
		// The ef.repository.dir system property wins. Otherwise the default is EF_ROOT/repository;
		// if EF_ROOT is unset, the File resolves "repository" against the working directory.
		return System.getProperty("ef.repository.dir",
				new File(efRoot, "repository").getAbsolutePath());
	}

	private String getSpoolersPath() {
		// The default is the grandparent of the RRD spooler path, e.g. "/a/b/c" gives "/a". The
		// session spoolers use the same default, so without both properties the two folders count
		// as equal.
		return System.getProperty("EF_SPOOLER_DIR",
				new File(getRrdSpoolerPath()).getParentFile().getParentFile()
						.getAbsolutePath());
	}

	private String getSessionSpoolersPath() {
		return System.getProperty("EF_SESSION_SPOOLER_DIR",
				new File(getRrdSpoolerPath()).getParentFile().getParentFile()
						.getAbsolutePath());
	}

	private boolean isSessionSpoolFolderDifferent() {
		// This is a plain string comparison, so the same folder written two ways counts as
		// different.
		return !getSpoolersPath().equals(getSessionSpoolersPath());
	}

	private String retryMessage() {
		// The heartbeat is in seconds and toMinutes truncates: 300 gives "5 minutes", 90 gives 1,
		// and anything under 60 gives 0.
		return String.format(" Please retry in %s minutes.", TimeUnit.SECONDS
				.toMinutes(Configuration.getHeartbeat(getRaldanor())));
	}

}
