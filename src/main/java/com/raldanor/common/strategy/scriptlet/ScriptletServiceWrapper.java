package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.Service;
import com.raldanor.xml.XMLUtils;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * The service of a scriptlet run: its output is the script's value followed by what the script
 * printed; a script that throws gives an ef:error, whose title and message are those of an
 * {@link EFErrorException}.
 */
class ScriptletServiceWrapper extends BaseService {

    private static final long serialVersionUID = 1L;

    private Throwable failure;

    /**
     * Takes the URI, user, spooler, properties, attributes and action of the service.
     */
    ScriptletServiceWrapper(final Service service) {
        setURI(service.URI());
        setUser(service.getUser());
        setSpooler(service.getSpooler());
        getEnv().putAll(service.getEnv());
        copyAttributesFrom(service);
        setAction((ActionInfo) service.getAttribute(ActionInfo.class.getName()));
    }

    /**
     * A scriptlet runs in this JVM: no profile output comes before its own.
     */
    @Override
    protected boolean useUniqueID() {
        return false;
    }

    /**
     * Runs the scriptlet and reads its value before the process, destroyed by the update, loses it.
     */
    @Override
    public void update(final Process process) {
        try {
            final Object result = ((ScriptletProcess) process).getResult();
            if (!ScriptletUtils.isNull(result,
                ScriptletUtils.getLanguage(getProperty("COMMAND_TYPE")))) {
                stdoutBuffer.append(toText(result));
            }
        } catch (final ScriptletError error) {
            failure = error.getCause();
            getLog().error(error.getMessage() + " (" + URI() + ")", failure);
        }
        super.update(process);
    }

    private static String toText(final Object result) {
        if (result instanceof Node) {
            try {
                return XMLUtils.INSTANCE.nodeToString((Node) result, true);
            } catch (final TransformerException | IOException e) {
                throw new ScriptletError("Unable to write the scriptlet's result", e);
            }
        }
        return String.valueOf(result);
    }

    @Override
    public Node toNode() {
        if (failure == null) {
            return super.toNode();
        }
        final String uri = URI();
        final String title = failure instanceof EFErrorException
            ? ((EFErrorException) failure).getTitle()
            : "An error occurred executing: " + uri;
        final String message = failure.getMessage() == null ? failure.toString()
            : failure.getMessage();
        return new ErrorService(message, title, getParser()) {
            {
                setURI(uri);
                setCode(1);
            }
        }.toNode();
    }
}
