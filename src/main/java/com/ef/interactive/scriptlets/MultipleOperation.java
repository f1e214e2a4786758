package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * Base scriptlet to apply operations on multiple sessions. The sessions should
 * be submitted as a new-line-separated list of session URIs in the parameter
 * sessionUris. The operation will be performed on every session. The result is
 * the aggregation of the XML returned by every operation.
 */
public abstract class MultipleOperation extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * 
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public MultipleOperation(final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Operation to be performed on a session.
     * 
     * @param sessionUri
     *            session to perform the operation
     * @return the XML node with the result of the operation
     */
    protected abstract Node operation(String sessionUri);

    /**
     * Perform the operation on every session.
     *
     * @return the aggregated XML results
     * @throws TransformerException
     *             on XML serialization errors
     * @throws IOException
     *             on I/O errors
     */
    public final String run() throws TransformerException, IOException {
        final String sessionUris = getProperty("sessionUris");

        // A missing list produces a single error document instead of an empty result.
        if (sessionUris == null || EfUtils.isVoid(sessionUris)) {
            return XMLUtils.nodeToString(new InteractiveError(
                "Missing sessionUris parameter.").toElement());
        }

        final StringBuilder result = new StringBuilder();
        // The list is split on "\n" and blank lines are skipped. The serialized results are joined
        // with no common root, so two URIs give two XML fragments back to back.
        for (final String sessionUri : sessionUris.split("\n")) {
            if (!EfUtils.isVoid(sessionUri)) {
                // Operations run in list order, and a URI that is listed twice is processed twice.
                result.append(XMLUtils.nodeToString(operation(sessionUri)));
            }
        }
        return result.toString();
    }
}
