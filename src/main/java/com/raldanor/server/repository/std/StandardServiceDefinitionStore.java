/*
 * Loads the services declared in SDF files on demand and answers them by URI. ensureSDF compares a
 * file's modification time with the one recorded at its last read. When they differ, it drops the
 * URIs that SDF declared before, loads the file again through the loader, and stores each service
 * wrapped with a copy of its agent. getService only looks in the map that ensureSDF fills, so a
 * service is found only after ensureSDF has been called for its SDF. Both methods lock the store,
 * so a lookup never sees a reload half done.
 */
package com.raldanor.server.repository.std;

import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.model.service.AgentInfo;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.service.AgentServiceInfo;
import com.raldanor.service.FileServiceDefinitionLoader;
import com.raldanor.service.ServiceDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Keeps the services of the SDF files it was asked for, read by the service definitions' loader. An
 * SDF is read again when its file has changed; one that fails to load declares no service.
 */
public class StandardServiceDefinitionStore implements ServiceDefinitionStore {

    private final FileServiceDefinitionLoader loader = new FileServiceDefinitionLoader();

    /**
     * The modification time each SDF had when last read, by path.
     */
    private final Map<String, Long> sdfs = new HashMap<String, Long>();
    /**
     * The URIs each SDF declared at its last successful load, used to drop exactly those services
     * when it is read again.
     */
    private final Map<String, Collection<String>> urisBySdf =
        new HashMap<String, Collection<String>>();
    /**
     * Services by URI; when two SDFs declare one URI, the one loaded last holds it.
     */
    private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();

    @Override
    public synchronized void ensureSDF(final String path) {
        final File file = new File(path);
        final Long read = sdfs.get(path);
        // A path never read has no recorded time and is always read. File.lastModified gives 0 for
        // a missing file, so a file that stays missing is read only once.
        if (read != null && read.longValue() == file.lastModified()) {
            return;
        }
        // The time is recorded before the load, so a file that fails to load is not tried again
        // until its time changes.
        sdfs.put(path, file.lastModified());
        final Collection<String> old = urisBySdf.remove(path);
        if (old != null) {
            services.keySet().removeAll(old);
        }
        try {
            final ServiceDefinition definition = loader.load(file);
            // One copy of the SDF's agent is shared by all the services it declares.
            final AgentInfo agent = new AgentInfoImpl(definition.getAgent());
            final Collection<String> uris = new ArrayList<String>();
            for (final com.raldanor.model.service.ServiceInfo info : definition.getServices()
                .values()) {
                // A service that is not an AgentServiceInfo throws here and ends in the catch
                // below, where the error is logged.
                services.put(info.uri(), new StoredService((AgentServiceInfo) info, agent));
                uris.add(info.uri());
            }
            urisBySdf.put(path, uris);
            getLog().info("loaded " + uris.size() + " services of (" + path + ")");
        } catch (final Exception e) {
            getLog().error("unable to load the service definitions of (" + path + ")", e);
        }
    }

    @Override
    public synchronized ServiceInfo getService(final String uri) {
        return services.get(uri);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    private static final class StoredService implements ServiceInfo {

        private final AgentServiceInfo info;
        private final AgentInfo agent;

        StoredService(final AgentServiceInfo info, final AgentInfo agent) {
            this.info = info;
            this.agent = agent;
        }

        @Override
        public String getURI() {
            return info.uri();
        }

        @Override
        public SpoolerInfo getSpooler() {
            // Each call wraps the service's spooler info anew; the wrapper only passes its calls
            // on.
            return new StoredSpooler(info.getSpooler());
        }

        @Override
        public AgentInfo getAgent() {
            return agent;
        }

        @Override
        public Element getElement() {
            return info.getElement();
        }
    }

    private static final class StoredSpooler implements SpoolerInfo {

        private final com.raldanor.model.service.SpoolerInfo spooler;

        StoredSpooler(final com.raldanor.model.service.SpoolerInfo spooler) {
            this.spooler = spooler;
        }

        @Override
        public String getAgentName() {
            return spooler.getAgentName();
        }

        @Override
        public String getServerPath() {
            return spooler.getServerPath();
        }

        @Override
        public String getAgentPath() {
            return spooler.getAgentPath();
        }

        @Override
        public long getTimeToLive() {
            return spooler.getTimeToLive();
        }

        @Override
        public String getType() {
            return spooler.getType();
        }

        @Override
        public boolean getHidden() {
            return spooler.getHidden();
        }

        @Override
        public String toString() {
            return spooler.toString();
        }
    }
}
