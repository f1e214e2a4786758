package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.Utils;
import com.ef.statistics.resources.AbstractResource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

/**
 * Contains the general rrd functions
 */
public abstract class AbstractRRDb {

    /**
     * This name is used in the EF_SPOOLER directory to record where the RRD spooler lives.
     */
    private static final String SPOOLER_INFO_FILE_NAME = ".statistics-spooler";
    private final ScriptletEnvironment raldanor;
    
    
    /**
     * the name of the rrd
     */
    private final String rrdFileName;
    
    /**
     * the spooler where statistic rrd file is created
     */
    private final SpoolerDetails rrdSpooler;
    
    /**
     * the absolute path of the rrd file
     */
    private final String rrdPath;
    
    /**
     * the rrd definition
     */
    private RrdDef rrdDef;
    /**
     * the list of DbResources
     */
    private AbstractResource[] resArray;
    private final List<AbstractResource> resList;

    /**
     * Class constructor
     * @param raldanor the Scriptlet Environment to access raldanor factories
     * @param rrdFileName the rrd file name (with no extension)
     */
    public AbstractRRDb(ScriptletEnvironment raldanor, String rrdFileName) {        
        this.raldanor = raldanor;
        this.rrdSpooler = Utils.getStatisticsSpooler(raldanor);
        this.rrdFileName = rrdFileName;
        // For example, spooler path /s and name "users_x" give /s/users_x.rrd.
        this.rrdPath = getRrdSpoolerPath() + File.separator + rrdFileName + ".rrd";
        this.resList = new ArrayList<>();
    }

    /**
     * creates the rrd or update with current data
     */
    public void createOrUpdateRRDb() {
        // Resource values are refreshed first, so updateDb writes current data whether the file is
        // new or old.
        updateData();
        File file = new File(getRrdPath());
        // A file whose definition differs, or cannot be read, is moved aside. The check on the
        // next line then sees no file and creates a new one. If the move fails, the old file stays
        // and is updated as it is.
        if (file.exists() && !checkDefinition()) {
            // previous RRD file has to be substituted
            createBackup();
        }
        if (!file.exists()) {
            createDb();
        } 
        updateDb();
        createHistoricalCharts();
    }

    /**
     * creates a backup copy of existing rrd file
     */
    private void createBackup() {
        // Backup names have minute resolution, so two backups in the same minute get the same
        // name.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
        try {
            Path backupPath = Paths.get(getRrdPath()+"."+sdf.format(new Date())+".backup");
            Files.move(Paths.get(getRrdPath()), backupPath, StandardCopyOption.ATOMIC_MOVE);
            getLog().info("Creating RRDb backup file ("+backupPath+")");
        } catch (IOException ex) {
            getLog().error("Error on backup process of RRDb file ("+getRrdPath()+").", ex);
        }
    }

    /**
     * checks whether existing rrd has same definition of the created one
     */
    private boolean checkDefinition() {
        // Stays false when the file cannot be opened, which also sends an unreadable file to
        // backup.
        boolean isEqual = false;
        RrdDb rrdDb = null;
        try {
            rrdDb = new RrdDb(getRrdPath());
            // The comparison covers step, data sources and archives with their order. Changing any
            // configured step, heartbeat, xff, archive step or row count, or the order of
            // resources, causes replacement.
            if (rrdDb.getRrdDef().equals(getRrdDef())) {
                getLog().debug("New database has same definition of previous rrd file ("+getRrdPath()+").");
                isEqual = true;
            }
            else {
                getLog().warn("New database has different definition from previous rrd file. It will be substituted.");
                isEqual = false;
            }
        } catch (IOException ex) {
            getLog().error("Error creating RRDb file ("+getRrdPath()+").", ex);
        } finally {
            if (rrdDb != null) {
                try {
                    rrdDb.close();
                } catch (IOException ex) {
                    getLog().error("Error closing the RRDb file ("+getRrdPath()+")", ex);
                }
            }            
        }
        return isEqual;
    }

    /**
     * creates and returns the RRD definition
     */
    private RrdDef createRrdDefinition() {
        // The start is one step before now, so the first sample, taken at the current time, falls
        // after the start. For example, now 1000 and step 60 give start 940.
        final long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long step = Configuration.getStep(getRaldanor());
        RrdDef rrdDefinition = new RrdDef(getRrdPath(), time - step, step);
        rrdDefinition.setVersion(2);
        for(AbstractResource res : getResList()) {
            for (DataSource ds : res.getDsList()) {
                rrdDefinition.addDatasource(ds.getDefinition());
            }
        }
        // All three archives keep MAX values with the same row count. Each covers rows × archive
        // steps × step seconds.
        rrdDefinition.addArchive(ConsolFun.MAX, Configuration.getXff(getRaldanor()), Configuration.getFirstArchiveSteps(getRaldanor()), Configuration.getArchivesRowsNo(getRaldanor()));
        rrdDefinition.addArchive(ConsolFun.MAX, Configuration.getXff(getRaldanor()), Configuration.getSecondArchiveSteps(getRaldanor()), Configuration.getArchivesRowsNo(getRaldanor()));
        rrdDefinition.addArchive(ConsolFun.MAX, Configuration.getXff(getRaldanor()), Configuration.getThirdArchiveSteps(getRaldanor()), Configuration.getArchivesRowsNo(getRaldanor()));

        if (getLog().isDebugEnabled()) {
            getLog().debug("Creating RRDb file: " + rrdDefinition.dump() + ". Estimated file size: " + rrdDefinition.getEstimatedSize());
        }
        // Missing data sources or archives are only logged here; the definition is still returned.
        if (!rrdDefinition.hasDatasources()) {
            getLog().error("No RRD datasource specified. At least one is needed.");
        }
        if (!rrdDefinition.hasArchives()) {
            getLog().error("No RRD archive specified. At least one is needed.");
        }
        return rrdDefinition;
    }

    /**
     * creates the rrd file in filesystem
     */
    private void createDb() {
        File file = new File(getRrdSpoolerPath());
        // A missing spooler directory is only logged; creation is still attempted.
        if(!file.exists()) {
            getLog().error("The spooler "+file.getAbsolutePath()+" does not exist.");
        }
        RrdDb rrdDb = null;
        try {
            // Writes a new file at the path held in the definition.
            rrdDb = new RrdDb(getRrdDef());
            if (rrdDb.getRrdDef().equals(getRrdDef())) {
                getLog().debug("Valid " + getRrdPath() + " file created.");
            }
            else {
                getLog().error("Invalid RRD file created.");
            }
        } catch (IOException ex) {
            getLog().error("Error creating RRDb file ("+getRrdPath()+").", ex);
        } finally {
            if (rrdDb != null) {
                try {
                    rrdDb.close();
                } catch (IOException ex) {
                    getLog().error("Error closing the RRDb file ("+getRrdPath()+")", ex);
                }
            }
        }
    }

    /**
     * updates the rrd file with current data
     */
    private void updateDb() {
        updateDb(getResArray());
    }

    /**
     * updates the rrd file with current data
     */
    private void updateDb(AbstractResource... resources) {
        RrdDb rrdDb = null;
        try {
            rrdDb = openDb();
            Sample sample = rrdDb.createSample();
            for(AbstractResource res : resources) {
                for (DataSource dsEntry : res.getDsList()) {
                    // Values are set by data source name, so each name must match one in the
                    // file's definition.
                    sample.setValue(dsEntry.getName(), dsEntry.getValue());
                }                
            }
            getLog().debug("Updating RRDb file (" + getRrdPath() + ") with following data: " + sample.dump());
            sample.update();
        }
        catch (IOException | StatisticsException ex) {
            getLog().error("Error updating RRDb file ("+getRrdPath()+").", ex);
        }
        finally {
            if (rrdDb != null) {
                try {
                    rrdDb.close();
                } catch (IOException ex) {
                    getLog().error("Error closing the RRDb file ("+getRrdPath()+")", ex);
                }
            }
        }
    }
    
    /**
     * updates the current data of the resources
     */
    void updateData() {
        updateData(getResArray());
    }

    /**
     * updates the current data of the given resources
     */
    void updateData(AbstractResource... resources) {
        for(AbstractResource res : resources) {
            res.updateData();
        }
    }

    /**
     * loads the data from the file
     * @throws IOException if the rrd file cannot be accessed
     * @throws StatisticsException if statistic rrd file does not exists because of time less than heartbeat from last spooler creation
     */
    private void loadData() throws IOException, StatisticsException {
        loadData(getResArray());
    }

    /**
     * loads the data from the file
     * @throws IOException if the rrd file cannot be accessed
     * @throws StatisticsException if statistic rrd file does not exists because of time less than heartbeat from last spooler creation
     */
    void loadData(AbstractResource... resources) throws IOException, StatisticsException {
        // Opened outside the try, so close runs only on an opened database; open errors go to the
        // caller.
        RrdDb rrd = openDb();
        try {
            long lastUpdateTime = rrd.getLastArchiveUpdateTime();
            // Fetches a single row at the last archive update time, at base step resolution.
            FetchRequest request = rrd.createFetchRequest(ConsolFun.MAX, lastUpdateTime, lastUpdateTime,
                    Configuration.getStep(getRaldanor()));
            FetchData fetchData = request.fetchData();
            for(AbstractResource res : resources) {
                res.updateData(fetchData);
            }
            if(getLog().isDebugEnabled()) {
                getLog().debug("Fetched data at time (" + lastUpdateTime + "): " + fetchData.toString());
            }
        }
        finally {
            try {
                rrd.close();
            }
            catch (IOException ex) {
                getLog().error("Error closing the RRDb file ("+getRrdPath()+")", ex);
            }
        }
    }

    /**
     * Opens the rrd file
     * @throws IOException if the file cannot be accessed
     * @throws StatisticsException if statistic rrd file does not exists because of time less than heartbeat from last spooler creation
     */
    private RrdDb openDb() throws IOException, StatisticsException {
        try {
            return new RrdDb(getRrdPath());
        }
        catch(IOException ex) {
            Integer statisticsHeartbeat = Configuration.getHeartbeat(raldanor);
            // A spooler younger than one heartbeat means the file may simply not exist yet. For
            // example, heartbeat 600 gives a 600000 ms grace period.
            if(Calendar.getInstance().getTimeInMillis() - rrdSpooler.getCreationTime().getTime() <= TimeUnit.SECONDS.toMillis(statisticsHeartbeat)) {
                throw new StatisticsException(String.format("RaldaNor statistics are not yet available."));
            }
            else {
                // there was some problem creating data base
                throw new IOException(String.format("Database (%s) doesn't exist.", getRrdPath()), ex);
            }
        }
    }

    /**
     * Creates historical chart
     */
    private void createHistoricalCharts() {
        createHistoricalCharts(getResArray());
    }

    /**
     * Creates historical chart
     */
    private void createHistoricalCharts(AbstractResource... resources) {
        for(AbstractResource res : resources) {
            for (Graph graph : res.getGraphList()) {               
                graph.toFile(getRrdPath());
            }
        }
    }
    
    /**
     * creates or updates the .statistics-spooler file that contains the info about the previously created rrd file
     */
    void createSpoolerInfoFile() {
        String fileName = getRaldanor().getEnvironment().getProperty("EF_SPOOLER")+File.separator+SPOOLER_INFO_FILE_NAME;
        
        try {
            File file = new File(fileName);
            getLog().debug("RRd Spooler info file name is "+fileName);
            // createNewFile returns false only when the file exists. The writer below overwrites
            // it in either case.
            if (!file.createNewFile()) {
                getLog().debug("RRd Spooler info file already exists. ("+fileName+")");
            }
            // The file holds only the RRD spooler path, written in the platform default charset.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()), Charset.defaultCharset())) {
                writer.write(getRrdSpoolerPath());  
            } 
        } catch (IOException ex) {
            getLog().error("RRd Spooler info file creation fails. ("+fileName+")", ex);
        }
    }

    /**
     * getter
     */
    String getRrdFileName() {
        return rrdFileName;
    }

    /**
     * getter
     */
    protected String getRrdSpoolerPath() {
        return rrdSpooler.getPath();
    }

    /**
     * getter
     */
    public String getRrdPath() {
        return rrdPath;
    }

    /**
     * getter
     */
    ScriptletEnvironment getRaldanor() {
        return raldanor;
    }

    /**
     * getter
     */
    Log getLog() {
        return getRaldanor().getLog(getClass().getName());
    }

    /**
     * getter
     */
    private List<AbstractResource> getResList() {
        return resList;
    }

    /**
     * adds a resource to res list
     * @param res the resource to be added
     */
    void addRes(AbstractResource res) {
        resList.add(res);
    }
    
    /**
     * getter
     */
    private AbstractResource[] getResArray() {
        // The array is cached on first use, so resources added later through addRes are never
        // updated, stored or charted. A copy is returned so callers cannot change the cache.
        if (resArray == null) {
            resArray = getResList().toArray(new AbstractResource[getResList().size()]);
        }
        return resArray.clone();
    }

    /**
     * Builds if needed and returns the rrd definition
     * @return the rrd definition
     */
    private RrdDef getRrdDef() {
        // Built once, so its start time and data source set are fixed at first use. Resources must
        // all be added before then.
        if (rrdDef == null) {
            rrdDef = createRrdDefinition();
        }
        return rrdDef;
    }
}
