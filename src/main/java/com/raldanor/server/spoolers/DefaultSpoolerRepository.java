/*
 * Stores spoolers as serialized objects, one file per spooler named by its id plus ".spooler", and
 * maps URIs of the form "spooler:" plus id to those files. getSpooler reads a file once per thread
 * and keeps the object in a thread-local map. Changes made to that object during a request are
 * seen by later lookups in the same request, but reach the file only through update. create asks
 * the factory for a spooler with a random UUID id and writes it at once. clearSpoolerProxyMap must
 * be called when a request ends, or a pooled thread keeps serving its old copies.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps each spooler as a file named by its id in the repository folder. The spoolers a thread
 * reads are kept in its proxy map, so that one request sees one copy of each, until
 * {@link #clearSpoolerProxyMap()} is called at the request's end.
 */
public class DefaultSpoolerRepository implements SpoolerRepository {

    private static final String EXTENSION = ".spooler";

    private final SpoolerFactory factory;
    private final File directory;
    /**
     * withInitial gives each thread a new empty map, and gives it another one after remove.
     */
    private final ThreadLocal<Map<String, Spooler>> spoolerProxyMap = ThreadLocal.withInitial(HashMap::new);

    public DefaultSpoolerRepository(final SpoolerFactory factory, final File directory) {
        this.factory = factory;
        this.directory = directory;
    }

    @Override
    public Spooler getSpooler(final String uri) {
        final String id = idOf(uri);
        if (id == null) {
            return null;
        }
        Spooler spooler = spoolerProxyMap.get().get(id);
        if (spooler == null) {
            // A file that is missing or can't be read gives null, which is not kept, so it is
            // looked for again on the next call.
            spooler = read(new File(directory, id + EXTENSION));
            if (spooler != null) {
                spoolerProxyMap.get().put(id, spooler);
            }
        }
        // An expired spooler stays in the thread's map but is answered as null, as if it did not
        // exist.
        return spooler == null || hasExpired(spooler) ? null : spooler;
    }

    @Override
    public Spooler create(final SpoolerInfo spoolerInfo, final User owner) {
        // A random UUID holds only hex digits and hyphens, so idOf accepts the URI it yields.
        final String id = UUID.randomUUID().toString();
        final Spooler spooler = factory.create(id, spoolerInfo, owner);
        update(spooler);
        spoolerProxyMap.get().put(id, spooler);
        getLog().debug("created spooler (" + spooler + ") in (" + spooler.getWorkingDirectory() + ")");
        return spooler;
    }

    @Override
    public void update(final Spooler spooler) {
        final String id = idOf(spooler.getURI());
        if (id == null) {
            throw new IllegalArgumentException("Not a spooler of this repository (" + spooler.getURI() + ")");
        }
        try {
            // The temp file sits in the same folder, so the move below is a rename, and a reader
            // sees either the old file or the whole new one.
            final File temp = File.createTempFile(id, ".tmp", directory);
            try (OutputStream out = Files.newOutputStream(temp.toPath());
                    ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(spooler);
            }
            Files.move(temp.toPath(), new File(directory, id + EXTENSION).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException e) {
            throw new UncheckedIOException("couldn't store spooler (" + spooler + ")", e);
        }
    }

    @Override
    public List<Spooler> getAllSpoolers() {
        final List<Spooler> spoolers = new ArrayList<Spooler>();
        final File[] files = directory.listFiles((dir, name) -> name.endsWith(EXTENSION));
        // listFiles gives null when the folder is missing or can't be listed, which yields an
        // empty list.
        for (final File file : files == null ? new File[0] : files) {
            final String name = file.getName();
            // For "abc.spooler" the URI is "spooler:abc". Going through getSpooler skips expired
            // spoolers and fills this thread's map.
            final Spooler spooler = getSpooler(SpoolerImpl.URI_PREFIX + name.substring(0, name.length() - EXTENSION.length()));
            if (spooler != null) {
                spoolers.add(spooler);
            }
        }
        return spoolers;
    }

    /**
     * Forgets the spoolers this thread has read.
     */
    public void clearSpoolerProxyMap() {
        spoolerProxyMap.remove();
    }

    private Spooler read(final File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file.toPath()); ObjectInputStream objects = new ObjectInputStream(in)) {
            return (Spooler) objects.readObject();
        } catch (final IOException | ClassNotFoundException | ClassCastException e) {
            getLog().error("couldn't read spooler (" + file + ")", e);
            return null;
        }
    }

    /**
     * @return the id in a URI of this repository, or null for any other string
     */
    private static String idOf(final String uri) {
        if (uri == null || !uri.startsWith(SpoolerImpl.URI_PREFIX)) {
            return null;
        }
        final String id = uri.substring(SpoolerImpl.URI_PREFIX.length());
        // An empty id, or one with a dot or slash such as "../x", gives null, so a URI never names
        // a file outside the repository folder.
        return id.matches("[A-Za-z0-9-]+") ? id : null;
    }

    private static boolean hasExpired(final Spooler spooler) {
        // The comparison is strictly before now, so a spooler whose expiration time is exactly now
        // still counts as alive.
        return spooler.getExpirationTime().getTime() < System.currentTimeMillis();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
