/*
 * Handles a request to submit one interactive session and returns an XML element describing the
 * outcome. After an access check it counts the user's pending, starting and running sessions of
 * the requested class, validates the request properties, then creates, links and submits the
 * session. When connect is true, both success and an ExecuteException return an ef:output with a
 * redirect to the connect page: the session URI on success, or an error id whose details were
 * stored as a session item built by IAError. Any other exception becomes a generic error element.
 */
package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EFRedirect;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.DuplicatedSessionMatcher;
import com.ef.interactive.utils.ExecuteException;
import com.ef.session.Session;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubmitSession extends AbstractInteractiveScriptlet {

    /**
     * Inner, non-static class: the constructor copies the parts of a failed submission's ef:error
     * element, and toElement also reads the enclosing scriptlet's request properties, so it needs
     * a live SubmitSession.
     */
    private class IAError {
        final private String type;
        final private String title;
        final private String message;
        final private String command;
        final private String secondaryMessage;

        /**
         * Each part comes from the first child with that ef: tag; a missing title falls back to a
         * fixed text, while a missing message, secondary message or command stays null and
         * toElement skips it.
         */
        public IAError(final Element eferrorNode) {
            this.type = eferrorNode.getAttribute("type");

            Element element = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:title");
            if (element != null) {
                this.title = element.getTextContent();
            } else {
                this.title = "Session submission failed";
            }

            element = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:message");
            if (element != null) {
                this.message = element.getTextContent();
            } else {
                this.message = null;
            }

            element = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:secondary-message");
            if (element != null) {
                this.secondaryMessage = element.getTextContent();
            } else {
                this.secondaryMessage = null;
            }

            element = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:command");
            if (element != null) {
                this.command = element.getTextContent();
            } else {
                command = null;
            }

        }

        // ---------------------------------------------------------------------
        public final Element toElement() {
            // Builds an ia:error in a fresh document, adding each part only when EfUtils.isVoid
            // reports it non-void, so absent parts leave no empty child elements.
            final Document doc = XMLUtils.emptyDocument();
            final Element error = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:error");
            doc.appendChild(error);

            if (!EfUtils.isVoid(this.type)) {
                error.setAttribute("type", this.type);
            }

            if (!EfUtils.isVoid(this.title)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:title");
                element.appendChild(doc.createTextNode(this.title));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(this.message)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:message");
                element.appendChild(doc.createTextNode(this.message));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(this.secondaryMessage)) {
                final Element element = doc.createElementNS(
                        "http://www.raldanor.com/2012/Interactive",
                        "ia:secondary-message");
                element.appendChild(doc.createTextNode(this.secondaryMessage));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(this.command)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:command");
                element.appendChild(doc.createTextNode(this.command));
                error.appendChild(element);
            }

            // The values from here on come from the request properties, not the stored error, so
            // the element also records the session name, class, class label and remote value that
            // were asked for.
            final String name = getProperty("name");
            if (!EfUtils.isVoid(name)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:name");
                element.appendChild(doc.createTextNode(name));
                error.appendChild(element);
            }

            final String interactiveClass = getProperty("interactiveClass");

            if (!EfUtils.isVoid(interactiveClass)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:class");
                element.appendChild(doc.createTextNode(interactiveClass));
                error.appendChild(element);
            }

            final String interactiveClassLabel = getProperty("interactiveClassLabel");
            if (!EfUtils.isVoid(interactiveClassLabel)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive",
                        "ia:class-label");
                element.appendChild(doc.createTextNode(interactiveClassLabel));
                error.appendChild(element);
            }

            final String remote = getProperty("remote");
            if (!EfUtils.isVoid(remote)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:remote");
                element.appendChild(doc.createTextNode(remote));
                error.appendChild(element);
            }

            return error;

        }
    }

    // ---------------------------------------------------------------------
    public SubmitSession(final ScriptletEnvironment raldanor) throws ExecuteException {
        super(raldanor);
    }

    // ---------------------------------------------------------------------
    public final Element run() throws EFErrorException {

        // This runs outside the try block, so anything it throws is not turned into an error
        // element by the catches below.
        checkCallServiceAccess();

        // Inside this block an ExecuteException goes to the first catch and every other exception
        // to the generic one.
        try {

            final String interactiveClass = getProperty("interactiveClass");

            // Only this class's sessions in the Pending, Starting or Running states are counted;
            // the matcher also gets the user, the class label and interactiveMaxSessions.
            final DuplicatedSessionMatcher matcher = matcherForClass(
                    interactiveClass,
                    EfUtils.SessionStatus.Pending, EfUtils.SessionStatus.Starting, EfUtils.SessionStatus.Running);

            // With skipPrompt true, existing sessions are accepted and the request is refused only
            // once the matcher allows no more; otherwise any duplicate stops the submission and
            // the matcher's own element is returned instead.
            if (Boolean.parseBoolean(getProperty("skipPrompt"))) {
                if (!matcher.allowsMore()) {
                    return new EFError(
                            "Cannot start a duplicate session.",
                            "Exceeded the maximum number of sessions.").toElement();
                }
            } else if (matcher.hasDuplicates()) {
                return matcher.toElement();
            }

            // Both checks run before any session is created: delegate and jobmanager cannot both
            // be given, and closeOnExit needs a command or a command file.
            if (!EfUtils.isVoid(getProperty("delegate")) && !EfUtils.isVoid(getProperty("jobmanager"))) {
                return new EFError(
                        "Cannot start session.",
                        "Can not have both jobmanager and delegate parameter specified.").toElement();

            } else if (Boolean.valueOf(getProperty("closeOnExit"))
                    && EfUtils.isVoid(getProperty("command"))
                    && EfUtils.isVoid(getProperty("commandfile"))) {
                return new EFError(
                        "Cannot start session.",
                        "Close on program exit requested, but no command specified.").toElement();
            }

            final SessionWrapper session = SessionFactory.create(raldanor());

            // When a spooler URI is present, the session records it and that spooler receives the
            // new session's URI as metadata, linking both ways before submit() runs.
            final String spoolerUri = getSpoolerUri();

            if (!EfUtils.isVoid(spoolerUri)) {
                session.setServiceSpooler(spoolerUri);

                raldanor()
                        .getSpooler(spoolerUri)
                        .setMetadata("INTERACTIVE_SESSION_SPOOLER_URI", session.getUri());

            }
            session.submit();

            // With connect true, the result is an ef:output holding an interactive-wait div
            // followed by a redirect to the connect page for the new session's URI.
            if (Boolean.parseBoolean(getProperty("connect"))) {

                final Document doc = XMLUtils.emptyDocument();
                final Element efoutput = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:output");
                doc.appendChild(efoutput);

                final Element waitDiv = doc.createElement("div");
                waitDiv.setAttribute("class", "interactive-wait");
                efoutput.appendChild(waitDiv);

                final Element efred = new EFRedirect(
                        "?_uri=//com.raldanor.interactive/connect.session&sessionUri=" + session.getUri()).toElement();
                // The redirect element belongs to another document, so it is deep-cloned and
                // adopted here; appending it directly would raise a DOM wrong-document error.
                efoutput.appendChild(doc.adoptNode(efred.cloneNode(true)));
                return efoutput;
            } else {
                return session.toNode();
            }

        } catch (final ExecuteException e) {

            // Serializing the error element is best effort; if that throws, the log line says
            // Unknown and the original failure is still logged below.
            String reason = "Unknown";
            try {
                reason = XMLUtils.nodeToString(e.getElement());
            } catch (final Exception ex) {
            }
            getLog().error("Session failed to start:\n" + reason);
            getLog().debug("- Caused by: ", e);

            // With connect, the failure details go into a session item and only a numeric id
            // travels in the redirect URL.
            if (Boolean.parseBoolean(getProperty("connect"))) {

                final Document doc = XMLUtils.emptyDocument();
                final Element efoutput = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:output");
                doc.appendChild(efoutput);

                final Session errorSession = new Session();
                // The id is the current time in milliseconds; for example an id of 12345 gives the
                // item key INTERACTIVE_SUBMIT_ERROR_12345 and a redirect ending in &error=12345.
                final long errorId = System.currentTimeMillis();
                final IAError iaerr = new IAError(e.getElement());
                errorSession.addItem("INTERACTIVE_SUBMIT_ERROR_" + errorId, iaerr.toElement());
                efoutput.appendChild(doc.adoptNode(errorSession.toNode().cloneNode(true)));

                final Element efred = new EFRedirect("?_uri=//com.raldanor.interactive/connect.session&error=" + errorId).toElement();
                efoutput.appendChild(doc.adoptNode(efred.cloneNode(true)));

                return efoutput;

            } else {
                // Without connect, the failure's own error element is returned.
                return e.getElement();
            }

        } catch (final Exception e) {
            // Logged with its stack trace and returned as an error element whose second text
            // carries the exception's message.
            getLog().error("Session failed to start.", e);
            return new EFError(
                    "Session failed to start.",
                    "Submission error: " + e.getMessage()).toElement();
        }

    }

    // ---------------------------------------------------------------------
    private DuplicatedSessionMatcher matcherForClass(final String interactiveClass, final EfUtils.SessionStatus... sessionStates) {
        // The states passed in decide which of the user's sessions the matcher counts; the class
        // label and maximum come from the request.
        return new DuplicatedSessionMatcher(raldanor(),
                getUser(),
                interactiveClass,
                getProperty("interactiveClassLabel"),
                getProperty("interactiveMaxSessions"),
                sessionStates);
    }

}
