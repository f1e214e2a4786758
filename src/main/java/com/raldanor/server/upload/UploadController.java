/*
 * Tracks upload windows and their sessions, and maps each window to the spooler that receives its
 * files. The first call for a window id in retrieveSpoolerUri picks a spooler: one reused from a
 * request parameter, or a new hidden one. It stores it in the window maps, and
 * registerSessionParams then attaches sessions to that window. All per-window changes are made
 * under a lock object per window id, and each touch records a timestamp. A daemon timer drops
 * windows idle longer than the configured timeout, together with their sessions, transactions and
 * lock.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Encapsulates upload logic.
 */
public class UploadController extends BaseUpload
{
    /**
     * Metadata key marking a spooler as created by the upload.
     */
    public static final String METADATA_UPLOAD_CREATED_SPOOLER = "EF_UPLOAD_CREATED_SPOOLER";

    /**
     * Metadata key recording whether the upload hid the spooler ("true") or found it already
     * hidden ("false"), so the hidden flag can be restored later.
     */
    private static final String METADATA_UPLOAD_SPOOLER_SET_HIDDEN = "EF_UPLOAD_SPOOLER_SET_HIDDEN";
    /**
     * Used when the property ef.upload.session.timeout is not set; read in hours, so 72 becomes
     * 259,200,000 ms.
     */
    private static final int DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR = 72;
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which fits in an int before widening, so a window
     * expires between the timeout and the timeout plus three hours after its last touch.
     */
    private static final long WID_CLEANING_PERIOD_MS = 3 * 60 * 60 * 1000; // Every 3 hours
    private static final int WID_MAPS_INITIAL_CAPACITY = 64;

    // WindowID -> lock
    private final Map<String, Object> widLockMap = new HashMap<String, Object>(
            WID_MAPS_INITIAL_CAPACITY);

    // WindowID -> SpoolerUri
    private final Map<String, String> widSpoolerMap = new ConcurrentHashMap<String, String>(
            WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    // WindowID -> List<SessionID>
    private final Map<String, List<String>> widSidListMap = new ConcurrentHashMap<String, List<String>>(
            WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    // Window -> timestamp
    private final Map<String, Long> widTsMap = new ConcurrentHashMap<String, Long>(WID_MAPS_INITIAL_CAPACITY,
            0.75f, 1);

    // SessionID -> UploadSessionParams
    private final Map<String, UploadSessionParams> sidParamsMap = new ConcurrentHashMap<String, UploadSessionParams>(
            WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);

    // Responsible for cleaning up resources
    private final Timer timer = new Timer("UploadController Timer", true);

    /**
     * Schedules the cleaning task after the superclass is set up; the first run comes one full
     * period after init, not at once.
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        this.timer.scheduleAtFixedRate(new WindowCleaningThread(), WID_CLEANING_PERIOD_MS,
                WID_CLEANING_PERIOD_MS);
    }

    @Override
    public void destroy()
    {
        // Stops the cleaning timer before the superclass shuts down; the thread is a daemon, so it
        // does not block JVM exit.
        this.timer.cancel();
        super.destroy();
    }

    @Override
    protected void post(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // Picks the upload action from the request, binds it to this controller and lets it
            // write the response.
            UploadAction.actionFor(req).use(this).post(req, resp);
        }
        catch (Exception exc)
        {
            // Any failure, checked or not, is logged and turned into a 500 response that carries
            // the exception message.
            log().error("Error service client upload request.", exc);
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    UploadUtils.createError("Error serving upload request", exc.getMessage()));
        }
    }

    /**
     * Defines an abstraction layer from concrete implementation of this interface.
     * 
     * @return Locates instance of {@link DocParser} from EF runtime.
     */
    protected DocParser parser()
    {
        return Utils.locate(DocParser.class);
    }

    /**
     * @return the spooler repository
     */
    protected SpoolerRepository spoolerRepository()
    {
        // Looked up on every call rather than cached; the method is protected, so a subclass can
        // supply another repository.
        return Utils.locate(SpoolerRepository.class);
    }

    /**
     * @return the service definition store
     */
    protected ServiceDefinitionStore serviceStore()
    {
        return Utils.locate(ServiceDefinitionStore.class);
    }

    /**
     * Generates unique ID.
     * 
     * @return a random UUID string
     */
    protected String generateSID()
    {
        // Random UUID in its 36-character string form, used as a session id.
        return UUID.randomUUID().toString();
    }

    private boolean hasSpooler(String windowId)
    {
        return this.widSpoolerMap.containsKey(windowId);
    }

    private String getSpoolerUri(String windowId)
    {
        return this.widSpoolerMap.get(windowId);
    }

    /**
     * Also starts an empty session list for the window, which registerSessionParams needs;
     * re-registering a window would replace its existing list.
     */
    private void registerSpooler(String windowId, String spoolerUri)
    {
        this.widSpoolerMap.put(windowId, spoolerUri);
        this.widSidListMap.put(windowId, new ArrayList<String>());
    }

    /**
     * Returns the spooler URI for a window, choosing it only on the first call. Later calls,
     * including those with another reuse value or service, get the first URI back.
     */
    protected String retrieveSpoolerUri(String windowId, String efReuseSpooler, ServiceInfo targetServiceInfo)
            throws IOException
    {
        String spoolerUri = null;
        // The request is read from the thread context, so a request context must be bound when
        // this runs.
        HttpServletRequest req = ContextUtils.getContext().getRequest();
        synchronized (getLock(windowId))
        {
            if (hasSpooler(windowId))
            {
                spoolerUri = getSpoolerUri(windowId);
                log().debug("Retrieved spooler (" + spoolerUri + ") for windowId (" + windowId + ")");
            }
            else
            {
                // A reuse value counts only if it is not void and the repository finds a spooler
                // for it; otherwise a new spooler is created.
                if (isValidReuseSpooler(efReuseSpooler))
                {
                    spoolerUri = efReuseSpooler;
                    log().debug(
                            "Reused spooler (" + spoolerUri + ") from EF_REUSE_SPOOLER parameter for windowId ("
                                    + windowId + ")");
                }
                else
                {
                    final User user = ServerUtils.getUserFrom(req);
                    spoolerUri = createSpooler(user, targetServiceInfo);
                    log().debug("New spooler (" + spoolerUri + ") created for windowId (" + windowId + ")");
                }
                registerSpooler(windowId, spoolerUri);
                log().debug("Registering windowId (" + windowId + ") with spooler (" + spoolerUri + ")");
            }
            // Every lookup refreshes the window's timestamp and keeps it from expiring.
            this.touchWid(windowId);
        }
        return spoolerUri;
    }

    /**
     * Returns lock, if the lock does not exist, creates it.
     * 
     * @param wid
     *            The window ID.
     * @return The lock.
     */
    private Object getLock(String wid)
    {
        // The check and put happen under the map's monitor, so two threads asking for the same new
        // window id get the same lock object.
        synchronized (this.widLockMap)
        {
            if (!this.widLockMap.containsKey(wid))
            {
                this.widLockMap.put(wid, new Object());
            }
            return this.widLockMap.get(wid);
        }
    }

    /**
     * Removes lock for the <code>wid</code>.
     * 
     * @param wid
     *            The window ID.
     */
    private void removeLock(String wid)
    {
        synchronized (this.widLockMap)
        {
            this.widLockMap.remove(wid);
        }
    }

    /**
     * True only for a non-void URI that the repository resolves; an unknown URI is logged and
     * treated as absent.
     */
    private boolean isValidReuseSpooler(String efReuseSpooler)
    {
        boolean result = false;
        if (!Utils.isVoid(efReuseSpooler))
        {
            Spooler existingSpooler = spoolerRepository().getSpooler(efReuseSpooler);
            if (existingSpooler != null)
            {
                result = true;
            }
            else
            {
                log().warn(
                        "Specified spooler from EF_REUSE_SPOOLER (" + efReuseSpooler + ") does not exist");
            }
        }
        return result;
    }

    /**
     * Creates a spooler from the service's spooler info, or from the default upload info when no
     * service is given. It tags the spooler with its creator service and an upload marker, forces
     * it server-local and hides it. It then saves everything with one update.
     */
    private String createSpooler(User user, ServiceInfo serviceInfo) throws IOException
    {
        SpoolerInfo spoolerInfo = findSpoolerInfo(serviceInfo);
        log().debug("Target spooler info (" + spoolerInfo + ")");
        Spooler spooler = spoolerRepository().create(spoolerInfo, user);
        // Track the service associated with the spooler
        if (serviceInfo != null)
        {
            spooler.setMetadata("EF_CREATOR_SERVICE_URI", serviceInfo.getURI());
        }
        // Mark spooler as created by upload
        spooler.setMetadata(METADATA_UPLOAD_CREATED_SPOOLER, "true");
        // Force spooler local
        spooler.forceServerLocal(true);
        // Hide spooler
        setSpoolerHidden(spooler);
        spoolerRepository().update(spooler);
        return spooler.getURI();
    }

    /**
     * Hides the spooler through metadata and records whether the upload did the hiding. An already
     * hidden spooler gets the marker "false", so it stays hidden on reset.
     */
    private void setSpoolerHidden(Spooler spooler)
    {
        if (!spooler.isHidden())
        {
            spooler.setMetadata("EF_SPOOLER_HIDDEN", "true");
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "true");
        }
        else
        {
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "false");
        }
    }

    /**
     * Unhides the spooler only if the marker is "true", then deletes the marker. Whichever of the
     * spooler's sessions is removed first restores it, and later calls find no marker and skip the
     * update.
     */
    private void resetSpoolerHidden(String spoolerUri)
    {
        Spooler spooler = spoolerRepository().getSpooler(spoolerUri);
        if (spooler != null)
        {
            Spooler.Metadata uploadSetHidden = spooler.getMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
            if (uploadSetHidden != null)
            {
                if (Boolean.valueOf(uploadSetHidden.getValue()))
                {
                    spooler.setMetadata("EF_SPOOLER_HIDDEN", "false");
                }
                spooler.removeMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
                spoolerRepository().update(spooler);
            }
        }
    }

    /**
     * A service without spooler info is an error rather than a fall back to the default; only a
     * null service uses the default directory from EF_SPOOLER_DIR.
     */
    private SpoolerInfo findSpoolerInfo(ServiceInfo serviceInfo) throws IOException
    {
        SpoolerInfo spoolerInfo = null;
        if (serviceInfo != null)
        {
            spoolerInfo = serviceInfo.getSpooler();
            if (spoolerInfo == null)
            {
                throw new IOException("No Spooler Info is defined for service (" + serviceInfo.getURI()
                        + ")");
            }
        }
        else
        {
            log().debug("Using default UploadSpoolerInfo");
            spoolerInfo = new UploadSpoolerInfo(Utils.getProperty("EF_SPOOLER_DIR"));
        }
        return spoolerInfo;
    }

    /**
     * Associate session with window and spooler.
     * 
     * @param uploadSessionParams
     *            The parameters for this session.
     */
    protected void registerSessionParams(UploadSessionParams uploadSessionParams)
    {
        // The session list for the window is created only in registerSpooler, so
        // retrieveSpoolerUri must have run for this window before a session is registered.
        String wid = uploadSessionParams.getWid();
        synchronized (getLock(wid))
        {
            this.sidParamsMap.put(uploadSessionParams.getSid(), uploadSessionParams);
            this.widSidListMap.get(wid).add(uploadSessionParams.getSid());
            touchWid(wid);
        }
    }

    private void touchWid(String wid)
    {
        this.widTsMap.put(wid, System.currentTimeMillis());
    }

    protected void removeSession(String sid)
    {
        // Removal from the session map comes first and is atomic, so a second call for the same
        // sid returns at once.
        UploadSessionParams uploadSessionParams = this.sidParamsMap.remove(sid);
        if (uploadSessionParams == null)
        {
            return;
        }
        synchronized (getLock(uploadSessionParams.getWid()))
        {
            List<String> widSidList = this.widSidListMap.get(uploadSessionParams.getWid());
            if (widSidList != null)
            {
                widSidList.remove(sid);
            }
        }
        // Remove all transactions
        TransactionData.remove(sid);
        // Runs outside the window lock, after the session's transactions are dropped.
        resetSpoolerHidden(uploadSessionParams.getSpoolerUri());
    }

    /**
     * Allows to retrieve all parameters for this session.
     * 
     * @param sid
     *            The session ID.
     * @return All parameters for this session.
     * @throws IOException
     *             If the session does not exist.
     */
    protected UploadSessionParams getSessionParams(String sid) throws IOException
    {
        UploadSessionParams uploadSessionParams = this.sidParamsMap.get(sid);
        if (uploadSessionParams == null)
        {
            throw new IOException("Session (" + sid + ") does not exist");
        }
        return uploadSessionParams;
    }

    /**
     * Throws IOException for an unknown session; otherwise it returns whatever the repository
     * gives for the stored URI.
     */
    protected Spooler getSpooler(String sid) throws IOException
    {
        String spoolerUri = getSessionParams(sid).getSpoolerUri();
        return spoolerRepository().getSpooler(spoolerUri);
    }

    protected long getUploadSessionTimeoutMs()
    {
        String uploadTimeout = Utils.getProperty("ef.upload.session.timeout",
                Integer.toString(DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR));
        // The property is parsed as whole hours; a value that is not a number makes parseLong
        // throw a NumberFormatException.
        return Long.parseLong(uploadTimeout) * 60l * 60l * 1000l;
    }

    class WindowCleaningThread extends TimerTask
    {

        @Override
        public void run()
        {
            long now = System.currentTimeMillis();
            long timeout = getUploadSessionTimeoutMs();

            // Copies the keys first, so the loop is not affected by entries that this task or
            // other threads add or remove while it runs.
            String[] widArray = widTsMap.keySet().toArray(new String[widTsMap.size()]);
            for (String wid : widArray)
            {
                synchronized (getLock(wid))
                {
                    // A window expires only when its idle time is strictly greater than the
                    // timeout.
                    if ((now - widTsMap.get(wid)) > timeout)
                    {
                        log().debug("Cleaning upload window (" + wid + ") and all its sessions and transations");
                        // Clears sessions and transactions before the spooler and timestamp
                        // entries, and drops the lock last while still holding it.
                        removeSessions(wid);
                        widSpoolerMap.remove(wid);
                        widTsMap.remove(wid);
                        removeLock(wid);
                    }
                }
            }
        }

        /**
         * Drops the session parameters and transactions of each sid in the window, then the list
         * itself; spooler visibility is not reset here.
         */
        private void removeSessions(String wid)
        {
            if (widSidListMap.containsKey(wid))
            {
                for (String sid : widSidListMap.get(wid))
                {
                    log().debug("Removing session (" + sid + ")");
                    // Remove all transactions and session
                    sidParamsMap.remove(sid);
                    TransactionData.remove(sid);
                }
            }
            widSidListMap.remove(wid);
        }
    }

    protected String newTransaction(String sid, String name, String hash) throws IOException
    {
        // Transaction id of 8 random digits, unique only within its session's transaction data.
        String tid = RandomStringUtils.randomNumeric(8);
        // Fails with IOException before creating anything if the session is unknown; the new data
        // records the session's spooler URI and client type.
        TransactionData uploadData = TransactionData.newData(sid, tid, getSpooler(sid).getURI(),
                getSessionParams(sid).getClientType());
        uploadData.setHash(hash);
        uploadData.setName(name);
        return tid;
    }

    protected TransactionData getTransactionData(String sid, String tid)
    {
        return TransactionData.get(sid, tid);
    }

    protected void removeTransactionData(String sid, String tid)
    {
        TransactionData.remove(sid, tid);
    }
}
