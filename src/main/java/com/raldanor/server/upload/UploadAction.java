package com.raldanor.server.upload;

import com.raldanor.common.service.Spooler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.owasp.encoder.Encode;

/**
 * A step of the upload protocol, named by the request's "action" parameter, run for the
 * {@link UploadController} that took the request. A client uploads files for a browser window:
 * <ol>
 * <li>"open" (wid, the window's id; optional: EF_REUSE_SPOOLER, a spooler to upload to; _uri, the
 * service the files are for, whose spooler settings a new spooler takes; client, the kind of
 * client) starts an upload session in the window's spooler, a new hidden one unless the window has
 * one or reuses one, and answers its id (sid) and the spooler's URI;</li>
 * <li>"begin" (sid, name, hash: the SHA-256 of the file in hex, optional) starts the upload of a
 * file and answers its transaction id (tid);</li>
 * <li>"send" (sid, tid; the file is the request's body) writes the file into the spooler, when
 * its hash is the one given, and answers its name and size;</li>
 * <li>"close" (sid) ends the upload session; a spooler that the upload hid is shown again.</li>
 * </ol>
 */
abstract class UploadAction {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private static final Map<String, Supplier<UploadAction>> ACTIONS = new HashMap<String, Supplier<UploadAction>>();

    static {
        ACTIONS.put("open", Open::new);
        ACTIONS.put("begin", Begin::new);
        ACTIONS.put("send", Send::new);
        ACTIONS.put("close", Close::new);
    }

    private UploadController controller;

    static UploadAction actionFor(final HttpServletRequest req) {
        final Supplier<UploadAction> action = ACTIONS.get(req.getParameter("action"));
        if (action == null) {
            throw new IllegalArgumentException("Unknown upload action (" + req.getParameter("action") + ")");
        }
        return action.get();
    }

    UploadAction use(final UploadController controller) {
        this.controller = controller;
        return this;
    }

    protected UploadController controller() {
        return controller;
    }

    abstract void post(HttpServletRequest req, HttpServletResponse resp) throws Exception;

    /**
     * Answers an element of the protocol with these attributes, given as names and values.
     */
    static void answer(final HttpServletResponse resp, final String element, final String... attributes)
            throws IOException {
        final StringBuilder xml = new StringBuilder("<ef:").append(element).append(" xmlns:ef=\"").append(EF_NS)
                .append('"');
        for (int i = 0; i < attributes.length; i += 2) {
            xml.append(' ').append(attributes[i]).append("=\"").append(Encode.forXmlAttribute(attributes[i + 1]))
                    .append('"');
        }
        UploadUtils.writeResponse(resp, HttpServletResponse.SC_OK, xml.append("/>").toString());
    }

    static String required(final HttpServletRequest req, final String name) {
        final String value = req.getParameter(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter (" + name + ")");
        }
        return value;
    }

    private static final class Open extends UploadAction {

        @Override
        void post(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
            final String wid = required(req, "wid");
            final String uri = req.getParameter("_uri");
            final String spoolerUri = controller().retrieveSpoolerUri(wid, req.getParameter("EF_REUSE_SPOOLER"),
                    uri == null ? null : controller().serviceStore().getService(uri));
            final String sid = controller().generateSID();
            controller().registerSessionParams(new UploadSessionParams(wid, sid, spoolerUri, req.getParameter("client")));
            answer(resp, "upload-session", "sid", sid, "spooler", spoolerUri);
        }
    }

    private static final class Begin extends UploadAction {

        @Override
        void post(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
            final String sid = required(req, "sid");
            final String tid = controller().newTransaction(sid, new File(required(req, "name")).getName(),
                    req.getParameter("hash"));
            answer(resp, "upload-transaction", "sid", sid, "tid", tid);
        }
    }

    private static final class Send extends UploadAction {

        @Override
        void post(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
            final String sid = required(req, "sid");
            final String tid = required(req, "tid");
            final TransactionData data = controller().getTransactionData(sid, tid);
            if (data == null) {
                throw new IOException("Transaction (" + tid + ") of session (" + sid + ") does not exist");
            }
            final Spooler spooler = controller().spoolerRepository().getSpooler(data.getSpoolerUri());
            if (spooler == null) {
                throw new IOException("Spooler (" + data.getSpoolerUri() + ") does not exist");
            }
            final File file = new File(spooler.getWorkingDirectory(), data.getName());
            final String hash = write(req.getInputStream(), file);
            controller().removeTransactionData(sid, tid);
            if (data.getHash() != null && !data.getHash().equalsIgnoreCase(hash)) {
                Files.delete(file.toPath());
                throw new IOException("The file (" + data.getName() + ") has hash (" + hash + "), not ("
                        + data.getHash() + ")");
            }
            answer(resp, "file", "name", file.getName(), "size", Long.toString(file.length()), "spooler",
                    spooler.getURI());
        }

        /**
         * @return the SHA-256 of what was written, in hex
         */
        private static String write(final InputStream in, final File file)
                throws IOException, NoSuchAlgorithmException {
            final DigestInputStream digest = new DigestInputStream(in, MessageDigest.getInstance("SHA-256"));
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                digest.transferTo(out);
            }
            return Hex.encodeHexString(digest.getMessageDigest().digest());
        }
    }

    private static final class Close extends UploadAction {

        @Override
        void post(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
            final String sid = required(req, "sid");
            controller().getSessionParams(sid);
            controller().removeSession(sid);
            answer(resp, "upload-session", "sid", sid, "closed", "true");
        }
    }
}
