/*
 * Keeps the grid jobs of each spooler with their last status, one properties file per spooler.
 * Reads turn each entry into a Job; addOrUpdate loads the file, sets one entry, writes the whole
 * set to a temporary file and moves it over the old one, under a lock that reads don't take.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils.JobStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The job cache: the grid jobs of each spooler with their status, kept in a properties file per
 * spooler in the cache's folder, each job as "grid/cluster/jobid=status". Close it after use.
 */
public class JobcacheManager implements AutoCloseable {

    /**
     * Static, so managers on the same folder in one JVM still run their read-modify-write one
     * after another; otherwise two concurrent adds could both start from the old file and one job
     * would be lost.
     */
    private static final Object LOCK = new Object();

    private final File directory;

    public JobcacheManager(final File directory) {
        this.directory = directory;
    }

    /**
     * A spooler with no file gives an empty list; a stored status that names no JobStatus becomes
     * Unknown.
     */
    public List<Job> getJobsWithSpooler(final String spoolerUri) throws JobcacheException {
        final Properties jobs = read(spoolerUri);
        final List<Job> list = new ArrayList<Job>();
        for (final String id : jobs.stringPropertyNames()) {
            list.add(new Job(id, JobStatus.forName(jobs.getProperty(id))));
        }
        return list;
    }

    /**
     * Adds the job to the spooler's jobs, or sets its status when it is there.
     */
    public void addOrUpdate(final String spoolerUri, final String grid, final String cluster,
        final String jobId, final JobStatus status) throws JobcacheException {
        synchronized (LOCK) {
            final Properties jobs = read(spoolerUri);
            // A null cluster leaves the middle part empty: grid "g1" and job "42" give the key
            // "g1//42".
            jobs.setProperty(grid + "/" + (cluster == null ? "" : cluster) + "/" + jobId, status.name());
            try {
                Files.createDirectories(this.directory.toPath());
                // The temporary file is made in the cache folder itself so the atomic move stays
                // in one folder; readers see either the old file or the new one whole.
                final File temp = File.createTempFile("jobs", ".tmp", this.directory);
                try (OutputStream out = Files.newOutputStream(temp.toPath())) {
                    jobs.store(out, spoolerUri);
                }
                Files.move(temp.toPath(), fileOf(spoolerUri).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (final IOException e) {
                throw new JobcacheException("Can't store the jobs of spooler (" + spoolerUri + ")", e);
            }
        }
    }

    @Override
    public void close() {
        // the cache holds nothing open between calls
    }

    private Properties read(final String spoolerUri) throws JobcacheException {
        final Properties jobs = new Properties();
        final File file = fileOf(spoolerUri);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                jobs.load(in);
            } catch (final IOException e) {
                throw new JobcacheException("Can't read the jobs of spooler (" + spoolerUri + ")", e);
            }
        }
        return jobs;
    }

    /**
     * The URI is URL-encoded into one file name: "a/b" gives "a%2Fb.properties". Every Java
     * platform supports UTF-8, so the catch can't be reached.
     */
    private File fileOf(final String spoolerUri) {
        try {
            return new File(this.directory, URLEncoder.encode(spoolerUri, "UTF-8") + ".properties");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
