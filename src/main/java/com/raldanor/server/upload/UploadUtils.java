/*
 * Builds and sends the XML answers of the upload servlet. writeResponse sets the status and the
 * UTF-8 XML content type before it asks for the writer, so the charset applies to the text it
 * writes.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Writes the XML answers of the upload servlet.
 */
final class UploadUtils {

    private UploadUtils() {
    }

    static void writeResponse(final HttpServletResponse resp, final int status, final String xml) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/xml;charset=UTF-8");
        resp.getWriter().write(xml);
    }

    /**
     * @return an ef:error with this title and message
     */
    static String createError(final String title, final String message) {
        // Both parts are escaped for XML content, so markup in them stays text; String.valueOf
        // turns a null message into the text null.
        return "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:title>" + Encode.forXmlContent(title)
                + "</ef:title><ef:message>" + Encode.forXmlContent(String.valueOf(message)) + "</ef:message></ef:error>";
    }
}
