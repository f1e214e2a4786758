/*
 * Refreshes the status and screenshots of existing interactive sessions, for a batch of session
 * spoolers or for a single one. Each spooler is wrapped through SessionFactory.wrap and then
 * updated through the grid or delegate wrapper, using a JobMap or DelegateSessionMap lookup and a
 * timestamp taken once at the start. Screenshots are refreshed when forced or when the owner or a
 * guest is logged in. Failures are logged per session instead of being thrown.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionUpdater {

	public static enum ForceScreenshotUpdate { True, False }
	public static enum ForceSessionCheck { True, False }

	/**
	 * Counts sessions per status after a batch update; a status that was never increased is simply
	 * absent from the map.
	 */
	public static class Summary {
		private final Map<EfUtils.SessionStatus, Integer> summary = new HashMap<>();

		int count(final EfUtils.SessionStatus status) {
			Integer count = summary.get(status);
			// A missing entry counts as 0, so the first increase stores 1 and a second stores 2.
			if (count == null) count = 0;
			return count;
		}

		void increase(final EfUtils.SessionStatus status) {
			summary.put(status, count(status)+1);
		}

		@Override
		public String toString() {
			String result = "";
			if (!summary.isEmpty()) {
				final StringBuilder sb = new StringBuilder("Summary: ");
				// HashMap iteration order is unspecified, so entries may come out in any order;
				// each is written as the status, its count in parentheses and a trailing space,
				// and an empty summary gives an empty string with no header.
				for (EfUtils.SessionStatus status: summary.keySet()) {
					sb.append(status).append(" (").append(count(status)).append(") ");
				}
				result = sb.toString();
			}
			return result;
		}
	}


	/**
	 * Updates the status of all the given sessions at once.
	 *
	 * @param raldanor the scriptlet environment
	 * @param log the log
	 * @param sessionSpoolersList the session spoolers to update
	 * @param forceScreenshotUpdate whether screenshots are updated even if no owner or guest is logged in
	 * @return a summary of the session statuses after the update
	 */
	public static Summary updateSessions(final ScriptletEnvironment raldanor, final Log log, final List<SpoolerDetails> sessionSpoolersList, final ForceScreenshotUpdate forceScreenshotUpdate) {
		// The lookup maps, the timestamp and the set of logged-in users are built once and shared
		// by every session in the batch, so all sessions are judged against the same snapshot and
		// time.
		final JobMap jobMap = JobMap.newMap(raldanor);
		final DelegateSessionMap delegateSessionMap = DelegateSessionMap.newMap(raldanor);
		final long timestamp = System.currentTimeMillis();
		final Set<String> loggedUsers = raldanor.getSessions().loggedUsers();

		final Summary summary = new Summary();
		for (final SpoolerDetails sessionSpooler: sessionSpoolersList) {
			try {
				final SessionWrapper session = SessionFactory.wrap(raldanor, sessionSpooler);
				switch (session.getType()) {
				case Delegate:
					((DelegateSessionWrapper)session).updateStatus(delegateSessionMap, timestamp);
					log.debug(String.format("Status of Delegate session (%s) updated to (%s)", session.getSpooler(), session.getStatus().name()));
					break;
				case Grid:
					((GridSessionWrapper)session).updateStatus(jobMap, ForceSessionCheck.False, timestamp);
					log.debug(String.format("Status of Grid session (%s) updated to (%s)", session.getSpooler(), session.getStatus().name()));
					break;
				default:
					break;
				}

				// Status is updated before the screenshot, and a session is counted only after
				// both succeed; a session whose update throws is logged and left out of the
				// summary.
				if (forceScreenshotUpdate==ForceScreenshotUpdate.True || isUserLoggedIn(loggedUsers, sessionSpooler, log)) {
					session.updateScreenshot();
				}
				summary.increase(session.getStatus());
			} catch (Throwable e) {
				// if anything happen it should not stop the whole update process: catch all errors individually
				log.error(String.format("An error occurred updating status of session (%s).", sessionSpooler.getUri()), e);
			}
		}

		return summary;
	}


	public static Summary updateSessions(final ScriptletEnvironment raldanor, final Log log, final List<SpoolerDetails> sessionSpoolersList) {
		return updateSessions(raldanor, log, sessionSpoolersList, ForceScreenshotUpdate.False);
	}


	/**
	 * Single-session variant: it uses the single-entry lookups from wrapSingleSession and
	 * wrapSingleJob instead of full maps, returns no summary and, like the batch version, logs
	 * rather than throws any error.
	 */
	public static void updateSession(ScriptletEnvironment raldanor, Log log,
			SpoolerDetails sessionSpooler, ForceScreenshotUpdate forceScreenshotUpdate) {
		final long timestamp = System.currentTimeMillis();
		final Set<String> loggedUsers = raldanor.getSessions().loggedUsers();

		try {
			final SessionWrapper session = SessionFactory.wrap(raldanor, sessionSpooler);
			switch (session.getType()) {
			case Delegate:
				((DelegateSessionWrapper)session).updateStatus(DelegateSessionMap.wrapSingleSession(raldanor), timestamp);
				log.debug(String.format("Status of Delegate session (%s) updated to (%s)", session.getSpooler(), session.getStatus().name()));
				break;
			case Grid:
				((GridSessionWrapper)session).updateStatus(JobMap.wrapSingleJob(raldanor), ForceSessionCheck.False, timestamp);
				log.debug(String.format("Status of Grid session (%s) updated to (%s)", session.getSpooler(), session.getStatus().name()));
				break;
			default:
				break;
			}

			if (forceScreenshotUpdate==ForceScreenshotUpdate.True || isUserLoggedIn(loggedUsers, sessionSpooler, log)) {
				session.updateScreenshot();
			}
		} catch (Throwable e) {
			log.error(String.format("An error occurred updating status of session (%s).", sessionSpooler.getUri()), e);
		}

	}


	private static boolean isUserLoggedIn(final Set<String> loggedUsers, final SpoolerDetails spoolerDetails, final Log log) {
		// True when the owner is in the logged-in set or at least one guest is, since
		// Collections.disjoint is false exactly when the two collections share an element.
		final boolean isUserLoggedIn = loggedUsers.contains(spoolerDetails.getUser()) || (!Collections.disjoint(spoolerDetails.getGuestUsers(), loggedUsers));
		log.debug(String.format("Either owner or guest of session (%s) is logged in", spoolerDetails.getUri()));
		return isUserLoggedIn;
	}

}
