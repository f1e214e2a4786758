/*
 * Runs the output side of an external process and turns what it printed into a DOM node. update
 * closes the child's stdin, reads stdout on the calling thread while a daemon thread copies
 * stderr, and then destroys the process. Stdout is wrapped in an ef:output root unless the output
 * type is text/plain, and stderr is split at the unique id into profile errors and application
 * errors. toNode later builds the node from these three buffers, so it needs update to have run
 * first. Alongside this the class keeps environment properties, a synchronized attribute map,
 * error flags and a spooler reference.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.xml.DocParser;
import com.raldanor.timing.Traced;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class BaseService implements Service {
    
    /**
     * Opening of the wrapper element, left unclosed so buildXmlRoot can append the uri, type,
     * action and exit-code attributes before XML_ROOT_END.
     */
    static final String XML_ROOT_BEGIN =
        "<ef:output xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" ";
    
    static final String XML_ROOT_END = ">";
    /**
     * Closing tag that fixXmlRoot appends at the very end of stdout.
     */
    static final String XML_ROOT_CLOSED = "</ef:output>";
    
    //------------------------DATA-----------------------------
    
    protected StringBuilder stdoutBuffer = new StringBuilder();
    /**
     * Holds the stderr text drained before setReadPreceding(false) turns off the preceding part;
     * it stays empty when no unique id is used.
     */
    protected StringBuilder profileStderrBuffer = new StringBuilder();
    /**
     * Holds the rest of stderr, or all of it without a unique id, plus the size message written
     * when stdout overflows its limit.
     */
    protected StringBuilder stderrBuffer = new StringBuilder();
    
    /**
     * Filled by setEnv; getProperty falls back to it for every key other than the four reserved
     * ones.
     */
    private final Properties properties = new Properties();
    /**
     * Guarded by this object's monitor; every accessor below is synchronized.
     */
    private final Map<String, Object> attributes =
        new HashMap<String, Object>();
    protected ActionInfo action;
    private String URI;
    private Spooler spooler;
    private User user;
    
    /**
     * hasErrors is set only through setError; isReuseable is only stored and returned here.
     */
    private boolean hasErrors, isReuseable;
    /**
     * Taken from process.exitValue in readInput, or set through setCode, and written into the
     * exit-code attribute of the root.
     */
    private int exitCode;
    private boolean emitOutput;
    /**
     * Both start true; wantsStartDelimiter also decides, through useUniqueID, whether the readers
     * split streams at the unique id.
     */
    private boolean wantsEndDelimiter = true, wantsStartDelimiter = true;
    private String errorMessage;
    
    /**
     * Injected by the constructor or located lazily by spoolerRepository(); it is separate from
     * the repository field that getSpooler uses.
     */
    private transient SpoolerRepository spoolerRepository;
    /**
     * Once true, getSpooler stops refreshing the spooler from the repository.
     */
    private transient boolean keepLocalSpoolerReference = false;
    /**
     * Located only on the server side; elsewhere it stays null.
     */
    private transient SpoolerRepository repository;
    
    //----------------------OPERATIONS------------------
    
    protected BaseService() {
    }
    
    protected BaseService(final SpoolerRepository spoolerRepository) {
        this.spoolerRepository = spoolerRepository;
    }
    
    protected SpoolerRepository spoolerRepository() {
        // Located on first use when the constructor did not inject one, then cached.
        if (spoolerRepository == null) {
            spoolerRepository =
                Utils.locate(SpoolerRepository.class);
        }
        
        return spoolerRepository;
    }
    
    protected void setEmitOutput(final boolean emitOutput) {
        this.emitOutput = emitOutput;
    }
    
    protected void setURI(final String URI) {
        // A void URI only sets the error flag and keeps the previous URI, which is null for a new
        // service.
        if (Utils.isVoid(URI)) {
            setError(true);
        } else {
            this.URI = URI;
        }
    }
    
    @Override
    public String URI() {
        return URI;
    }
    
    protected void setUser(final User owner) {
        this.user = owner;
        // With a null owner EF_USER becomes empty, but any EF_LOGIN_NAME set earlier stays in
        // place.
        if (this.user == null) {
            setEnv("EF_USER", "");
        } else {
            setEnv("EF_USER", user.getUsername());
            setEnv("EF_LOGIN_NAME", user.getLoginName());
        }
    }
    
    @Override
    public User getUser() {
        return user;
    }
    
    @Override
    public boolean equals(final Object obj) {
        // two services are equal when they have the same URI
        boolean equals = false;
        
        if (obj instanceof BaseService) {
            final BaseService other = (BaseService) obj;
            // A null URI makes the service unequal to everything, itself included.
            equals = URI() != null && URI().equals(other.URI());
        }
        
        return equals;
    }
    
    @Override
    public int hashCode() {
        // HashCodeBuilder needs odd, non-zero constants; hashing only the URI keeps equal services
        // on the same hash.
        final HashCodeBuilder builder = new HashCodeBuilder(5, 7);
        return builder.append(URI()).toHashCode();
    }
    
    @Override
    public void setEnv(final String prop, final String value) {
        // A null key or value is ignored, so setEnv cannot remove an entry. For example "a\r\nb"
        // is stored as "a\nb".
        if (prop != null && value != null) {
            // Replace windows line-separators with unix ones.
            properties.setProperty(prop, value.replace("\r\n", "\n"));
        }
    }
    
    @Override
    public Properties getEnv() {
        return properties;
    }
    
    @Override
    public String getProperty(final String key) {
        // A void key yields an empty string. The four reserved keys come from the action, trimmed
        // except COMMAND, and fall back to "" when null; any other key comes from properties and
        // can be null when absent.
        String property = "";
        if (!Utils.isVoid(key)) {
            if ("COMMAND".equals(key)) {
                // action() builds a default ActionInfo when none was set, so these keys never fail
                // for lack of an action.
                final String command = action().command();
                if (command != null) {
                    property = command;
                }
            } else if ("COMMAND_TYPE".equals(key)) {
                final String commandType = action().commandType();
                if (commandType != null) {
                    property = commandType.trim();
                }
            } else if ("action.src".equals(key)) {
                final String src = action().src();
                if (src != null) {
                    property = src.trim();
                }
            } else if ("action.id".equals(key)) {
                final String name = action().name();
                if (name != null) {
                    property = name.trim();
                }
            } else {
                property = properties.getProperty(key);
            }
        }
        
        return property;
    }
    
    protected boolean useUniqueID() {
        // The unique id is used exactly when a start delimiter is wanted.
        return wantsStartDelimiter();
    }
    
    protected void setSpooler(final Spooler spooler) {
        this.spooler = spooler;
        
        // A null spooler is stored but leaves any earlier EF_SPOOLER_* entries unchanged.
        if (spooler != null) {
            setEnv("EF_SPOOLER_URI", spooler.getURI());
            setEnv("EF_SPOOLER_NAME", spooler.getName());
            setEnv("EF_SPOOLER_OWNER", spooler.getOwnerName());
        }
    }
    
    protected boolean spoolerIsReuseable(final Spooler spooler) {
        // True only when both spooler and user are non-null and the spooler belongs to the user; a
        // missing user is logged as a warning.
        boolean spoolerIsReuseable = false;
        
        if (spooler != null) {
            final User user = getUser();
            if (user == null) {
                getLog().warn(
                           "User for excuting service (" + URI() + ")  is null");
            } else {
                spoolerIsReuseable = spooler.belongsTo(user);
                getLog().debug(
                            "Spooler owner (" + spooler.getOwnerName()
                            + "), "
                            + "service (" + URI() + "), "
                            + "user (" + user.getUsername() + "), "
                            + "spoolerIsReuseable (" + spoolerIsReuseable
                            + ")");
            }
        }
        
        return spoolerIsReuseable;
    }
    
    @Override
    public Spooler getSpooler() {
        // On the first call the spooler is re-fetched from the repository by its URI. The flag is
        // set even when nothing is fetched, so a spooler set later is returned as it is.
        if (!keepLocalSpoolerReference) {
            if (spooler != null && getRepository() != null) {
                spooler = getRepository().getSpooler(spooler.getURI());
            }
            keepLocalSpoolerReference = true;
        }
        
        return spooler;
    }
    
    private SpoolerRepository getRepository() {
        // Off the server side this returns null, so getSpooler keeps the spooler that was set.
        if (repository == null && Utils.makeUtils().onServerSide()) {
            repository =
                Utils.locate(SpoolerRepository.class);
        }
        
        return repository;
    }
    
    protected void setAction(final ActionInfo action) {
        // A null action is ignored; the context of a non-null action is trimmed into EF_CONTEXT,
        // so it must not be null.
        if (action != null) {
            this.action = action;
            setEnv("EF_CONTEXT", action.context().trim());
        }
    }
    
    protected ActionInfo action() {
        if (action == null) {
            action = createAction();
        }
        return action;
    }
    
    /**
     * @return a new {@link ActionInfo} instance
     */
    protected ActionInfo createAction() {
        return new BaseActionInfo(null, null, null, null, null);
    }
    
    @Override
    public boolean isReuseable() {
        return isReuseable;
    }
    
    @Override
    public void setReuseable(final boolean isReuseable) {
        this.isReuseable = isReuseable;
    }
    
    /**
     * Procedure to read from Process STDOUT and STDERR
     */
    @Traced(tag = "{$this.URI()}.fillBuffers")
    private void fillBuffers(final Process process) {
        // task
        // 1) read from process STDOUT and STDERR
        
        closeSTDIN(process);
        // Stderr is copied by a thread of its own while stdout is read, so a child that writes more
        // to stderr than its pipe holds isn't blocked; the outcome of stdout decides whether stderr
        // is read at all.
        final InputStream stderrStream = process.getErrorStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Copies stderr into memory in parallel with the stdout read, so a child that fills its
        // stderr pipe does not stall while stdout is drained.
        final Thread stderrCopy = new Thread(() -> {
            try {
                IOUtils.copy(stderrStream, stderr);
            } catch (final IOException ignore) {
                // the process was destroyed before it closed stderr
            }
        });
        // As a daemon the copier does not keep the JVM alive if the child never closes stderr.
        stderrCopy.setDaemon(true);
        stderrCopy.start();
        // True only when stdout overflowed its limit; that result controls whether stderr is
        // waited for and read.
        final boolean limitExceeded = readInput(process);
        readError(stderrCopy, stderr, limitExceeded);
    }
    
    private boolean readInput(final Process process) {
        // WARNING
        // THIS OPERATION IS BLOCKING FOR LARGE VALUES IN STDOUT
        final BufferedReader in =
            createInputReader(process.getInputStream());
        
        boolean finished = false;
        boolean limitExceeded = false;
        // Each pass drains stdout until readLine returns null, then polls the exit value.
        // IllegalThreadStateException means the process is still running, so the loop sleeps 5 ms
        // and drains again; an interrupt ends the loop and stays set.
        while (!finished) {
            try {
                // Returns once readLine gives null, that is, when stdout reaches end of stream.
                drainTo(in, stdoutBuffer);
                try {
                    exitCode = process.exitValue();
                    finished = true;
                } catch (final IllegalThreadStateException ignore) {
                    /*
                     * do nothing, simply sleep before retrying.
                     */
                    try {
                        Thread.sleep(5);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        finished = true;
                    }
                }
            } catch (final IOException ioe) {
                // Any read error ends the loop, but only a LimitExceededException raises the flag.
                limitExceeded = handleLimitExceeded(limitExceeded, ioe);
                finished = true;
            }
        }
        
        if (getLog().isDebugEnabled()) {
            getLog().debug("exit code is: " + exitCode);
        }
        
        IOUtils.closeQuietly(in);
        
        // After an overflow stdout has been replaced by an empty buffer, and text/plain output
        // gets no XML root.
        if (!limitExceeded && !action().outputType().equals("text/plain")) {
            fixXmlRoot(stdoutBuffer);
        }
        
        // emitOutput only controls whether stdout is echoed to the debug log.
        if (emitOutput && getLog().isDebugEnabled()) {
            getLog().debug("stdout stream is\n" + stdoutBuffer);
        }
        
        return limitExceeded;
    }
    
    private void readError(final Thread stderrCopy,
        final ByteArrayOutputStream stderr, final boolean limitExceeded) {
        // After a limit overflow the child may still be writing stdout until update destroys it,
        // so its stderr is awaited only when it is read.
        if (!limitExceeded) {
            try {
                // Waits until stderr is fully copied, so the reader below sees the complete
                // stream.
                stderrCopy.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reads the bytes copied so far; after an overflow the reader is only closed and never
        // read.
        final BufferedReader err =
            createErrorReader(new ByteArrayInputStream(stderr.toByteArray()));
        if (!limitExceeded) {
            try {
                // The filtering reader is read twice: once up to the unique id for profile errors,
                // then again with the preceding part turned off for the rest.
                if (err instanceof RaldaNorFilterReader) {
                    final RaldaNorFilterReader effr =
                        (RaldaNorFilterReader) err;
                    // first we read the error stream from the start until
                    // the unique id, to get the profile errors
                    drainTo(effr, profileStderrBuffer);
                    // then we disable the reading of preceding part of the
                    // stream ...
                    effr.setReadPreceding(false);
                    // ... and we read again from the current point, until the
                    // end, to get the stderr
                    drainTo(effr, stderrBuffer);
                } else {
                    drainTo(err, stderrBuffer);
                }
            } catch (final IOException ioe) {
                getLog().error("caught exception while updating from STDERR",
                            ioe);
                // Only the profile part is logged here, whatever had already reached stderrBuffer.
                getLog().error("STDERR read until now\n" + profileStderrBuffer);
            }
        }
        
        IOUtils.closeQuietly(err);
        
        // Logs whatever the buffers hold, even after an overflow, when only the size message is in
        // stderrBuffer.
        logErrors();
    }
    
    private boolean handleLimitExceeded(final boolean limitExceeded,
        final IOException ioe)
        {
        boolean localLimitExceeded = limitExceeded;
        // we handle here the LimitExceededException exception if it has been
        // thrown, because
        // in this case we want to extract the limit
        if (ioe instanceof LimitExceededException) {
            localLimitExceeded = true;
            // Partial stdout is discarded by replacing the buffer, so toNode sees no stdout and
            // reports only the message as application stderr.
            stdoutBuffer = new StringBuilder();
            stderrBuffer
            .append("The output size of this service exceeds the maximum "
                + "limit defined in RaldaNor configuration.");
            stderrBuffer.append("\n");
            stderrBuffer.append("The current size is: "
                + ((LimitExceededException) ioe)
                .byteLimitAsReadableSize()
                + ". Please contact your RaldaNor Administrator.");
            stderrBuffer.append("\n");
            getLog().info(
                       ioe.getMessage() + "; was executing service (" + URI()
                       + ") for (" + (getUser() == null ? null : getUser().getUsername()) + ")");
        } else {
            // For other read errors stdout keeps what was read, the flag stays as passed in, and
            // the partial text is logged.
            getLog().error("Caught exception while updating from STDOUT", ioe);
            getLog().error("STDOUT read until now\n" + stdoutBuffer);
        }
        return localLimitExceeded;
    }
    
    /**
     * Method tagged as Traced in order to gather useful information
     * about the reading operation for RaldaNor Admin Tools
     * @param reader
     * @param builder
     * @throws IOException
     */
    @Traced(tag = "{$this.reading($1)}")
    protected void drainTo(final BufferedReader reader,
        final StringBuilder builder)
        throws IOException
        {
        // Joins lines with "\n" and drops the final terminator, so lines "a" and "b" become
        // "a\nb". An empty stream appends nothing, and a stream holding only an empty line appends
        // "".
        String line;
        String toAppend = "";
        while ((line = reader.readLine()) != null) {
            builder.append(toAppend).append(line);
            toAppend = "\n";
        }
        }
    
    /**
     * used in the Traced annotation for the drainTo operation, so that
     * the type of stream (STDOUT or STDERR) is explicitly specified in the
     * identifier. This is used in the EF Admin Tools' Timing page, both in
     * the tree and in the list of timings.
     * @param buffer
     */
    public final String reading(final StringBuilder buffer) {
        String toReturn = null;
        // Compared by identity with the current fields, so any other builder, including the
        // profile one, is labelled readingProfileStderr.
        if (buffer == stdoutBuffer) {
            toReturn = "readingStdout";
        } else {
            if (buffer == stderrBuffer) {
                toReturn = "readingStderr";
            } else {
                toReturn = "readingProfileStderr";
            }
        }
        return toReturn;
    }
    
    private void fixXmlRoot(final StringBuilder buffer) {
        // A well-formed XML document has a single root node.
        // Since the output of a service can be of two kinds:
        // 1) well formed XML document
        // 2) a sequence of DOCUMENT nodes not well-formed altogether
        // we need to add the raldanor root node "ef:output"
        
        if (buffer.length() > 0) {
            // find takes the first XML declaration anywhere in the buffer; without one the root
            // goes at offset 0.
            final Matcher matcher = XML_PI_PATTERN.matcher(buffer);
            final int rootNodeIdx = matcher.find() ? matcher.end() : 0;
            
            // For example "<?xml version='1.0'?>\n<a/><b/>" becomes the declaration and newline,
            // then the ef:output start tag, "<a/><b/>" and "</ef:output>". An empty buffer is left
            // untouched.
            buffer.insert(rootNodeIdx, buildXmlRoot());
            buffer.append(XML_ROOT_CLOSED);
        }
    }
    
    private String buildXmlRoot() {
        final StringBuilder sb = new StringBuilder(BaseService.XML_ROOT_BEGIN);
        
        // URI, output type and action name are escaped for single-quoted attributes; the exit code
        // is an int and needs no escaping.
        sb.append("uri='" + Encode.forXmlAttribute(URI()) + "' ")
        .append(
            "type='" + Encode.forXmlAttribute(action().outputType()) + "' ")
            .append(
                "action='" + Encode.forXmlAttribute(action().name()) + "' ")
                .append("exit-code='" + exitCode() + "'")
                .append(BaseService.XML_ROOT_END);
                
                return sb.toString();
    }
    
    private void logErrors() {
        // Profile errors are logged only at debug level, application errors at error level.
        if (isThereProfileStderr() && this.getLog().isDebugEnabled()) {
            // profile errors
            this.getLog().debug(
                             "User (" + this.getUser().getUsername()
                             + ") profile error stream" + "\n"
                             + profileStderrBuffer);
        }
        if (isThereApplicationStderr() && this.getLog().isErrorEnabled()) {
            this.getLog().error(
                             "Service (" + URI() + ") error stream" + "\n"
                             + stderrBuffer);
        }
    }
    
    private BufferedReader createErrorReader(final InputStream stream) {
        // With the unique id the reader is built with readPreceding true so the profile part can
        // be read first; this branch adds no LimitedReader, while the stdout reader below does.
        if (useUniqueID()) {
            // the RaldaNorFilterReader automatically positions itself to
            // the end of the preceding part.
            return new RaldaNorFilterReader(getInputStreamReader(stream),
                getUniqueID(), /* readPreceding */
                true);
        } else {
            return new BufferedReader(new LimitedReader(
                getInputStreamReader(stream)));
        }
    }
    
    private BufferedReader createInputReader(final InputStream stream) {
        if (useUniqueID()) {
            // the RaldaNorFilterReader automatically positions itself to
            // the end of the preceding part.
            return new RaldaNorFilterReader(new LimitedReader(
                getInputStreamReader(stream)), getUniqueID());
        } else {
            return new BufferedReader(new LimitedReader(
                getInputStreamReader(stream)));
        }
    }
    
    private void closeSTDIN(final Process process) {
        try {
            // Flushing and closing stdin gives the child end of input, so it does not wait to read
            // before writing its output.
            final OutputStream outputStream = process.getOutputStream();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (final IOException ioe) {
            // WARNING
            // WE CANNOT THROW EXCEPTION
            // JOB HAS BEEN ALREADY COMPLETED
            // NOTIFY THE EXCEPTION BUT DO NOT COMPLICATE EXECUTION
            getLog().warn("I/O error closing Process output stream --- ", ioe);
        }
    }
    
    //--------EXIT CODE-----------
    public int exitCode() {
        return this.exitCode;
    }
    
    protected void setCode(final int exitCode) {
        this.exitCode = exitCode;
    }
    
    protected String getUniqueID() {
        // Read through getProperty, so it comes from the environment properties and is null when
        // unset.
        return getProperty("unique_id");
    }
    
    //--------------RESULT-----------------
    @Override
    public void update(final Process process) {
        try {
            fillBuffers(process);
        } finally {
            // Destroying in finally ends the child even when reading throws, and after an overflow
            // it stops a child still writing stdout.
            process.destroy();
        }
    }
    
    private InputStreamReader getInputStreamReader(final InputStream stream) {
        // An empty encoding falls back to the platform charset. An unknown name is logged and
        // replaced by Utils.getDefaultCharset, while the finally block still logs the requested
        // name.
        String encoding = action().encoding();
        if (Utils.isVoid(encoding)) {
            encoding = Utils.getPlatformCharset().name();
        }
        
        try {
            return new InputStreamReader(stream, encoding);
        } catch (final UnsupportedEncodingException exc) {
            getLog().error("'" + encoding + "' not defined as encoding type",
                        exc);
            return new InputStreamReader(stream, Utils.getDefaultCharset());
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("encoding type = " + encoding);
            }
        }
    }
    
    protected boolean isThereProfileStderr() {
        return checkNotEmpty(profileStderrBuffer);
    }
    
    protected boolean isThereApplicationStderr() {
        return checkNotEmpty(stderrBuffer);
    }
    
    protected boolean isThereStdout() {
        return checkNotEmpty(stdoutBuffer);
    }
    
    private boolean checkNotEmpty(final StringBuilder builder) {
        // A lone "\n" counts as empty: "\n" gives false, while "a" and "\n\n" give true.
        return
        builder != null
        && (builder.length() > 1
        || builder.length() == 1
        && !builder.toString().equals("\n"));
    }
    
    protected DocParser getParser() {
        return Utils.locate(DocParser.class);
    }
    
    /**
     * Fills the output DOM Node with buffer contents
     *
     * @return {Node} document node
     */
    @Override
    @Traced
    public Node toNode() {
        final DocParser parser = getParser();
        Document document = parser.newDocument();
        
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                        "output type (" + action().outputType() + ")");
        }
        // Stdout here was already wrapped by fixXmlRoot, so it parses as a single ef:output
        // document.
        if (!action().outputType().equals("text/plain")) {
            try {
                if (isThereStdout()) {
                    final InputSource resultSource = createResultSource();
                    document = parser.parse(resultSource);
                }
                if (isThereProfileStderr()) {
                    // Without stdout the document has no root yet, and one must exist before an
                    // error tag can be appended.
                    if (!isThereStdout()) {
                        createDocumentElement(document);
                    }
                    addStdErrorMessage(document);
                }
                if (isThereApplicationStderr()) {
                    // With application stderr and no stdout the ErrorService node is returned
                    // instead, so any profile error just added to this document is not returned.
                    if (!isThereStdout()) {
                        /*
                         * If there's only application stderr we create an ErrorService,
                         * passing the stderr buffer and the title. It's important
                         * that resulting document is in memory, we don't want this
                         * service to be creaning a temporary file.
                         */
                        final ErrorService errorService =
                            new ErrorService(stderrBuffer.toString(),
                                             "An error occurred executing: " + URI(),
                                             parser) {
                        };
                        // Carries the exit code over to the error node.
                        errorService.setCode(exitCode);
                        return errorService.toNode();
                    } else {
                        addErrorMessage(document);
                    }
                }
                
            } catch (final SAXException sax) {
                final String message =
                    "Malformed XML returned by execution.\n"
                        + "Ask your administrator to check log files.";
                // Malformed stdout gives an error node rather than an exception.
                return ErrorCreator.createErrorNode(this, sax, message);
            } catch (final IOException ioe) {
                final String message = "Errors reading job output.\n"
                    + ioe.getMessage();
                return ErrorCreator.createErrorNode(this, ioe, message);
            }
        } else {
            // text/plain case
            
            // create the document element first
            createDocumentElement(document);
            
            if (isThereStdout()) {
                final Node text =
                    document.createTextNode(stdoutBuffer.toString());
                if (text != null) {
                    document.getDocumentElement().appendChild(text);
                }
            }
            
            if (isThereProfileStderr()) {
                addStdErrorMessage(document);
            }
            
            if (isThereApplicationStderr()) {
                addErrorMessage(document);
            }
        }
        
        // For non-text output with no stdout and no stderr the document has no root, so this
        // returns null.
        return document.getDocumentElement();
    }
    
    private InputSource createResultSource() {
        // Parses straight from the stdout buffer; the public id names the service in parser
        // messages.
        final InputSource source =
            new InputSource(new CharSequenceReader(stdoutBuffer));
        source.setPublicId("Result for Service(" + URI + ")");
        return source;
    }
    
    /**
     * Matches "<?xml " followed by anything but '?', then "?>" and an optional line break; the
     * pattern has no '.', so DOTALL changes nothing.
     */
    private static final Pattern XML_PI_PATTERN = Pattern
        .compile("<\\?xml [^\\?]+\\?>\\r?\\n?", Pattern.DOTALL);
    
    /**
     * creates the document element "ef:output" with the service attributes.
     * @param document
     */
    private void createDocumentElement(final Document document) {
        // Builds the same root as buildXmlRoot but through DOM. It is called only while the
        // document has no root, since DOM refuses a second document element.
        final Element output = document.createElementNS(
            "http://www.raldanor.com/2000/RaldaNor",
            "ef:output");
        
        output.setAttribute("uri", URI());
        output.setAttribute("type", action().outputType());
        output.setAttribute("action", action().name());
        output.setAttribute("exit-code",
            String.valueOf(exitCode()));
        
        document.appendChild(output);
    }
    
    private void addErrorMessage(final Document document) {
        addErrorTag("ef:error", document, stderrBuffer.toString());
    }
    
    private void addStdErrorMessage(final Document document) {
        addStdErrorMessage(document, profileStderrBuffer.toString());
    }
    
    protected void addStdErrorMessage(final Document document, final String error) {
        addErrorTag("ef:stderr", document, error);
    }
    
    private void addErrorTag(final String tag,
        final Document document,
        final String error) {
        // Produces a tag with type="service" and the URI, holding an ef:title with the URI and an
        // ef:message with the text in CDATA; a document element must already exist.
        final Element serviceError =
            document.createElementNS("http://www.raldanor.com/2000/RaldaNor", tag);
        document.getDocumentElement().appendChild(serviceError);
        final String typeAttr = "type";
        serviceError.setAttribute(typeAttr, "service");
        final String serviceAttr = "service";
        serviceError.setAttribute(serviceAttr, URI());
        Element child =
            document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
        child.appendChild(document.createTextNode("An error occurred executing: "
            + URI()));
        serviceError.appendChild(child);
        child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
        child.appendChild(document.createCDATASection(error));
        serviceError.appendChild(child);
    }
    
    protected void setError(final boolean error) {
        // Clears any earlier message as well.
        setError(error, null);
    }
    
    protected void setError(final boolean error, final String message) {
        this.hasErrors = error;
        this.errorMessage = message;
    }
    
    @Override
    public boolean hasErrors() {
        return hasErrors;
    }
    
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Return the service class name
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
    protected Log getLog() {
        // Looked up on each call by the runtime class, so subclasses log under their own name.
        return LogFactory.getLog(getClass());
    }
    
    @Override
    public synchronized void setAttribute(final String key, final Object value) {
        if (key == null) {
            // null keys are not stored
            return;
        }
        
        // A null value removes the key; the nested synchronized call is allowed because the
        // monitor is reentrant.
        if (value == null) {
            removeAttribute(key);
        } else {
            attributes.put(key, value);
        }
    }
    
    @Override
    public synchronized Object getAttribute(final String key) {
        if (key == null) {
            return null;
        }
        return attributes.get(key);
    }
    
    @Override
    public synchronized boolean hasAttribute(final String key) {
        if (key == null) {
            return false;
        }
        return attributes.containsKey(key);
    }
    
    @Override
    public synchronized void removeAttribute(final String key) {
        if (key == null) {
            return;
        }
        attributes.remove(key);
    }
    
    protected synchronized void copyAttributesFrom(final Service service) {
        if (service instanceof BaseService) {
            final BaseService bs = (BaseService) service;
            final Map<String, Object> sourceAttributes;
            // Snapshots the source map under its monitor while this object's monitor is held, then
            // adds only keys missing here, so existing values are kept.
            synchronized (bs) {
                sourceAttributes = new HashMap<>(bs.attributes);
            }
            
            for (final Map.Entry<String, Object> entry :
                sourceAttributes.entrySet()) {
                if (!hasAttribute(entry.getKey())) {
                    setAttribute(entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
    protected void resetBuffers() {
        // New builders rather than cleared ones, so reading() compares against the current fields.
        stdoutBuffer = new StringBuilder();
        this.profileStderrBuffer = new StringBuilder();
        this.stderrBuffer = new StringBuilder();
    }
    
    /*
     * @see com.raldanor.common.service.Service#setWantsEndDelimiter(boolean)
     */
    @Override
    public void setWantsEndDelimiter(final boolean isWanted) {
        this.wantsEndDelimiter = isWanted;
    }
    
    /*
     * @see com.raldanor.common.service.Service#setWantsStartDelimiter(boolean)
     */
    @Override
    public void setWantsStartDelimiter(final boolean isWanted) {
        this.wantsStartDelimiter = isWanted;
    }
    
    /*
     * @see com.raldanor.common.service.Service#wantsEndDelimiter()
     */
    @Override
    public boolean wantsEndDelimiter() {
        return this.wantsEndDelimiter;
    }
    
    /*
     * @see com.raldanor.common.service.Service#wantsStartDelimiter()
     */
    @Override
    public boolean wantsStartDelimiter() {
        // Also drives useUniqueID, and through it how both readers are built.
        return this.wantsStartDelimiter;
    }
}
