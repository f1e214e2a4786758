package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Find the data files of a specified session and list their access URL in a
 * HTML list.
 */
public class ListSessionData extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public ListSessionData(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Return the html listing of a session files.
     * 
     * @param sessionUri
     *            The spooler containing session data
     * 
     * @return The HTML list of session data
     */
    public final Element run(final String sessionUri) {

        if (EfUtils.isVoid(sessionUri)) {
            return new InteractiveError("Missing sessionUri parameter.")
                .toElement();
        }

        final SessionWrapper session = SessionFactory.load(raldanor(),
            sessionUri);

        // All links are built relative to this root directory.
        final File sessionDir = new File(session.getSessionDir());

        final Document doc = XMLUtils.emptyDocument();

        final Element ul = doc.createElement("ul");
        ul.setAttribute("class", "interactive-list-session-files");
        // The list is the document root and is returned directly as the result.
        doc.appendChild(ul);

        // sessionDir is passed twice. The first copy stays fixed as the base for relative paths;
        // the second is the directory being walked.
        readDir(sessionUri, sessionDir, sessionDir, session, doc, ul);

        return ul;
    }

    /**
     * Read a session directory recursively.
     * 
     * @param sessionUri
     *            The session URI
     * @param sessionDir
     *            The session directory
     * @param targetDir
     *            The target directory
     * @param session
     *            The wrapped session
     * @param doc
     *            The related document
     * @param ul
     *            The HTML list where to append
     */
    private final void readDir(final String sessionUri,
        final File sessionDir, final File targetDir,
        final SessionWrapper session, final Document doc,
        final Element ul) {

        // listFiles returns null when the entry is not a directory or on an I/O error; then
        // nothing is added. The entry order is not guaranteed.
        final File[] sessionFiles = targetDir.listFiles();
        if (sessionFiles != null) {
            for (final File f : sessionFiles) {
                // Skip hidden and unreadables
                if (f.isHidden() || !f.canRead()) {
                    continue;
                } else if (f.isFile()) {
                    readFile(sessionUri, sessionDir, f, session, doc, ul);
                } else if (f.isDirectory()) {
                    readDir(sessionUri, sessionDir, f, session, doc, ul);
                }
            }
        }
    }

    /**
     * Read a single file.
     * 
     * @param sessionUri
     *            The session URI
     * @param sessionDir
     *            The session directory
     * @param file
     *            The file to read
     * @param session
     *            The wrapped session
     * @param doc
     *            The related document
     * @param ul
     *            The HTML list where to append
     */
    private final void readFile(final String sessionUri,
        final File sessionDir, final File file,
        final SessionWrapper session, final Document doc,
        final Element ul) {

        final Path filePath = file.toPath();
        final Path sessionDirPath = sessionDir.toPath();

        final Path relativePath = sessionDirPath.relativize(filePath);
        // A file directly in sessionDir has no parent, so its prefix is empty. "out/a.txt" gives
        // the prefix "out/".
        final String relativeDir = relativePath.getParent() != null ? relativePath
            .getParent().toString() + "/"
            : "";

        final String filename = file.getName();

        try {
            // The relative path is URL-encoded as a whole, its "/" kept and a space as "%20", so it
            // serves both in the URL path and in _file.
            final String encPath = URLEncoder.encode(relativeDir + filename,
                Charset.defaultCharset().name()).replace("+", "%20").replace("%2F", "/");

            // The same relative path appears both in the URL path and in _file. For example
            // "out/a.txt" gives
            // ".../interactive-data/out/a.txt?...&_file=interactive-data/out/a.txt".
            final String url =
                getProperty("EF_DOWNLOAD_URL")
                    + "/interactive-data/" + encPath
                    + "?_spooler=" + session.getUri() + "&_efdm=local"
                    + "&_file=interactive-data/" + encPath;

            final Element a = doc.createElement("a");
            a.setAttribute("href", url);
            a.setTextContent(filename);

            final Element li = doc.createElement("li");
            li.appendChild(a);

            ul.appendChild(li);
        } catch (final UnsupportedEncodingException e) {
            // If encoding fails, the file is left out of the list and only logged.
            getLog().error(String.format("Unable to get file (%s) for "
                + "session (%s)", filename, sessionUri), e);
        }
    }
}
