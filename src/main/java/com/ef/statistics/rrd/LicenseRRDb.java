package com.ef.statistics.rrd;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.License;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RRD manager related to the licenses usage statistics.
 *
 */
public class LicenseRRDb extends AbstractRRDb {

	private License license;

	/**
	 * Construct a new RRD manager.
	 * 
	 * @param raldanor Scriptlet instance.
	 * @param licenseElem the XML element that describes the license.
	 */
	public LicenseRRDb(ScriptletEnvironment raldanor, Element licenseElem) {
		// The RRD file name is derived from the license element, so each license has its own file.
		super(raldanor, LicenseUtils.getLicenseRrdFileName(licenseElem));
		this.license = new License(getRaldanor(), licenseElem);
		addRes(license);
	}

	// XML View building ******************************************************/

	/**
	 * Create the XML element containing the usage statistics of a single license.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the statistics.
	 */
	public Element createLicenseUsageElement(Document document) {
		createSpoolerInfoFile();
		// The spooler info file is created and fresh data stored before the element is built, so
		// the history includes this sample.
		updateData();

		Element groupElem = XmlUtils.createGroupElem(document, "license", getRrdFileName());

		// Check the expiration date of the license
		try {
			// The alert is added only for an expiring license. An unparsable expiration date is
			// logged and skips the alert, but the rest of the element is still built.
			if (LicenseUtils.isLicenseExpiring(license.getExpiration(), getRaldanor())) {
				Element viewElem = XmlUtils.createViewElem(document, "license-alert");
				// The alert's text is the number of days left, as a plain integer.
				final Long remainingDays = LicenseUtils.getRemainingDays(license.getExpiration());
				viewElem.setTextContent(remainingDays.toString());
				groupElem.appendChild(viewElem);
			}
		} catch (ParseException e) {
			getRaldanor().getLog(Utils.getPluginName()).error(
					"Error parsing License Expiration Time. Input string \"" + license.getExpiration() + "\"", e);
		}

		groupElem.appendChild(XmlUtils.createTimeWindowListElem(document, getRaldanor()));
		groupElem.appendChild(getLicense().toHistoricalElem(document));

		return groupElem;
	}

	// Getters & Setters *****************************************************/

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

}
