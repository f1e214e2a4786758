package com.ef.statistics.rrd;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RRD manager related to the logged in users statistics.
 *
 */
public class UsersRRDb extends AbstractRRDb {

	private Users users;

	/**
	 * Construct a new RRD manager.
	 * 
	 * @param raldanor Scriptlet instance.
	 * @param licenseElem the XML element that describes the license.
	 */
	public UsersRRDb(ScriptletEnvironment raldanor, Element licenseElem) {
		// This file name is also derived from the license element, but it is kept apart from the
		// license usage file.
		super(raldanor, LicenseUtils.getUsersRrdFileName(licenseElem));
		this.users = new Users(getRaldanor(), licenseElem);
		addRes(users);
	}

	// XML View building ******************************************************/

	/**
	 * Create the XML element containing the usage statistics related to the logged in users.
	 * 
	 * @param document Document that will contain the Element.
	 * @return Element containing the statistics.
	 */
	public Element createLoggedUsersElement(Document document) {
		createSpoolerInfoFile();
		// Same order as the license statistics: the spooler info file first, then a fresh sample,
		// then the history.
		updateData();

		Element groupElem = XmlUtils.createGroupElem(document, "logged-users", getRrdFileName());
		// Unlike the license group, this group carries no time window list.
		groupElem.appendChild(getUsers().toHistoricalElem(document));

		return groupElem;
	}

	// Getters & Setters ****************************************************/

	public Users getUsers() {
		return users;
	}

	public void setUsers(Users users) {
		this.users = users;
	}

}
