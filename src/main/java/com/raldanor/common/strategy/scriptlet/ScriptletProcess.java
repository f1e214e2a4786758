/*
 * Presents an in-process ScriptletRunnable as a Process. The runnable runs synchronously on the
 * caller's thread the first time waitFor or any result accessor is called, and a flag keeps it
 * from running again. Output comes from the two ThreadLocalPrintStreams, which are marked as
 * running at construction and are unmarked and cleared by destroy. The exit value is always 0, and
 * input written to the process is discarded.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.NullOutputStream;
import com.raldanor.timing.Traced;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Implementation of {@link Process} on a fully-fledged object for the
 * {@link ScriptletStrategy}.
 * 
 */

class ScriptletProcess extends Process {

    private ScriptletRunnable scriptletRunnable;
    private final ThreadLocalPrintStream stdout;
    private final ThreadLocalPrintStream stderr;
    private boolean scriptletRunnableExecuted;
    
    ScriptletProcess(ScriptletRunnable scriptletRunnable,
            ThreadLocalPrintStream stdout, ThreadLocalPrintStream stderr) {
        this.scriptletRunnable = scriptletRunnable;
        this.stdout = stdout;
        this.stdout.setRunningScriptlet();
        
        this.stderr = stderr;
        this.stderr.setRunningScriptlet();
    }

    @Override
    public void destroy() {
        
        // Dropping the runnable makes a later waitFor skip running it.
        scriptletRunnable = null;
        
        stdout.unsetRunningScriptlet();
        stdout.clear();
        
        stderr.unsetRunningScriptlet();
        stderr.clear();

    }

    @Override
    public int exitValue() {
        // Unlike Process.exitValue on an unfinished process, this never throws; it first runs the
        // scriptlet if that has not happened yet.
        waitBeforeAnswering();
        return 0;
    }

    @Override
    public InputStream getErrorStream() {
        waitBeforeAnswering();
        return stderr.getInputStream();
    }

    @Override
    public InputStream getInputStream() {
        waitBeforeAnswering();
        return stdout.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return NullOutputStream.sharedInstance();
    }

    @Override
    public int waitFor() throws InterruptedException {
        // The flag is set only after run returns, so if run throws, a later call runs it again.
        if (scriptletRunnable != null && !scriptletRunnableExecuted) {
            scriptletRunnable.run();
            scriptletRunnableExecuted = true;
        }
        return 0;
    }

    boolean isStreaming() {
        waitBeforeAnswering();
        return stdout.isActive() || stderr.isActive();
    }
    
    @Traced
    Object getResult() {
        waitBeforeAnswering();
        return scriptletRunnable.getValue();
    }

    private void waitBeforeAnswering() {
        // waitFor as written never throws InterruptedException; the catch only satisfies its
        // declared signature.
        try {
            waitFor();
        } catch (InterruptedException ignored) {}
    }

}
