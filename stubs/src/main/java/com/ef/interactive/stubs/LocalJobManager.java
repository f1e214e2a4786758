package com.ef.interactive.stubs;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.repository.SpoolerDetails;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for a grid job manager and for a delegate, and for the remote-desktop server that their
 * interactive jobs start: machines that the portal commands, which this project doesn't have. Its
 * services are those of the job manager "local" (plugins/local/interactive/services), of the
 * delegate "delegate" (plugins/delegate/interactive/services) and the grid's job and cluster
 * listings (plugins/grid). A job is a local process, the script
 * plugins/local/interactive/bin/session.sh run by bash, which plays the session's remote-desktop
 * server in the session's folder. The jobs are kept in ${EF_DATA_ROOT}/plugins/local/jobs: "n.job"
 * holds job n's properties, "n.exit" its exit code once it has ended, "n.out" its output. A job is
 * Running while its process lives, then Done (exit code 0) or Exit; a delegate's session is then
 * Closed. A job that names no cluster is in the cluster named as its job manager.
 */
public class LocalJobManager {

    private static final String GRID_NS = "http://www.raldanor.com/2012/Grid";
    private static final String INTERACTIVE_NS = "http://www.raldanor.com/2012/Interactive";
    private static final String JOBID = "INTERACTIVE_SESSION_JOBID";
    private static final String DELEGATE_ID = "INTERACTIVE_SESSION_DELEGATESESSIONID";

    private final ScriptletEnvironment raldanor;
    private final File jobs = new File(Utils.getEfDataRoot(), "plugins/local/jobs");

    public LocalJobManager(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    private String property(final String key) {
        return raldanor.getEnvironment().getProperty(key);
    }

    /**
     * Starts the job of the session "interactive_sessionUri", whose folder is
     * "interactive_sessionDir", and gives the session the job's id; the job's screenshots come
     * from this job manager, and a delegate's session takes its log and connect file from it too.
     */
    public Element submit() throws IOException {
        Files.createDirectories(jobs.toPath());
        int id = 1;
        while (true) {
            try {
                Files.createFile(new File(jobs, id + ".job").toPath());
                break;
            } catch (final FileAlreadyExistsException e) {
                id++;
            }
        }
        final String host = Utils.getLocalServerAddress();
        final String cluster = property("interactive_cluster");
        final String delegate = property("interactive_delegate");
        final Properties job = new Properties();
        job.setProperty(delegate == null ? "grid" : "delegate",
                delegate == null ? property("interactive_jobmanager") : delegate);
        job.setProperty("dir", property("interactive_sessionDir"));
        job.setProperty("host", cluster == null ? host : host + "@" + cluster);
        if (cluster != null) {
            job.setProperty("cluster", cluster);
        }
        final ProcessBuilder builder = new ProcessBuilder("bash",
                Utils.expand("${EF_ROOT}/plugins/local/interactive/bin/session.sh"));
        builder.environment().put("JOB_ID", String.valueOf(id));
        builder.environment().put("SESSION_DIR", property("interactive_sessionDir"));
        builder.environment().put("SESSION_HOST", host);
        builder.environment().put("EXIT_FILE", new File(jobs, id + ".exit").getPath());
        builder.environment().put("REMOTE", property("interactive_remote"));
        builder.environment().put("AUTH", Objects.toString(
                property("interactive_remote_" + property("interactive_remote") + "_auth"), ""));
        builder.environment().put("COMMAND", Objects.toString(property("interactive_command"), ""));
        builder.environment().put("CLOSE_ON_EXIT", Objects.toString(property("interactive_closeOnExit"), ""));
        final Process process = builder.redirectErrorStream(true).redirectOutput(new File(jobs, id + ".out")).start();
        job.setProperty("pid", String.valueOf(process.pid()));
        try (OutputStream out = Files.newOutputStream(new File(jobs, id + ".job").toPath())) {
            job.store(out, "job " + id);
        }
        final SpoolerDetails session = raldanor.getSpooler(property("interactive_sessionUri"));
        session.setMetadata(delegate == null ? JOBID : DELEGATE_ID, String.valueOf(id));
        session.setMetadata("INTERACTIVE_SESSION_CUSTOM_SCREENSHOT", "true");
        if (delegate != null) {
            session.setMetadata("INTERACTIVE_SESSION_CUSTOM_LOG", "true");
            session.setMetadata("INTERACTIVE_SESSION_CUSTOM_CONNECT_FILE", "true");
        }
        return new EFSuccess("Job <" + id + "> is submitted.").toElement();
    }

    /**
     * @return the id of the job of the session "sessionUri"
     */
    private String jobOf(final SpoolerDetails session) {
        return Objects.toString(session.getMetadata(JOBID), session.getMetadata(DELEGATE_ID));
    }

    /**
     * @return the job's properties, null when this job manager has no such job
     */
    private Properties job(final String id) throws IOException {
        final File file = new File(jobs, id + ".job");
        if (id == null || !id.matches("\\d+") || !file.isFile()) {
            return null;
        }
        final Properties job = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            job.load(in);
        }
        return job;
    }

    private String status(final String id, final Properties job) throws IOException {
        final File exit = new File(jobs, id + ".exit");
        if (exit.isFile()) {
            return "0".equals(Files.readString(exit.toPath()).trim()) ? "Done" : "Exit";
        }
        return ProcessHandle.of(Long.parseLong(job.getProperty("pid"))).map(ProcessHandle::isAlive).orElse(false)
                ? "Running" : "Exit";
    }

    /**
     * Ends the job of the session "sessionUri": its process and the processes it started.
     */
    public Element close() throws IOException {
        final String id = jobOf(raldanor.getSpooler(property("sessionUri")));
        final Properties job = job(id);
        if (job == null) {
            return new EFError("Job manager error", "Job <" + id + "> is not found.").toElement();
        }
        ProcessHandle.of(Long.parseLong(job.getProperty("pid"))).ifPresent(process -> {
            final List<ProcessHandle> children = process.descendants().collect(Collectors.toList());
            process.destroy();
            children.forEach(ProcessHandle::destroy);
        });
        return new EFSuccess("Job <" + id + "> is being terminated.").toElement();
    }

    /**
     * Takes the screenshot of the running session "sessionUri" as screenshot.png of its spooler,
     * which becomes the session's screenshot.
     */
    public Element screenshot() throws IOException {
        final SpoolerDetails session = raldanor.getSpooler(property("sessionUri"));
        final String id = jobOf(session);
        final Properties job = job(id);
        if (job == null || !"Running".equals(status(id, job))) {
            return new EFError("Job manager error", "Job <" + id + "> is not running.").toElement();
        }
        final BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x2e3440));
        graphics.fillRect(0, 0, 640, 400);
        graphics.setColor(new Color(0xd8dee9));
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        final String[] lines = { session.getUser() + "@" + job.getProperty("host"), "job " + id,
            String.valueOf(session.getMetadata("INTERACTIVE_SESSION_NAME")), new Date().toString() };
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 24, 40 + 28 * i);
        }
        graphics.dispose();
        ImageIO.write(image, "png", new File(session.getPath(), "screenshot.png"));
        session.setMetadata("INTERACTIVE_SESSION_SCREENSHOT", "screenshot.png");
        return new EFSuccess("Screenshot of job <" + id + "> taken.").toElement();
    }

    /**
     * @return whether the parameter, when it is given, asks for this value
     */
    private boolean asked(final String parameter, final String value) {
        return property(parameter) == null || property(parameter).equals(value);
    }

    /**
     * @return the ids of the started jobs, of the job manager or of the delegate as the key says
     */
    private List<String> started(final String key) throws IOException {
        final String[] names = jobs.list((dir, name) -> name.endsWith(".job"));
        final List<String> ids = new ArrayList<String>();
        for (final String name : names == null ? new String[0] : names) {
            final String id = name.substring(0, name.length() - ".job".length());
            final Properties job = job(id);
            if (job != null && job.getProperty("pid") != null && job.getProperty(key) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String cluster(final Properties job, final String key) {
        return job.getProperty("cluster", job.getProperty(key));
    }

    /**
     * The jobs of the job manager "grid" (of the cluster "cluster" when it is given), or only the
     * job "jobid", as grid:job-list.
     */
    public Element list() throws IOException {
        final Document document = XMLUtils.emptyDocument();
        final Element list = document.createElementNS(GRID_NS, "grid:job-list");
        document.appendChild(list);
        for (final String id : started("grid")) {
            final Properties job = job(id);
            if (!asked("grid", job.getProperty("grid")) || !asked("cluster", cluster(job, "grid"))
                    || !asked("jobid", id)) {
                continue;
            }
            final Element element = (Element) list.appendChild(document.createElementNS(GRID_NS, "grid:job"));
            element.setAttribute("id", id);
            element.setAttribute("type", job.getProperty("grid"));
            if (job.getProperty("cluster") != null) {
                element.setAttribute("cluster", job.getProperty("cluster"));
            }
            final String status = status(id, job);
            final Element statusElement = (Element) element.appendChild(document.createElementNS(GRID_NS, "grid:status"));
            statusElement.setAttribute("ef", status);
            statusElement.setTextContent("Running".equals(status) ? "RUN" : status.toUpperCase());
            element.appendChild(document.createElementNS(GRID_NS, "grid:execution-host"))
                    .setTextContent(job.getProperty("host"));
        }
        return list;
    }

    /**
     * The clusters of the jobs, each with the job manager that runs it, as grid:cluster-list.
     */
    public Element clusters() throws IOException {
        final Document document = XMLUtils.emptyDocument();
        final Element list = document.createElementNS(GRID_NS, "grid:cluster-list");
        document.appendChild(list);
        final Set<List<String>> clusters = new LinkedHashSet<List<String>>();
        for (final String id : started("grid")) {
            final Properties job = job(id);
            clusters.add(List.of(cluster(job, "grid"), job.getProperty("grid")));
        }
        for (final List<String> cluster : clusters) {
            final Element element = (Element) list.appendChild(document.createElementNS(GRID_NS, "grid:cluster"));
            element.setAttribute("id", cluster.get(0));
            element.setAttribute("type", cluster.get(1));
        }
        return list;
    }

    /**
     * The sessions of the delegate (of the cluster "cluster" when it is given), or only the
     * session "delegateSessionId", as ia:delegate-session-list: Running while the job lives, then
     * Closed.
     */
    public Element sessions() throws IOException {
        final Document document = XMLUtils.emptyDocument();
        final Element list = document.createElementNS(INTERACTIVE_NS, "ia:delegate-session-list");
        document.appendChild(list);
        for (final String id : started("delegate")) {
            final Properties job = job(id);
            if (!asked("cluster", cluster(job, "delegate")) || !asked("delegateSessionId", id)) {
                continue;
            }
            final Element element = (Element) list.appendChild(
                    document.createElementNS(INTERACTIVE_NS, "ia:delegate-session"));
            element.setAttribute("id", id);
            element.setAttribute("type", job.getProperty("delegate"));
            if (job.getProperty("cluster") != null) {
                element.setAttribute("cluster", job.getProperty("cluster"));
            }
            ((Element) element.appendChild(document.createElementNS(INTERACTIVE_NS, "ia:status")))
                    .setAttribute("ef", "Running".equals(status(id, job)) ? "Running" : "Closed");
            element.appendChild(document.createElementNS(INTERACTIVE_NS, "ia:execution-host"))
                    .setTextContent(job.getProperty("host"));
        }
        return list;
    }

    /**
     * @return the file of the folder of the job of the session "sessionUri"
     */
    private File sessionFile(final String name) throws IOException {
        final String id = jobOf(raldanor.getSpooler(property("sessionUri")));
        final Properties job = job(id);
        if (job == null) {
            throw new IOException("Job <" + id + "> is not found.");
        }
        return new File(job.getProperty("dir"), name);
    }

    /**
     * @return the log of the session "sessionUri"
     */
    public String log() throws IOException {
        return Files.readString(sessionFile("session.log").toPath());
    }

    /**
     * @return the path of the connect file of the session "sessionUri"
     */
    public String connectFile() throws IOException {
        return sessionFile("session.connect").getPath();
    }

    /**
     * Tells the remote-desktop server of the session "sessionUri" its guests, which it logs.
     */
    public Element share() throws IOException {
        final SpoolerDetails session = raldanor.getSpooler(property("sessionUri"));
        Files.writeString(sessionFile("session.log").toPath(), new Date() + " Guests: " + session.getGuestUsers() + "\n",
                StandardOpenOption.APPEND);
        return new EFSuccess("Guests of job <" + jobOf(session) + "> set.").toElement();
    }
}
