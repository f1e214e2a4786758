package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Keeps the license table in step with ".ef" files on disk. Files are loaded once, tracked in
 * licenseFiles, and reloaded when they change.
 */
public final class DefaultLicenseManager implements LicenseManager {
    /**
     * A file is recorded here only after all its licenses were put without conflict.
     */
    private final Map<String, LicenseFile> licenseFiles = new HashMap<>();
    private final LicenseChecker licenseChecker;
    private final LicenseTable licenses;
    private final String defaultLicenseFilePath;
    private final String defaultLicenseDirectoryPath;
    private final LicensedComponentTable licensedComponentTable;

    /**
     * Accepts only regular files whose name ends in ".ef"; a directory named "x.ef" is rejected.
     */
    private static final FilenameFilter licenseFilesFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);

            if (name != null && name.endsWith(".ef") && file.isFile()) {
                return true;
            } else {
                return false;
            }
        }

    };

    public DefaultLicenseManager(LicenseTable licenses, LicenseChecker licenseChecker,
            LicensedComponentTable licensedComponentTable) throws LicenseConflictException {
        getLog().debug("Building DefaultLicenseManager");
        this.licenses = licenses;
        this.licenseChecker = licenseChecker;
        this.licensedComponentTable = licensedComponentTable;
        defaultLicenseDirectoryPath = LicenseUtil.getLicensePath();
        defaultLicenseFilePath =
            defaultLicenseDirectoryPath + File.separator + "license.ef";

        // Order matters: the default directory is loaded and the hostlist set before initChecks,
        // so the checker starts from the loaded licenses.
        checkLicenseFiles(defaultLicenseDirectoryPath);
        checkHostlistFile();
        this.licenseChecker.initChecks();
    }

    public void checkLicense(HttpServletRequest request)
            throws LicenseConflictException, LicenseValidationException, ExpiredLicenseException,
            InvalidLicenseIpException, InvalidLicenseVersionException, InvalidLicenseException,
            SystemValidationException {
        // Files are rescanned before every check so that added, changed or deleted files take
        // effect.
        checkLicenseFiles(request);
        for (License license : licenses.toArray()) {
            licenseChecker.check(license);
        }
    }

    protected void checkLicenseFiles(HttpServletRequest request) throws LicenseConflictException {
        // The scans use |= rather than ||, so every scan runs even after an earlier one reported a
        // change.
        boolean modified = false;

        // in order to handle the case where a license file has been renamed or
        // deleted, we always check the license files that are currently listed
        // as existing, regardless of whether they still are in the expected
        // place and with the same name - not efficient, but safe
        modified |= checkCurrentLicenseFiles();

        // check the default directory - again, maybe not very efficient...
        modified |= checkLicenseFiles(defaultLicenseDirectoryPath);

        // check the plugin's license directory
        String pluginPath = (String) request.getAttribute("EF_PLUGIN_PATH");
        // The plugin's "license" subdirectory is scanned only when the plugin path is set and
        // differs from the RaldaNor root. Example: plugin path "p" gives "p/license" on Unix.
        if (!Utils.isVoid(pluginPath) && !pluginPath.equals(Utils.getEfRoot())) {
            String licensePluginPath = pluginPath + File.separator + "license";
            modified |= checkLicenseFiles(licensePluginPath);
        }

        // if something has been modified, reset the status of the checker
        if (modified) {
            // The checker is reset only when some file was loaded or reloaded.
            licenseChecker.initChecks();
        }
    }

    @Override
    public void getToken(HttpServletRequest request) throws LicenseConflictException,
            InvalidLicenseVersionException, InvalidLicenseIpException, ExpiredLicenseException,
            DocumentValidationException, LicenseValidationException, NoTokenAvailableException,
            NoSuchLicenseException, InvalidLicenseException, SystemValidationException {
        // we need to perform a check on the license files, in order to capture
        // changes that have been done on them (e.g. some of the license files
        // have been removed, some have been added, etc.)
        checkLicenseFiles(request);

        // perform the token checks
        licenseChecker.checkToken(request);
        // if the check is successful, allocate or reserve the token for the
        // current session
        licenseChecker.getToken(request);
    }

    @Override
    public void check(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException,
            InvalidLicenseIpException, ExpiredLicenseException, LicenseValidationException,
            NoSuchLicenseException, InvalidLicenseException, SystemValidationException {
        checkLicenseFiles(request);
        licenseChecker.check(request);
    }

    void releaseToken(HttpServletRequest request) {
        licenseChecker.releaseToken(request.getSession());
    }

    int tokens(String licenseId) {
        return licenseChecker.tokens(licenseId);
    }

    /**
     * Any lookup failure gives null, so callers cannot tell a missing license from a failing
     * lookup.
     */
    License getLicense(String licenseId) {
        try {
            return licenses.get(licenseId);
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Scan a directory for license files and loads them.
     *
     * @param dirPath
     *            absolute path to the directory
     * @return true if at least one license file was found and loaded or
     *         reloaded; false otherwise
     */
    private boolean checkLicenseFiles(String dirPath) throws LicenseConflictException {
        boolean addedModified = false;

        File dirFile;
        // A void path falls back to the default license directory.
        if (Utils.isVoid(dirPath)) {
            dirFile = new File(defaultLicenseDirectoryPath);
            getLog().debug("Directory path is void");
        } else {
            dirFile = new File(dirPath);
        }
        try {
            // The canonical path resolves ".." and links so one file has one key; the absolute
            // path is used if that fails.
            dirFile = dirFile.getCanonicalFile();
        } catch (IOException ioe) {
            dirFile = dirFile.getAbsoluteFile();
        }
        // A missing, non-directory or unreadable directory gives false, never an exception.
        if (!dirFile.exists()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Directory (" + dirFile.getAbsoluteFile() + ") doesn't exist");
            }
            return false;
        }

        if (!dirFile.isDirectory()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Invalid license files directory: (" + dirFile.getAbsolutePath() + ")");
            }
            return false;
        }

        if (!dirFile.canRead()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Directory (" + dirFile.getAbsoluteFile() + ") cannot be read.");
            }
            return false;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Checking directory (" + dirFile.getAbsolutePath() + ") for license files");
        }

        // A license or I/O error in one file is logged and skipped, so the other files are still
        // loaded.
        for (File f : listLicenseFiles(dirFile)) {
            try {
                addedModified |= checkLicenseFile(f);
            } catch (StandardLicenseException ex) {
                getLog().warn("License Exception", ex);
            } catch (IOException ex) {
                getLog().warn("IOException occurred reading licenses", ex);
            }
        }

        return addedModified;
    }

    private void checkHostlistFile() {
        String defaultLicenseHostlistFilePath =
            defaultLicenseDirectoryPath + File.separator + "license.hostlist";
        // The hostlist file is expected beside "license.ef" in the default license directory.
        licenseChecker.setHostlistFile(new HostlistFile(defaultLicenseHostlistFilePath));
    }

    /**
     * Check the default license file defined for RaldaNor
     * @throws InvalidLicenseException throws this exception if the license
     * is not valid.
     * @throws LicenseConflictException if the license is conflicting with another.
     * @throws LicenseFileNotFoundException if cannot find the license file.
     * @throws IOException if something's wrong in the IO operations.
     */
    protected void checkLicenseFile() throws InvalidLicenseException, LicenseConflictException,
            LicenseFileNotFoundException, IOException, InvalidLicenseAttributeException {
        // This overload looks under the RaldaNor root's "license" directory, not
        // defaultLicenseDirectoryPath, and drops the loaded/unchanged result.
        final File file = new File(Utils.getEfRoot() + File.separator + "license" + File.separator +
               "license.ef");
        checkLicenseFile(file);
    }

    /**
     * Check the License File passed as argument.
     * @param licFile File.
     * @return boolean Whether a license has been loaded or not
     * @throws IOException if it's not possible to do some IO operations
     * @throws LicenseFileNotFoundException if it's not possible to find
     * the File object passed as parameter.
     * @throws LicenseConflictException if the license is conflicting with another.
     * @throws InvalidLicenseException if loading the license file throws this exception.
     */
    protected boolean checkLicenseFile(File licFile) throws IOException, LicenseFileNotFoundException,
            LicenseConflictException, InvalidLicenseException, InvalidLicenseAttributeException {
        // A null, missing or unreadable file throws LicenseFileNotFoundException rather than
        // returning false.
        if (null != licFile && licFile.exists() && licFile.canRead()) {
            try {
                licFile = licFile.getCanonicalFile();
            } catch (IOException ioe) {
                licFile = licFile.getAbsoluteFile();
            }
            // A new file is loaded and returns true; a known one is reloaded and returns true only
            // when wasModified says so.
            LicenseFile licenseFile = licenseFiles.get(licFile.getAbsolutePath());
            if (licenseFile == null) {
                licenseFile = LicenseFile.load(licFile);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Loading license file (" + licFile.getAbsolutePath() + ")");
                }
                loadLicenses(licenseFile);

                return true;
            } else {
                if (licenseFile.wasModified()) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("License file (" + licFile.getAbsolutePath()
                                + ") was modified. It's going to be reloaded.");
                    }
                    reloadLicenseFile(licenseFile);
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            if (null != licFile) {
                throw new LicenseFileNotFoundException("License file (" + licFile.getAbsolutePath() + ") not found !");
            } else {
                throw new LicenseFileNotFoundException();
            }
        }
    }

    /**
     * Never returns null: a null directory or a failed listing gives an empty array.
     */
    protected static File[] listLicenseFiles(File dirFile) {
        if (dirFile == null) {
            return new File[0];
        }
        File[] files = dirFile.listFiles(licenseFilesFilter);
        if (files == null) {
            // listFiles returns null on I/O errors
            files = new File[0];

        }
        return files;
    }

    protected boolean checkCurrentLicenseFiles() throws LicenseConflictException {
        boolean modified = false;

        // scan a copy of the current license files map because we might have
        // some modifications to the existing structure
        LicenseFile[] licFiles = licenseFiles.values().toArray(new LicenseFile[licenseFiles.values().size()]);
        for (LicenseFile lf : licFiles) {
            if (lf.wasModified()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("License " + lf.getFile().getAbsolutePath() + " has changed, reloading.");
                }

                // The change is reported even if the reload fails, so the checker is still reset.
                modified = true;
                try {
                    reloadLicenseFile(lf);
                } catch (StandardLicenseException ex) {
                    getLog().warn("License Exception", ex);
                } catch (IOException ex) {
                    getLog().warn("IOException occurred reading licenses", ex);
                }
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("License " + lf.getFile().getAbsolutePath() + " not changed.");
                }
            }
        }

        return modified;
    }

    protected void reloadLicenseFile(LicenseFile licenseFile) throws IOException, InvalidLicenseException,
            LicenseFileNotFoundException, LicenseConflictException, InvalidLicenseAttributeException {
        if (null == licenseFile) {
            return;
        }
        // Old licenses are removed first so reloading the same ids does not conflict with
        // themselves. If the file is gone, its licenses are dropped and nothing is reloaded.
        flushLicenses(licenseFile);

        if (licenseFile.exists()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Reload licenses from file (" + licenseFile.getPath() + ")");
            }
            loadLicenses(LicenseFile.load(licenseFile.getFile()));
        }
    }

    /**
     * All or nothing: i is the index of the last license put. Example: if the third license
     * conflicts, i is 1 and indexes 1 and 0 are removed; the file is not recorded and the conflict
     * is rethrown.
     */
    private synchronized void loadLicenses(LicenseFile licenseFile) throws LicenseConflictException {
        int nrLicenses = licenseFile.getLicenses().size();
        License[] tmpLicenses = new License[nrLicenses];

        int i = -1;

        try {
            for (License license : licenseFile.getLicenses()) {
                licenses.put(license);
                i++;
                tmpLicenses[i] = license;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Added license (" + licenseFile.getPath() + ") - " + license);
                }
            }
            licenseFiles.put(licenseFile.getPath(), licenseFile);
        } catch (LicenseConflictException lce) {
            // license conflict! cleaning up the situation.
            while (i >= 0) {
                licenses.remove(tmpLicenses[i].id());
                getLog().debug("License conflicts - Removed license - " + tmpLicenses[i]);
                i--;
            }
            throw lce;
        }

    }

    /**
     * The licenseFiles entry is dropped only when the file no longer exists; otherwise the
     * following load replaces it.
     */
    private synchronized void flushLicenses(LicenseFile licenseFile) {
        if (licenseFile == null) {
            return;
        }
        for (License license : licenseFile.getLicenses()) {
            License lic = licenses.remove(license.id());
            if (getLog().isDebugEnabled() && lic != null) {
                getLog().debug("Removed license - " + lic);
            }
        }
        if (!licenseFile.exists()) {
            licenseFiles.remove(licenseFile.getPath());
            if (getLog().isDebugEnabled()) {
                getLog()
                    .debug("License file (" + licenseFile.getPath() + ") cannot be found. It is removed from the RaldaNor structures");
            }
            return;
        }
    }

    public void checkLicense()
            throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException,
            InvalidLicenseIpException, LicenseValidationException, InvalidLicenseVersionException,
            InvalidLicenseAttributeException, SystemValidationException {
        // The default path is the license directory plus "license.ef".
        checkLicense(defaultLicenseFilePath);
    }

    public void checkLicense(String pathLicenseFile)
            throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException,
            InvalidLicenseIpException, LicenseValidationException, InvalidLicenseVersionException,
            InvalidLicenseAttributeException, SystemValidationException {
        try {
            checkLicense(pathLicenseFile, null);
        } catch (NoSuchLicenseException nsle) {
            // This overload does not declare NoSuchLicenseException, so it is rethrown wrapped as
            // InvalidLicenseException.
            throw new InvalidLicenseException("Something evil just occurred", nsle);
        }
    }

    public void checkLicense(String pathLicenseFile, String component)
            throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException,
            SystemValidationException {
        doCheckLicenseFile(pathLicenseFile, component);
    }

    public void checkLicenseFile(String pathLicenseFile, String component)
            throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException,
            SystemValidationException {
        doCheckLicenseFile(pathLicenseFile, component);
    }

    /**
     * Validates a file on its own, with a new LicenseValidator each time; the license table and
     * licenseFiles are not changed.
     */
    private void doCheckLicenseFile(String pathLicenseFile, String component)
            throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException,
            SystemValidationException {
        if (Utils.isVoid(pathLicenseFile)) {
            throw new LicenseFileNotFoundException("License path is empty or null.");
        }

        File licFile = new File(pathLicenseFile);

        if (!licFile.exists()) {
            throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not found.");
        }
        if (!licFile.canRead()) {
            throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not readable.");
        }

        try {
            licFile = licFile.getCanonicalFile();
        } catch (IOException ignore) {
            licFile = licFile.getAbsoluteFile();
        }
        LicenseFile licenseFile = LicenseFile.load(licFile);
        Collection<License> licenseCollection =
            Utils.isVoid(component) ? licenseFile.getLicenses() : licenseFile.getLicensesBy(component);
        int checkLicenses = 0;
        LicenseValidator licenseValidator = new LicenseValidator();
        for (License license : licenseCollection) {
            licenseChecker.check(license, licenseValidator);
            checkLicenses++;
        }

        // No matching license is an error only when a component was named; a file with no licenses
        // and no component passes.
        if (checkLicenses == 0 && !Utils.isVoid(component)) {
            throw new NoSuchLicenseException(
                    "The license path (" + pathLicenseFile + ") does not contain a valid component: " + component);
        }

    }

    LicenseTable getLicenseTable() {
        return licenses;
    }

    @Override
    public void register(LicensedComponent component) {
        licensedComponentTable.register(component);
    }

    @Override
    public Document getStatus() {
        return licenseChecker.getStatus();
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode)
            throws NoSuchLicenseException {
        return licenseChecker.checkResult(request, resultNode);
    }

    @Override
    public void releaseSessionLicenses(String sessionId) {
        licenseChecker.releaseSessionLicenses(sessionId);
    }

    /**
     * Get the log.
     *
     * @return A log instance.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
