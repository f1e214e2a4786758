/*
 * Collects scriptlet source text, a language, a class loader and named beans, then builds a
 * runnable that evaluates that source through a new BSF manager on whichever thread runs it. A
 * language must be set before executeScriptlet, while setSrc and addText append source in call
 * order and addBean fills a map declared into each manager and undeclared afterwards. The runnable
 * installs the configured context class loader, tags the logging context from the exec name, and
 * undoes all of this in a finally block. Failures are stored rather than thrown and come back as a
 * ScriptletError from getValue.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.strategy.EfEnvComparator;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.commons.io.FileUtils;

/**
 * A ScriptletRunner creates a BSF Manager and hands off to ScriptletProcess
 *
 */
class ScriptletRunner {

    /**
     * Passed as both the argument names and argument values of apply, so the scriptlet receives no
     * arguments; nothing here adds to it.
     */
    static final Vector<Object> EMPTY_VECTOR = new Vector<Object>();

    static {
        // Runs once when the class is loaded, so the "java" language is registered before any
        // manager is created.
        BSFManager.registerScriptingEngine("java",
                "com.raldanor.util.BeanShellEngine", new String[] { "java" });
        System.setProperty("python.verbose", "warning");
    }

    /**
     * Keys that EfEnvComparator treats as equal replace one another, and beans are declared and
     * undeclared in the comparator's order.
     */
    private final Map<String, Object> beans = new TreeMap<String, Object>(
            new EfEnvComparator());

    final Log log;

    private final ThreadLocalPrintStream stdout;

    private final ThreadLocalPrintStream stderr;

    String language;

    URLClassLoader classLoader;

    String scriptletContents;

    /**
     * @param log
     *            the log to use
     * @param out
     *            the thread-local standard output
     * @param err
     *            the thread-local standard error
     */
    ScriptletRunner(Log log, ThreadLocalPrintStream out,
            ThreadLocalPrintStream err) {
        this.log = log;
        this.stdout = out;
        this.stderr = err;
        // Starts empty rather than null so the appends in setSrc and addText do not begin with the
        // text "null".
        this.scriptletContents = "";
    }

    void addBeans(Properties props) {
        // stringPropertyNames includes defaults but skips entries whose key or value is not a
        // String.
        for (String name : props.stringPropertyNames()) {
            final String val = props.getProperty(name);
            addBean(name, val);
        }
    }

    void addBean(String key, Object value) {
        // A null value is accepted; addBeans then undeclares that name instead of declaring it.
        this.beans.put(key, value);
        if (log.isDebugEnabled())
            log.debug("key (" + key + ") associated to bean (" + value + ")");
    }

    @Traced
    ScriptletProcess executeScriptlet(final String execName)
            throws ServiceExecuteException {
        if (this.language == null) {
            throw new ServiceExecuteException(
                    "Scriptlet language must be specified");
        }

        // The runnable is not started here; ScriptletProcess receives it together with the two
        // streams.
        return new ScriptletProcess(createRunnable(execName), stdout, stderr);
    }

    private ScriptletRunnable createRunnable(final String execName) {
        return new ScriptletRunnable() {
            // Both fields are written by run and read by getValue, so getValue gives a meaningful
            // result only after run has finished.
            private Throwable rootCause = null;
            private Object value = null;

            @Traced
            @Override
            public void run() {
                final ClassLoader saved = Thread.currentThread()
                        .getContextClassLoader();
                // A new manager per run keeps beans and engine state from one run out of the next;
                // clean terminates it.
                final BSFManager mgr = createManager();
                try {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    addBeans(mgr);
                    setupLogginContext(execName);
                    // The exec name doubles as the source name, with line and column 0; whatever
                    // the script evaluates to becomes the value.
                    value = mgr.apply(language, execName, 0, 0,
                            scriptletContents, EMPTY_VECTOR, EMPTY_VECTOR);
                } catch (BSFException be) {
                    final Throwable target = extractScriptletException(be
                            .getTargetException());
                    // Without an EFErrorException nested in a TargetError chain, the whole
                    // BSFException is kept as the cause.
                    if (target == null) {
                        rootCause = be;
                    } else {
                        rootCause = target;
                    }
                } catch (Throwable t) {
                    rootCause = t;
                } finally {
                    // Restoration runs even after a failure: logging keys first, then streams,
                    // then the class loader, and the manager last.
                    clearLoggingContext();
                    closeStreams();
                    Thread.currentThread().setContextClassLoader(saved);
                    clean(mgr);
                }
            }

            /**
             * Given the scriptlet error, follows the targets of nested
             * bsh.TargetError instances (through reflection) looking for an
             * EFErrorException, so that a proper message can be displayed.
             * Returns null if none is found.
             */
            private Throwable extractScriptletException(
                    Throwable throwable) {
                // Matches by class name, so the BeanShell class does not have to be visible to
                // this class's loader.
                if ((throwable == null)
                        || (!throwable.getClass().getName()
                                .equals("bsh.TargetError"))) {
                    return null;
                }

                final Throwable rootCause;
                try {
                    // For example, a TargetError wrapping another TargetError that wraps an
                    // EFErrorException takes two recursive steps and returns the EFErrorException,
                    // while any other kind of target ends the recursion with null.
                    final Method method = throwable.getClass().getMethod(
                            "getTarget");
                    rootCause = (Throwable) method.invoke(throwable);
                    if (rootCause == null) {
                        return null;
                    } else if (rootCause instanceof EFErrorException) {
                        return rootCause;
                    } else {
                        // If reflection worked, we continue the exploration
                        return extractScriptletException(rootCause);
                    }
                } catch (NoSuchMethodException | SecurityException
                        | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    // The failure is only logged; falling through to null makes run keep the
                    // original BSFException.
                    log.error(
                            "An error occurred trying to get the target exception for ("
                                    + throwable.toString() + ")", e);

                }

                // If we arrive here, something went wrong with reflection
                return null;
            }

            private void setupLogginContext(final String execName) {
                // Both values come from the exec name and are added in brackets under fixed keys
                // that clearLoggingContext removes.
                final String caller = Utils.uriToAgent(execName);
                final String service = Utils.uriToService(execName);
                LoggingContext.getCurrentLoggingContext().add(
                        "log.caller.class", "[" + caller + "]");
                LoggingContext.getCurrentLoggingContext().add(
                        "log.caller.method", "[" + service + "]");
            }

            private void clearLoggingContext() {
                LoggingContext.getCurrentLoggingContext().remove(
                        "log.caller.class");
                LoggingContext.getCurrentLoggingContext().remove(
                        "log.caller.method");
            }

            /**
             * Closes the standard output and error streams at the end of the
             * scriptlet execution.
             */
            private void closeStreams() {
                // Closes whatever System.out and System.err refer to when run finishes, on success
                // and on failure alike.
                System.out.close();
                System.err.close();
            }

            @Override
            public Object getValue() {
                if (rootCause != null) {
                    // Each call throws a new ScriptletError around the same stored cause.
                    throw new ScriptletError(
                            "Error encountered during Scriptlet execution",
                            rootCause);
                }

                return value;
            }

        };
    }

    @Traced
    final void clean(final BSFManager m) {
        // Every key is undeclared, including names that held null; a failure is logged per name so
        // the remaining names are still processed.
        for (String name : this.beans.keySet()) {
            try {
                m.undeclareBean(name);
            } catch (BSFException e) {
                this.log.warn(String.format("unable to cleanup '%s'", name), e);
            }
        }
        // Detaches the class loader before terminating the manager.
        m.setClassLoader(null);
        m.terminate();
    }

    @Traced
    private void addBeans(BSFManager m) throws BSFException {
        for (Map.Entry<String, Object> entry : this.beans.entrySet()) {
            final String name = entry.getKey();
            final Object value = entry.getValue();
            // Declared with the runtime class of the value, not a declared type.
            if (value != null)
                m.declareBean(name, value, value.getClass());
            else
                m.undeclareBean(name);
        }
    }

    @Traced
    final BSFManager createManager() {
        final BSFManager mgr = new BSFManager();
        // With no class loader set, the manager keeps its default loader.
        if (this.classLoader != null) {
            mgr.setClassLoader(this.classLoader);
        }
        return mgr;
    }

    /**
     * @param cl
     *            the cl to set
     */
    void setClassLoader(URLClassLoader cl) {
        this.classLoader = cl;
    }

    /**
     * @param language
     *            the language to set
     */
    void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Appends the contents of a Scriptlet source file.
     * @param src
     *            the source file
     */
    void setSrc(File src) throws ServiceExecuteException {
        if (this.log.isDebugEnabled())
            this.log.debug("reading source from file (" + src + ")");
        try {
            // Appends rather than replaces, with no separator, so two calls run both files as one
            // script; the platform default charset is used.
            this.scriptletContents += FileUtils.readFileToString(src);
        } catch (IOException ioe) {
            this.log.error("I/O error reading file (" + src + ")", ioe);
            throw new ServiceExecuteException("Error reading source file '"
                    + src + "'", ioe);
        }
    }

    /**
     * Add a Scriptlet block as a text node
     * 
     * @param txt
     *            the scriptlet text to append
     */
    void addText(String txt) {
        // No newline is inserted, so adjacent blocks must carry their own line breaks.
        this.scriptletContents += txt;
    }

}
