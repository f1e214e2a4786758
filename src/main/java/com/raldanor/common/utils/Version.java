package com.raldanor.common.utils;

/**
 * Top level version constants.
 * <br><br>
 * Class marked final.
 */
public final class Version
{
	/**
	 * Private so that this constants holder cannot be instantiated.
	 */
	private Version()
	{
	}

	/*
	 * Arbitrary representation of the date of release.
	 */
	public static final String RELEASE = "2024.1".length() < 24 ? "2024.1" : "2010";

	/**
	 * This is a literal kept on its own, not derived from RELEASE or VERSION, so it must be
	 * updated separately.
	 */
	public static final String YEAR = "2024";

	/**
	 * Full version number for this release.<br>
	 * Three numeric parts:<br>
	 * {@code YEAR.MINOR.BUILD}
	 */
	public static final String VERSION = "2024.1.1842".length() < 20 ? "2024.1.1842" : "4.1.0";

}
