/*
 * Launches the desktop program: prepares a working directory under the user's home, reads saved
 * settings, starts an OSGi framework, and runs an application service found in that framework.
 * main calls the steps in a fixed order: initialize, startFramework, updateBundlesIfRequired,
 * runApplication, an optional second update, and finally stopFramework. Settings live in
 * initProperties for the whole run and are written back to the ini file when the framework is
 * stopped, so flags changed during the run carry over to the next launch. Updates run on a
 * background Updater thread while an UpdateUI window runs on the main thread.
 */
package com.lanmedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Starter {
        
    /**
     * Directory name under user.home that holds the ini file, logs and the OSGi areas.
     */
    static String PAW_PROGRAM_DIRECTORY_NAME = ".paw";
    static String PROGRAM_INITDATA_FILENAME = "paw.ini";
    static String PAW_APPLICATION_ID = "com.lanmedex.dataWorkbench.swt.Application";
    static String UPDATER_SERVICE_NAME = "com.lanmedex.dataWorkbench.softwareUpdater"; 
    static String SYSPROP_PROGRAM_SOURCE_LOCATION = "application.codebase";
    static String SYSPROP_APPLICATION_ID = "application.id";
    
    static String PROP_CURRENT_VERSION="currentVersion";
    static String PROP_UPDATE_AVAILABLE="runUpdate";
    static String PROP_UPDATE_URL="updateSite";
    static String PROP_REINSTALL_BUNDLES="reinstallBundles";
    /**
     * Used as the update site only when neither the ini file nor the system property names one.
     */
    static String DEFAULT_PROGRAM_SOURCE = "http://www.updates-vendor.example/updates";    
    
    static Logger logger = Logger.getLogger(Starter.class.getName());
    
    Framework fwk;
    BundleContext context;
    String applicationId;
    String pawBaseDirectory;
    String programSourceLocation;
    String configFile;
    Properties initProperties;
    
    /**
     * Flag initialised to false; the code shown here never reads it.
     */
    boolean doInstall = false;

    public static void main(String[] args) {             
    	Starter s = new Starter();
    	
    	try {            
            // Setup logging
            Logger baseLogger = Logger.getLogger("");        
            baseLogger.setLevel(Level.INFO);
            // This handler is attached to the root logger before initialize runs, so logging
            // during startup goes to paw.log in the system temp directory.
            Handler fh = new FileHandler(System.getProperty("java.io.tmpdir")+File.separator+"paw.log");            
            baseLogger.addHandler(fh);
    		
            // Init        	
            boolean initSuccess = s.initialize();
            if (!initSuccess) return;
            
            // Start OSGI framework
            boolean startSuccess = s.startFramework();
            // A false result from initialize or startFramework skips the later steps, but the
            // finally block still stops the framework and saves the properties.
            if (!startSuccess) return;
            
            // Run update if required.
            boolean proceed = s.updateBundlesIfRequired();
            // A false result means the update failed, so the application is not started.
            if (proceed) {
                s.runApplication();
            }
            
            // Check for update
            if (Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty(Updater.SYSPROP_TRIGGER_UPDATE))) {
            	logger.info("Need to perform update.");
                s.triggerUpdate();
            }
    	}
    	catch (Throwable e) {
    	    e.printStackTrace();
    	}
    	finally {
    		try {
    			s.stopFramework();
    		}
			catch (Throwable e) {
				e.printStackTrace();
			}			
			// The process always exits with status 0, even if an exception was caught above.
			System.exit(0);
    	}
    }
    
    /**
     * Forces a second update pass after the application has exited.
     */
    void triggerUpdate() {
    	// Set the trigger otherwise update will not be started.
    	initProperties.setProperty(PROP_UPDATE_AVAILABLE, Boolean.TRUE.toString());
    	// The system property is reset so a later check of the trigger does not start another
    	// update.
    	System.setProperty(Updater.SYSPROP_TRIGGER_UPDATE, Boolean.FALSE.toString());    	
    	updateBundlesIfRequired();    	
    }    
		
    /**
     * Always returns true; each failure in here is logged and the method goes on with defaults.
     */
    boolean initialize() {
    	
    	// Init program working directory in the user's home
        String userHome = System.getProperty("user.home");
        pawBaseDirectory = userHome + 
        		File.separator +
        		PAW_PROGRAM_DIRECTORY_NAME;
                        
        File baseDir = new File(pawBaseDirectory);
        if (!baseDir.exists()) {                       
            baseDir.mkdirs();
        }
        logger.info("Program working directory: "+pawBaseDirectory);                                                  

        // Cyclic logger
        try {            
            Logger rootLogger = Logger.getLogger(""); 
            Handler logHandler = new FileHandler(pawBaseDirectory+File.separator+"app.log",
                                                  1024*1024*5, 
                                                  3);  
            logHandler.setFormatter(new SimpleFormatter());
            logHandler.setLevel(Level.INFO);
            
            // Removes the root logger's first handler before adding a size-limited rotating log
            // file (up to 5 MB per file, 3 files) in the working directory.
            rootLogger.removeHandler(rootLogger.getHandlers()[0]);
            rootLogger.setLevel(Level.INFO);            
            rootLogger.addHandler(logHandler);            
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error while attempting to setup a cyclic logging facility.", e);
        }
        
        // Load properties file.
        initProperties = new Properties();
        configFile = pawBaseDirectory + 
                     File.separator + 
                     PROGRAM_INITDATA_FILENAME;
        FileInputStream in = null;
        try {
        	// Check if it exists and then read it in.
            File f = new File(configFile);
            if (f.exists()) {
                in = new FileInputStream(configFile);
                initProperties.load(in);
            }
            else {
            	logger.info("Config file '"+configFile+"' not found and hence not attempting to load pre-existing configuration.");
            }
        } 
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Unable to load the configuration file '"+configFile+"'.", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                	logger.log(Level.WARNING, "Error while closing the input for the config file '"+configFile+"'.", e);
                }
                in = null;
            }
        }
        
        // Get program source location
        String url = initProperties.getProperty(PROP_UPDATE_URL); 
        if (url != null) {
        	programSourceLocation = url;
        }
                
        if (System.getProperty(SYSPROP_PROGRAM_SOURCE_LOCATION) != null) {
        	programSourceLocation = System.getProperty(SYSPROP_PROGRAM_SOURCE_LOCATION);
        }
        
        if (programSourceLocation == null) {
        	programSourceLocation = DEFAULT_PROGRAM_SOURCE;
        }        
        logger.info("Setting program source location: "+programSourceLocation);        
              
        // Get the application id.        
        applicationId = System.getProperty(SYSPROP_APPLICATION_ID);
        if (applicationId == null) {
        	applicationId = PAW_APPLICATION_ID;
        }
        
        // Get and set the current version.
        String version = initProperties.getProperty(PROP_CURRENT_VERSION);
        // When no version has been saved yet, the program is treated as version 1.0.0.
        if (version == null) {
            version = "1.0.0";
        }
        // The version is published as a system property so code running inside the framework can
        // read it.
        System.setProperty(PROP_CURRENT_VERSION, version);
        
        return true;
    }
    
    /**
     * Creates the framework only on the first call and reuses it after that; each call starts it
     * and refreshes context.
     */
    boolean startFramework() {
    	      
	    // Start the OSGi framework
        if (fwk == null) {        	
            // Compute osgi directories      
            String configDirectory = pawBaseDirectory + 
                                    File.separator + 
                                    "configuration"; 
            String workspaceDirectory = pawBaseDirectory + 
                                        File.separator + 
                                        "workspace";
                                                                                       
            File configDir = new File(configDirectory);
            if (!configDir.exists()) {                       
                configDir.mkdirs();
            }
            
            File workspaceDir = new File(workspaceDirectory);
            if (!workspaceDir.exists()) {                       
                workspaceDir.mkdirs();
            }            

            // Setup OSGI configuration properties
            ServiceLoader<FrameworkFactory> loader = ServiceLoader.load(FrameworkFactory.class);                       
            // Takes the first FrameworkFactory found on the class path; next() throws
            // NoSuchElementException if there is none, and that exception reaches main's catch
            // block.
            FrameworkFactory ff = loader.iterator().next();            
            Map<String,String> config = new HashMap<String,String>();
            config.put("osgi.configuration.area", configDirectory);
            // The user area and the instance area both point to the same workspace directory.
            config.put("osgi.user.area", workspaceDirectory);
            config.put("osgi.instance.area", workspaceDirectory);
            
            // Start the framework.
            fwk = ff.newFramework(config);
        }
    	
        try {
            fwk.start();
        } 
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Unable to start the OSGI framework.", e);
            return false;
        } 	    
        context = fwk.getBundleContext();
        return true;            
    }    
    
    /**
     * Returns true in three cases: the application service is not registered, a reinstallBundles
     * entry is present (any value), or runUpdate equals true (case is ignored).
     */
    boolean checkIfInstallRequired() {
    	
        // Check if the app exists or installation forced.
        if (context.getServiceReference(applicationId) == null) {
        	return true;
        }
    	
        if (initProperties.getProperty(PROP_REINSTALL_BUNDLES) != null) {
            return true;
        }
    	    	    	
    	String updateAvailable = initProperties.getProperty(PROP_UPDATE_AVAILABLE);
    	if (updateAvailable != null && 
    		updateAvailable.equalsIgnoreCase(Boolean.TRUE.toString())) 
    	{
    		return true;
    	}     	
    	
    	return false;
    }
        
    /**
     * Returns true when no update is needed or the update succeeded, and false only when the
     * updater reports failure.
     */
    boolean updateBundlesIfRequired() {        

        // If a install/update is not required then return without doing anything.. this is the normal exit path.
        if (!checkIfInstallRequired()) {
            return true;
        }
        
        // Reset the update flag before running the update.
        initProperties.setProperty(PROP_UPDATE_AVAILABLE, Boolean.FALSE.toString());
        
        // Create an update object, add the bundles to update and perform the update.
        Updater updater = new Updater(programSourceLocation);
        updater.setSystemBundleContext(context);
        updater.setReinstallBundleList(initProperties.getProperty(PROP_REINSTALL_BUNDLES));
        
        UpdateUI ui = new UpdateUI();
        updater.setLogger(ui);
        
        try {        	
        	// Run the updater in its own thread while the UI runs here.
            Thread updaterThread = new Thread(updater);
            updaterThread.start();
            // ui.run blocks the main thread until the window is closed, cancelled or marked done.
            // The UI stays on this thread because the Display was created on it in the UpdateUI
            // constructor.
            ui.run();
            // Waits for the updater thread to finish before its result is read. Cancelling the
            // window only ends the event loop, so this join still waits for the updater.
            updaterThread.join();
        }
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Error while runing the updater with the UI.", e);
        }
        
        // Read only after join, so the value the updater thread wrote is visible here.
        boolean updateSuccessful = updater.updateRetCode;
        if (!updateSuccessful) {
        	return false;
        }
            
        // Update the current version property.
        initProperties.setProperty(PROP_CURRENT_VERSION, updater.getUpdateVersion());
        
        // Needs to be set as System property so the application can read it.
        System.setProperty(PROP_CURRENT_VERSION, updater.getUpdateVersion());
        
        return true;
    }

    void runApplication() {
        // The application is looked up as a service registered under applicationId, cast to
        // Runnable and run on the main thread; this call blocks until the application returns.
        ServiceReference ref = context.getServiceReference(applicationId);
        if (ref == null) {
            logger.severe("The application '"+applicationId+"' could not be found.");
        }
        else {
            Runnable app = (Runnable)context.getService(ref);    
            app.run();
        }
    }
    
    /**
     * Framework shutdown and the properties save are handled in separate blocks, so a failure
     * while stopping does not prevent the ini file from being written.
     */
    void stopFramework() {
        // Stop the OSGI framework.      
        try {           
            if (fwk != null){         
                fwk.stop();
                fwk = null;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error while stopping the OSGI framework.", e);
        }      
        
        // Write out properties.   
        FileOutputStream out = null;
        try {                   
            out = new FileOutputStream(configFile);
            // Writes every current setting, including the reset runUpdate flag and any new
            // currentVersion, back to the ini file.
            initProperties.store(out, null);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while writing out the config properties to '"+configFile+"'.", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    logger.log(Level.WARNING, "Error while closing the output for the config file '"+configFile+"'.", e);
                }
                out = null;
            }
        }                     
    }
    
    /**
     * Returns the bundle with the given symbolic name whose version string matches exactly (case
     * ignored). Otherwise it returns the highest-versioned bundle with that name, or null if none
     * exists. For example, with bundles x 1.0.0 and x 1.2.0, asking for x 2.0.0 returns x 1.2.0.
     */
    Bundle getBundle(String name, String version) {    	
        Bundle latestBundle = null;
    	for (Bundle b : context.getBundles()) {    		
            if (b.getSymbolicName().compareTo(name) == 0) {
                if (version != null && b.getVersion().toString().compareToIgnoreCase(version) == 0) {
                    return b;
                }
                else {
                    if (latestBundle == null) latestBundle = b;
                    else if (latestBundle.getVersion().compareTo(b.getVersion()) < 0) {
                        latestBundle = b;
                    }
                }
            }
    	}    	
    	return latestBundle;
    }    
    
    /**
     * Prints one line per installed bundle to standard output as name, version and state; any
     * state code not listed below prints as UNKNOWN.
     */
    static void dumpBundlesState(BundleContext context) {
        System.out.println("Printing bundles state.");
        for (Bundle bundle : context.getBundles()) {
            String state = "UNKNOWN";
            if (bundle.getState() == Bundle.ACTIVE) {
                state = "ACTIVE";
            }
            else if (bundle.getState() == Bundle.INSTALLED) {
                state = "INSTALLED";
            }
            else if (bundle.getState() == Bundle.RESOLVED) {
                state = "RESOLVED";           
            }        
            else if (bundle.getState() == Bundle.START_TRANSIENT) {
                state = "START_TRANSIENT";
            }
            else if (bundle.getState() == Bundle.STARTING) {
                state = "STARTING";
            }
            else if (bundle.getState() == Bundle.STOP_TRANSIENT) {
                state = "STOP_TRANSIENT";
            }
            else if (bundle.getState() == Bundle.STOPPING) {
                state = "STOPPING";
            }
            else if (bundle.getState() == Bundle.UNINSTALLED) {
                state = "UNINSTALLED";
            }
            System.out.println(bundle.getSymbolicName()+" "+bundle.getVersion().toString()+": "+state);
        }
    }
}
