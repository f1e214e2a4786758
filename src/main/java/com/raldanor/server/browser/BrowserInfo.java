package com.raldanor.server.browser;

import java.util.Properties;

import nl.basjes.parse.useragent.UserAgent;

/**
 * Browser information wrapper
 */
public class BrowserInfo {

	// The old names of browser property and version
    public static final String OLDNAME = "browser";
    public static final String OLDVERSION = "browserVersion";
    
	public static final String NAME = "ef.browser.name";
	public static final String VERSION = "ef.browser.version";

    
    /**
     * Every getter reads this object again on each call; nothing is cached.
     */
    private final UserAgent uAgent;
	

	/**
	 * 
	 * @param uAgent the user agent object obtained from user agent analyzer
	 */
    public BrowserInfo(UserAgent uAgent)
	{
        this.uAgent = uAgent;
	}

	/**
	 * 
	 * @return the name of the browser
	 */
	public String name()
	{
		// Lowercased, so nameCompat compares against lowercase literals, and equals ignores case
		// in the name.
		return this.uAgent.get(UserAgent.AGENT_NAME).getValue().toLowerCase();
	}

	/**
	 * 
	 * @return the name of the browser compatible with old plugins
	 */
	public String nameCompat()
	{
        // Maps to the names old plugins expect. For example "firefox" becomes "mozilla", and any
        // name not listed, such as "chrome", becomes "unknown".
        String compatibleName;
        
        if (name().equals("firefox")) {
            compatibleName = "mozilla";
        }
        else
            if (name().equals("ie"))
            {
                compatibleName = "msie";
            }
            else
                if (name().equals("konqueror") ||
                    name().equals("safari") ||
                    name().equals("omniweb") ||
                    name().equals("webtv") ||
                    name().equals("icab"))
            {
                compatibleName = name();
            }
            else
            {
                compatibleName = "unknown";
            }
        
        return compatibleName;
	}

	/**
	 * 
	 * @return the version of the browser
	 */
	public String version()
	{
		return this.uAgent.get(UserAgent.AGENT_VERSION).getValue().toLowerCase();
	}

	/**
	 * 
	 * @return the major version of the browser
	 */
    public String majorVersion() {
        // Unlike version(), this value is not lowercased.
        return this.uAgent.get(UserAgent.AGENT_VERSION_MAJOR).getValue();
    }

    /**
	 * 
	 * @return the version of the browser compatible with old plugins
	 */
	public String versionCompat()
	{
        String compatibleVersion;
        
        // Old plugins get "0" instead of an empty version.
        if (version().isEmpty()) {
            compatibleVersion = "0";
        } else {
            compatibleVersion = version();
        }
        
        return compatibleVersion;
	}

	/**
	 * 
	 * @return a human readable representation of the browser information
	 */
	@Override
	public String toString()
	{
		//by convention we keep the browser version as a string
		return "BrowserInfo[name=" + name() + ", version=" + version() + "]";
	}

	/**
	 * 
	 * @return true if name and version of both browsers are equal
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}
		if (obj instanceof BrowserInfo) {
			BrowserInfo bi = (BrowserInfo) obj;
			return this.name().equals(bi.name()) && this.version().equals(bi.version());
		}
		return false;
	}

	/**
	 * 
	 * @return the sum of the hash codes of name and version
	 */
	@Override
	public int hashCode()
	{
		// Built from the same two strings as equals, so equal objects share a hash code.
		return this.name().hashCode() + this.version().hashCode();
	}

	/**
	 * 
	 * @param properties the web session properties map that
	 * will contain the new BrowserInfo's properties
	 */
    public void writeTo(Properties properties)
	{
		// A null map is ignored without error.
		if (properties == null) {
			return;
		}
		
		//we write the property if and only if there isn't another
		//property with the same key
        writeToCompatibilityMode(properties);
		// Values already present are never replaced, so a browser recorded earlier in the session
		// is kept.
		if (properties.getProperty(NAME) == null) {
			properties.setProperty(NAME, name());
		}
		if (properties.getProperty(VERSION) == null) {
			properties.setProperty(VERSION, version());
		}
	}
	
    /**
     * Writes browser properties under the old property names
     * @param properties
     */
    private void writeToCompatibilityMode(Properties properties) {
        if (properties.getProperty(OLDNAME) == null) {
            properties.setProperty(OLDNAME, nameCompat());
        }
        
        if (properties.getProperty(OLDVERSION) == null) {
            properties.setProperty(OLDVERSION, versionCompat());
        }
    }
}
