/*
 * Declares the operations that grid and delegate session wrappers share, so SessionFactory and
 * SessionUpdater can create, load, update and close either kind through one type.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A Wrapper for the session spooler.
 * Allows transparent access to the session spooler metadata.
 */
public interface SessionWrapper {

	void submit() throws ExecuteException, TagNotFoundException;
	void close() throws ExecuteException, TagNotFoundException;
	void updateScreenshot();

	String getSessionLog();

	String getConnectFile();

	/**
	 * SessionUpdater switches on this value to choose the concrete wrapper to cast to and the
	 * lookup it passes.
	 */
	AbstractSessionWrapper.SessionType getType();

	String getOwner();

	String getSpooler();

	String getName();

	String getRemoteType();

	String getProject();

	String getUri();

	String getSessionDir();

	String getExecutionHost();

	String getCluster();

	/**
	 * SessionFactory.create calls setInteractiveClass, setName, setProject and setCluster on every
	 * newly created session.
	 */
	void setInteractiveClass(String interactiveClass);

	void setServiceSpooler(String serviceSpooler);

	void setName(String name);

	void setProject(String project);

	void setCluster(String cluster);

	EfUtils.SessionStatus getStatus();

	boolean restoreStatus(long timestamp);

	boolean setClosing();

	void updateCredentials();

	void scheduleUpdateCredentials();

	void setWarning(String warning);

	void setGroupGuests(HashMap<String, String> owners,
			HashMap<String, String> guests);

	Element toNode();

}
