package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files of spoolers, at its servlet path under the portal's root. The request names the
 * spooler's URI (_spooler) and the file's path in it (_file); the path after the servlet's, the
 * file's size (_size), remote spooler (_extra_rspooler_id) and download mode (_efdm) that the
 * links add tell nothing more, as every spooler lies on this server. A spooler with an owner
 * serves its files to its owner's session only. A plug-in's link (_plugin) to a spooler whose
 * .statistics-spooler file names the folder of the statistics spooler serves that one's file.
 */
public class DownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String SERVLET_PATH = "/download";

    /**
     * @return the path the servlet is mapped to, as the portal's web.xml maps it
     */
    public static String getServletPath() {
        return SERVLET_PATH;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        final String path = request.getParameter("_file");
        final Spooler spooler;
        final Spooler holder;
        try {
            final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
            spooler = Utils.isVoid(path) ? null : repository.getSpooler(request.getParameter("_spooler"));
            holder = spooler == null || Utils.isVoid(request.getParameter("_plugin")) ? spooler
                    : statisticsSpooler(spooler, repository);
        } finally {
            ContextUtils.clear();
        }
        if (holder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such spooler or file");
            return;
        }
        final User user = ServerUtils.getUserFrom(request);
        if (spooler.getOwnerName() != null && !spooler.belongsTo(user)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not a spooler of this session's user");
            return;
        }
        final File directory = holder.getWorkingDirectory().getCanonicalFile();
        final File file = new File(directory, path).getCanonicalFile();
        if (!file.toPath().startsWith(directory.toPath()) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such file in the spooler (" + path + ")");
            return;
        }
        final String type = getServletContext().getMimeType(file.getName());
        response.setContentType(type == null ? "application/octet-stream" : type);
        response.setContentLengthLong(file.length());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        Files.copy(file.toPath(), response.getOutputStream());
    }

    /**
     * @return the statistics spooler (metadata EF_STATISTICS) whose folder the spooler's
     *         .statistics-spooler file names, null when it names another; the spooler itself when
     *         it has no such file
     */
    private static Spooler statisticsSpooler(final Spooler spooler, final SpoolerRepository repository)
            throws IOException {
        final File info = new File(spooler.getWorkingDirectory(), ".statistics-spooler");
        if (!info.isFile()) {
            return spooler;
        }
        final File folder = new File(new String(Files.readAllBytes(info.toPath()), Charset.defaultCharset()).trim());
        final Spooler statistics = repository.getSpooler(SpoolerImpl.URI_PREFIX + folder.getName());
        return statistics != null && statistics.getMetadata("EF_STATISTICS") != null
                && folder.equals(statistics.getWorkingDirectory()) ? statistics : null;
    }
}
