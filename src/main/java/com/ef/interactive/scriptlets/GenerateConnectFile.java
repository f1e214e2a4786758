package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generate the connect file from a template. Template placeholders of the
 * form ${name} are replaced with environment properties.
 */
public class GenerateConnectFile extends AbstractInteractiveScriptlet {

    // The template to use
    private final Path template;

    // The resulting template extension
    private final String extension;

    /**
     * Create a new instance.
     * 
     * @param raldanor raldanor passed to the scriptlet
     * @param templateName the name of the template to use. Resolution is done
     *            from the template location (EF_CONF_ROOT)/plugins/interactive
     *            and (EF_ROOT)/plugins/interactive/conf
     */
    public GenerateConnectFile(final ScriptletEnvironment raldanor,
        final String templateName) {

        super(raldanor);
        // The template is resolved once, at construction. A custom template that appears later is
        // not picked up by this instance.
        this.template = getTemplate(templateName);
        this.extension = getTemplateExtension(templateName);

    }

    /**
     * Generate the connect file from the template. Template placeholders
     * refer to environment properties.
     * 
     * @return The generated connect file
     */
    public final String run() {

        final StringBuffer sb = new StringBuffer();

        try (BufferedReader reader =
            Files.newBufferedReader(this.template, Charset.defaultCharset())) {

            // Placeholders contain word characters only. For example "${USER}" is replaced, while
            // "${a-b}" stays as literal text.
            final Pattern pattern = Pattern.compile("\\$\\{(\\w+)\\}");

            String line = null;
            while ((line = reader.readLine()) != null) {
                final Matcher matcher = pattern.matcher(line);
                while (matcher.find()) {
                    // quoteReplacement keeps any "$" or "\" in a property value literal, so they
                    // are not read as group references.
                    matcher.appendReplacement(sb,
                        Matcher.quoteReplacement(eval(matcher.group(1))));
                }

                // appendTail copies the text after the last match. Every line, including the last,
                // ends with '\n' whatever the template used.
                matcher.appendTail(sb).append('\n');
            }

            // Propagate session filename
            setFileName();

            // Schedule the next credential update
            scheduleUpdateCredentialsTrigger();

            return sb.toString();
        } catch (final IOException ioe) {
            return new EFError(ioe).toString();
        }
    }

    /**
     * Schedule an UpdateCredentialsTrigger for the session
     */
    private void scheduleUpdateCredentialsTrigger() {
        // Without a session URI the file is still generated; only the credentials update is
        // skipped.
        final String sessionUri = getProperty("sessionUri");
        if (EfUtils.isVoid(sessionUri)) {
            getLog().warn("There is no session URI in the request.");
            return;
        }

        final SessionWrapper session = SessionFactory
            .load(raldanor(), sessionUri);

        // Make sure that the current user is the owner of the session.
        if (getUser().equals(session.getOwner())) {
            session.scheduleUpdateCredentials();
        }
    }

    /**
     * Get the template path.
     * 
     * @param templateName the name of the template to use
     * 
     * @return the template path
     */
    private Path getTemplate(final String templateName) {

        // Custom plugins templates has the priority
        Path template = Paths.get(getProperty("EF_CONF_ROOT")
            + "/plugins/interactive/" + templateName);
        // The custom template wins only if it is readable. The default path is returned without a
        // check; if it cannot be read, run reports the IOException.
        if (!Files.isReadable(template)) {

            // Else use the default
            template = Paths.get(getProperty("EF_ROOT")
                + "/plugins/interactive/conf/" + templateName);
        }

        return template;
    }

    /**
     * Return the input template extension
     * 
     * @return the template extension
     */
    private String getTemplateExtension(final String templateName) {
        // Takes the text after the last dot, so "session.vnc" gives "vnc". A name with no dot is
        // returned whole, because lastIndexOf gives -1.
        return templateName.substring(templateName.lastIndexOf('.') + 1);
    }

    /** Eval a template placeholder. */
    private String eval(final String variable) {
        // An unknown placeholder becomes an empty string and does not stay in the output.
        return raldanor().getEnvironment().getProperty(variable, "");
    }

    /** Set the filename for the response. */
    private void setFileName() {
        // For example, basename "work" with extension "vnc" gives "work.vnc". Without basename the
        // name is "session.vnc".
        final String name = raldanor().getEnvironment()
            .getProperty("basename", "session")
            + "." + this.extension;
        raldanor().getResponseProperties().setContentName(name);
    }
}
