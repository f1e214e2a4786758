/*
 * Gives theme scriptlets a shared base that reads the required "plugin" property once per
 * instance, checks required properties, and builds theme locations under the data and
 * configuration roots from scriptlet properties. Subclasses build file paths with these helpers
 * and write content through writeFile, which turns I/O failures into EFErrorException.
 */
package com.ef.themes.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base for theme scriptlets. It resolves theme paths from RaldaNor root properties and the
 * required "plugin" property.
 */
public abstract class AbstractThemesScriptlet extends AbstractScriptlet{
    //Themes service directory path
    private static final String THEMES_CONF_FILE = "/plugins/themes/nice-jump/themes.xml";
    private static final String THEMES_CSS_FOLDER = "/plugins/themes/WEBAPP/nice-jump/css/themes/";
    /**
     * Field initializers run after super(raldanor) returns, so this lookup uses the environment
     * the parent constructor set up; a missing or void "plugin" value makes construction throw.
     */
    private final String plugin = this.getRequiredProperty("plugin");
    
    protected String getPlugin(){
            return this.plugin;
    }
    
    public AbstractThemesScriptlet(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    protected final Log getLog() {
        return raldanor().getLog("themes");
    }
    
    protected final String getRequiredProperty(final String key)
        throws EFErrorException {
        final String ret = this.getProperty(key);
        // Values rejected by EfUtils.isVoid are treated like a missing key, so such values never
        // reach the caller.
        if (EfUtils.isVoid(ret)) {
            throw new EFErrorException("Themes Error", 
                "Parameter (" + key + ") cannot be empty.");
        }
        return ret;
    }
    
    /**
     * For plugin "foo" this gives EF_DATA_ROOT + "/plugins/foo/themes"; both parts are required
     * properties.
     */
    protected String getAppearanceDir()throws EFErrorException{
        return this.getRequiredProperty("EF_DATA_ROOT") + "/plugins/" + 
            this.getPlugin() + "/themes";
    }
    
    protected String getThemesConfFilePath()throws EFErrorException{
        return this.getProperty("EF_CONF_ROOT") + THEMES_CONF_FILE;
    }
    
    protected String getThemesCssPath()throws EFErrorException{
        return this.getProperty("EF_DATA_ROOT") + THEMES_CSS_FOLDER;
    }    
    
    protected void writeFile(final String filePath, final String fileContent) throws EFErrorException {
        try {
            // The bytes use the platform default charset, and Files.write replaces any existing
            // content; the caller gets a generic message while the failing path goes only to the
            // log.
            Files.write(Paths.get(filePath), fileContent.getBytes(Charset.defaultCharset()));
        } catch (IOException ex) {
            this.getLog().error("Error udpating " + filePath + " file.");
            throw new EFErrorException("Themes Error", 
                    "Error saving Portal Appearance settings.");
        }
        this.getLog().debug(filePath + " file updated correctly.");
    }
}
