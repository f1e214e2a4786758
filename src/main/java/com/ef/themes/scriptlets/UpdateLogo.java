/*
 * Replaces a plugin's theme logo and records its version. run reads the required logoVersion and
 * the optional logo property, copies the chosen image to images/logo.png in the appearance
 * directory, then writes conf/current.logo.xml holding the version. The copy runs first, so a
 * failed copy throws before the version file is touched. The source image is either a file named
 * by the caller inside the spooler directory or, when no logo is given, the plugin's default
 * image, falling back to the shared EF logo.
 */
package com.ef.themes.scriptlets;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateLogo extends AbstractThemesScriptlet{
    
    public UpdateLogo(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }
    
    public final Element run() throws EFErrorException {
        this.getLog().debug("Saving Portal Appearance settings.");
    
        // Read before any file work, so a missing version fails the call with nothing changed on
        // disk.
        final String logoVersion = this.getRequiredProperty("logoVersion");
        
        final String logo = this.getProperty("logo");
        
        updateLogo(logo, logoVersion);
        updateLogoVersion(logoVersion);
        
        this.getLog().debug("Portal Appearance settings updated correctly.");
        return new EFSuccess("Portal Appearance settings updated correctly.")
            .toElement();
    }
    
    private void updateLogo(final String logo, final String logoVersion)throws EFErrorException{
        // Both a real null and the literal text "null" mean no uploaded logo was given, which
        // selects a default image.
        String logoPath;
        //get logo path
        if(logo == null || "null".equals(logo)){
            // For plugin "foo" this is EF_ROOT/plugins/foo/WEBAPP/images/logo.foo.png; if that
            // file is absent, the shared EF logo is used instead.
            logoPath = this.getRequiredProperty("EF_ROOT") + "/plugins/" + this.getPlugin() + 
                    "/WEBAPP/images/logo." + this.getPlugin() + ".png";
            if(!new File(logoPath).isFile()){
                //There is not default logo for the selected plugin.
                //Use default EF logo.
                logoPath = this.getRequiredProperty("EF_ROOT") + 
                        "/plugins/themes/WEBAPP/nice-jump/images/logo.ef.png";
                this.getLog().warn("There is not a default logo (" + logoPath 
                        + ") for the '" + this.getPlugin() + "' plugin."
                        + " Using default EF logo.");
            }
        }else{
            final Path spoolerDir = Paths.get(this.getRequiredProperty("EF_SPOOLER"))
                    .toAbsolutePath().normalize();
            // normalize folds ".." segments before the prefix test: with spooler /s, "a/../b.png"
            // becomes /s/b.png and passes, while "../x.png" becomes /x.png and is rejected.
            final Path logoFilePath = spoolerDir.resolve(logo).normalize();
            if(!logoFilePath.startsWith(spoolerDir)){
                this.getLog().error("Logo file (" + logo + ") is not inside the spooler ("
                        + spoolerDir + ")");
                throw new EFErrorException("Themes Error", "Error saving the new Logo file.");
            }
            logoPath = logoFilePath.toString();
        }
        //get destination path
        final String outputLogoPath = this.getAppearanceDir() + "/images/logo.png";
        try {
            File logoFile = new File(logoPath);
            File destFile = new File(outputLogoPath);
            // REPLACE_EXISTING lets a new logo overwrite the previous one instead of failing with
            // FileAlreadyExistsException.
            Files.copy(logoFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            this.getLog().error("Error copying logo file from (" + logoPath + ") to (" 
                    + outputLogoPath + ")", ex);
            throw new EFErrorException("Themes Error", "Error saving the new Logo file.");
        }
        this.getLog().debug("Logo updated correctly.");
    }
    
    private void updateLogoVersion(final String logoVersion)throws EFErrorException{
        
        if(logoVersion != null){
            //get appearance path
            final String currentLogoPath = this.getAppearanceDir() + 
                "/conf/current.logo.xml";
            
            //create content
            try{
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // The builder here only creates a fresh document, yet it is still set to reject
                // DOCTYPE declarations and not to expand entity references.
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docFactory.setXIncludeAware(false);
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("logo");
                doc.appendChild(rootElement);

                Element versionElem = doc.createElement("version");
                // setTextContent stores the version as a text node, so the transformer escapes any
                // markup characters when writing.
                versionElem.setTextContent(logoVersion);
                rootElement.appendChild(versionElem);

                //generate file
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(new File(currentLogoPath));

                // Writes <logo><version>…</version></logo>, overwriting any existing file at that
                // path.
                transformer.transform(source, result);

            }catch (ParserConfigurationException | TransformerException ex) {
                this.getLog().error("Error updating " + currentLogoPath + 
                        " file.", ex);
                throw new EFErrorException("Themes Error", 
                    "Error saving Portal Appearance settings.");
            }
            this.getLog().debug(currentLogoPath + " file updated correctly.");
        }
    }
}
