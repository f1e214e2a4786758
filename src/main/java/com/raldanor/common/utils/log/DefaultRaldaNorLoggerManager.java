/*
 * Reads the log configuration once, at construction, into a root level, a map from category
 * prefixes to levels, and an output stream. getLoggerFor then picks the level of the longest
 * matching prefix and returns a StreamLog writing to that stream. Every logger of one manager
 * shares that stream, and StreamLog locks it while writing.
 */
package com.raldanor.common.utils.log;

import com.raldanor.common.utils.Utils;
import com.raldanor.source.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loggers configured by a log .xconf file:
 * <pre>
 * &lt;logging level="info" file="${EF_ROOT}/logs/server.log"&gt;
 *   &lt;category name="com.raldanor.server" level="debug"/&gt;
 * &lt;/logging&gt;
 * </pre>
 * A logger takes the level of the longest category its name starts with, else the root level. Without
 * a file the lines go to the console. Category names are taken under the root context when one is given.
 */
public class DefaultRaldaNorLoggerManager implements RaldaNorLoggerManager {

    /**
     * Keys carry the rootContext prefix; values are levels 0 to 3.
     */
    private final Map<String, Integer> levels = new TreeMap<String, Integer>();
    private final String rootContext;
    /**
     * Info, used when the file gives no level attribute.
     */
    private int rootLevel = 1;
    private PrintStream out = ConsoleLoggerManager.CONSOLE;

    public DefaultRaldaNorLoggerManager(final Source source) throws LogConfigureException {
        this(source, null, Utils.getEfRoot());
    }

    public DefaultRaldaNorLoggerManager(final Source source, final String rootContext, final String efRoot)
            throws LogConfigureException {
        // A context "app" prefixes every name with "app."; a void context adds nothing.
        this.rootContext = Utils.isVoid(rootContext) ? "" : rootContext + ".";
        if (source == null) {
            throw new LogConfigureException("no log configuration", null);
        }
        try (InputStream in = source.inputStream()) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay unexpanded while the configuration is parsed.
            factory.setExpandEntityReferences(false);
            final Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            if (!Utils.isVoid(root.getAttribute("level"))) {
                rootLevel = StreamLog.level(root.getAttribute("level"));
            }
            final NodeList categories = root.getElementsByTagName("category");
            for (int i = 0; i < categories.getLength(); i++) {
                final Element category = (Element) categories.item(i);
                // For a repeated category name the later entry wins; an unknown level name throws
                // IllegalArgumentException, which is wrapped below.
                levels.put(this.rootContext + category.getAttribute("name"),
                        StreamLog.level(category.getAttribute("level")));
            }
            final String file = root.getAttribute("file");
            if (!Utils.isVoid(file)) {
                // ${EF_ROOT} is first replaced by the given efRoot ("null" when efRoot is null),
                // then other ${NAME} by Utils.expand. The file is opened for appending, with
                // autoflush.
                final File logFile = new File(Utils.expand(file.replace("${EF_ROOT}", String.valueOf(efRoot))));
                logFile.getParentFile().mkdirs();
                out = new PrintStream(new FileOutputStream(logFile, true), true);
            }
        } catch (final Exception e) {
            // Any failure, such as an unreadable source, bad XML, an unknown level or an
            // unwritable file, comes out as LogConfigureException naming the source.
            throw new LogConfigureException("unable to read log configuration (" + source + ")", e);
        }
    }

    public Log getLoggerFor(final String category) {
        final String name = rootContext + category;
        int level = rootLevel;
        int matched = -1;
        for (final Map.Entry<String, Integer> entry : levels.entrySet()) {
            // A plain string prefix test: with "com.raldanor" at 0 and "com.raldanor.server" at 2,
            // the name "com.raldanor.server.X" matches both, and the longer key wins, giving 2.
            if (name.startsWith(entry.getKey()) && entry.getKey().length() > matched) {
                matched = entry.getKey().length();
                level = entry.getValue();
            }
        }
        // The logger's name is the category without the root context.
        return new StreamLog(category, level, out);
    }
}
