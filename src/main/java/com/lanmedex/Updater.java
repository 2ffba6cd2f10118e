/*
 * Brings the set of OSGi bundles in a running framework in line with a bundles.info list read from
 * a local directory or an http location. go() reads the list into Module records, uninstalls any
 * bundles named for reinstallation, works out which listed bundles are missing and which installed
 * bundles are no longer listed, installs the missing ones, removes the unlisted ones and starts
 * the new auto-start bundles. For an http source, modules whose location ends in a slash are
 * fetched as a jar, unpacked into a shared temporary directory and installed from that directory.
 * Callers must supply the system bundle context, and may supply a progress notifier and a
 * reinstall list, before calling run() or go(); run() keeps go()'s result in updateRetCode and
 * then signals the notifier that it is done.
 */
package com.lanmedex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Updater implements Runnable {

	static Logger logger = Logger.getLogger(Updater.class.getName());

	/**
	 * Name of the list file, looked up directly below the source location, either as a URL path or
	 * as a file path.
	 */
	static String BUNDLES_FILENAME = "bundles.info";

	/**
	 * Subdirectory of java.io.tmpdir that createDownloadDirectory() creates or reuses for
	 * downloaded and unpacked modules.
	 */
	static String UPGRADE_DIRECTORY_PREFIX = "paw-update";

	static String SYSPROP_TRIGGER_UPDATE = "runUpdate";
	
	/**
	 * This directory is used to download and temporarily unpack the module files.
	 */
	File downloadTempDir;

	/**
	 * Root of the installation source; a value starting with "http" is treated as a URL base,
	 * anything else as a local directory, and both bundles.info and module locations are resolved
	 * relative to it.
	 */
	String pawSourceLocation;
	
	/**
	 * This is a comma-delimited list of bundles to be uninstalled.
	 */
	String reinstallBundleList;

	/**
	 * Used to list, install and uninstall bundles; it must be set through setSystemBundleContext
	 * before go() runs, since go() dereferences it.
	 */
	BundleContext systemBundleContext;

	/**
	 * Receives task and sub-task progress messages; it starts as defaultNotifier and is replaced
	 * by setLogger.
	 */
	ISimpleLogger notifier;

	ISimpleLogger defaultNotifier;
	
	public Updater(String pawSourceLocation)
	{
		this.pawSourceLocation = pawSourceLocation;
		// Fallback notifier that forwards task names to the class logger and does nothing on
		// done().
		this.defaultNotifier = new ISimpleLogger() {

			public void setTaskName(String msg) {
				logger.info(msg);
			}

			public void setSubTaskName(String msg) {
				logger.info(msg);
			}

			public void done() {
			}
			
		};
		this.notifier = defaultNotifier;
	}
	
	/**
	 * Result of the last run(): true only if no step that go() treats as fatal failed.
	 */
	boolean updateRetCode;
	/**
	 * Software version taken from a commented version line of bundles.info; null until such a line
	 * has been read.
	 */
	String version;
	
	public void run() {

		// go() runs first so that done() is signalled only after all install, removal and start
		// steps have ended, also when go() returns false.
		this.updateRetCode = go();
		notifier.done();
	}

	public boolean go() {
		/*
		 * Read the list of bundles that should be installed.
		 * Compare it with the bundles currently installed.  Install the missing ones,
		 * remove the ones that are no longer listed and start the auto-start bundles.
		 */

		ArrayList<Module> bundles = readBundlesInfo(pawSourceLocation);
		// readBundlesInfo returns null on any read or parse exception, so no bundle is touched
		// when the list can't be read.
		if (bundles == null) {
			Updater.logger.severe("Unable to read what bundles should be part of the installation/update.");
			notifier.setSubTaskName("Unable to read what bundles should be part of the installation/update.");
			return false;
		}
		
		/*
		 * Uninstall the bundles marked for reinstallation so that they
		 * get installed again below.
		 */
		if (this.reinstallBundleList != null) {
			notifier.setTaskName("Uninstalling bundles specified to be reinstalled.");
			// Each comma-separated name is trimmed and compared with every installed bundle, so
			// all installed versions sharing that symbolic name are removed. This runs before the
			// new and unnecessary lists are computed, so those bundles, if still listed, are then
			// seen as missing and installed again from the source.
			for (String bundleName : this.reinstallBundleList.split(",")) {
				String bundleNameTrim = bundleName.trim();
				for (Bundle b : systemBundleContext.getBundles()) {
					if (b.getSymbolicName().compareTo(bundleNameTrim) == 0) {
						String bundleDesc = b.getSymbolicName() + " " + b.getVersion().toString();
						try {
							notifier.setSubTaskName("Removing " + bundleDesc);
							if (b.getState() == Bundle.ACTIVE) {
								b.stop();
							}
							b.uninstall();
							logger.info("Bundle " + bundleDesc + " uninstalled.");
						} catch (Exception e) {
							logger.log(Level.WARNING,"Error while uninstalling bundle '" + bundleDesc + "' ",e);
						}
					}
				}
			}
		}

		// Both lists come from the bundle state before any install, so bundles installed in the
		// loop below are never in the removal list.
		ArrayList<Bundle> unnecessaryBundles = calculateUnnecessaryBundles(systemBundleContext, bundles);
		ArrayList<Module> newBundles = calculateNewBundles(systemBundleContext, bundles);

		// Install the new bundles.
		ArrayList<Bundle> autostartList = new ArrayList<Bundle>();
		notifier.setTaskName("Installing new bundles from " + pawSourceLocation +"..");
		for (Module bd : newBundles) {
			String bundleLocation = null;
			// For an http source, a location ending in '/' names a module directory that is
			// fetched as a jar and unpacked locally, while any other location is installed
			// straight from its URL; for a local source the path is turned into a file URI.
			if (pawSourceLocation.startsWith("http")) {
				// Download jar file as specified.
				if (bd.relativeLocation.endsWith("/")) {
					// Zip directory that needs to be downloaded.
					boolean downloadSuccessful = downloadAndUnzipModule(pawSourceLocation, bd);
					if (!downloadSuccessful) {
						Updater.logger.severe("Unable to install bundle " + bd.name + " " + bd.version + " due to download/unpack issues.");
						// A failed download ends the update; bundles installed earlier in this
						// loop stay installed and nothing is removed or started.
						return false;
					}
					bundleLocation = bd.unzipDir.toURI().toString();
					
				} else {
					// Regular Jar file to download.
					bundleLocation = pawSourceLocation + "/" + bd.relativeLocation;
				}
			} else {
				File f = new File(pawSourceLocation + File.separator + bd.relativeLocation);
				bundleLocation = f.toURI().toString();
			}
			try
			{	
				notifier.setSubTaskName(bd.name + " " + bd.version + "..");
				Bundle bundle = systemBundleContext.installBundle(bundleLocation);
				// Only newly installed modules are collected, so a module already present at the
				// same version is not started here even if marked for auto-start.
				if (bd.autoStart) {
					autostartList.add(bundle);
				}
				Updater.logger.info("Bundle " + bd.name + " " + bd.version + " from " + bundleLocation +" installed");
			}catch (Exception e) {
				Updater.logger.log(Level.SEVERE, "Unable to install bundle " + bd.name + " " + bd.version + " from " + bundleLocation, e);
				return false;
			}
		}

		// Uninstall the unnecessary bundles.
		notifier.setTaskName("Removing unnecessary bundles.");
		// Removal errors are only logged and do not change the result, unlike install and start
		// errors.
		for (Bundle b : unnecessaryBundles) {
			String bundleDesc = b.getSymbolicName()+ " " +b.getVersion().toString();
			try {
				notifier.setSubTaskName(bundleDesc + "..");
				b.uninstall();
				Updater.logger.info("Removed bundle " + bundleDesc);
			} catch (Exception e) {
				Updater.logger.log(Level.SEVERE, "Unable to uninstall bundle '" + bundleDesc + "'.",e);
			}
		}

		// Start the newly installed bundles that are marked for auto-start.
		notifier.setTaskName("Starting auto-start bundles.");
		for (Bundle b : autostartList)
		{
			notifier.setSubTaskName("Starting " + b.getSymbolicName());
			try
			{
				b.start();
			}catch (Exception e) {
				Updater.logger.log(Level.SEVERE,"Unable to start bundle " + b.getSymbolicName() + " " +  b.getVersion().toString(), e);
				// The first start failure ends the update with false, leaving the remaining
				// auto-start bundles unstarted.
				return false;
			}
		}
		
		Starter.dumpBundlesState(systemBundleContext);

		return true;

	}

	/**
	 * Returns the listed modules with no installed bundle of equal symbolic name and version text.
	 * Versions are compared as strings against Bundle.getVersion().toString(), so a list entry
	 * must use that exact form; a bundle at version 1.0 reads back as "1.0.0", so a listed "1.0"
	 * would be counted as new.
	 */
	private ArrayList<Module> calculateNewBundles(BundleContext systemBundleContext, ArrayList<Module> bundles) {
		Bundle[] existingBundles = systemBundleContext.getBundles();
		ArrayList<Module> newBundles = new ArrayList<Module>();
		for (Module m : bundles)
		{
			boolean exists = false;
			for (Bundle b : existingBundles)
			{
				if (m.name.compareTo(b.getSymbolicName()) == 0)
				{
					if (m.version.compareTo(b.getVersion().toString()) == 0)
					{
						exists = true;
						break;
					}
				}
			}
			if (!exists) {
				newBundles.add(m);
			}
		}
		return newBundles;
	}

	/**
	 * This functions calculates the unnecessary Bundles so that they can be automatically uninstalled.
	 */
	private ArrayList<Bundle> calculateUnnecessaryBundles(BundleContext systemBundleContext,
			ArrayList<Module> bundles) {
		// Mirror of calculateNewBundles: every installed bundle whose name and version pair
		// matches no listed module is marked for removal, so a listed bundle installed at a
		// different version is replaced rather than kept.
		Bundle[] existingBundles = systemBundleContext.getBundles();
		ArrayList<Bundle> unneededBundles = new ArrayList<Bundle>();
		for (Bundle b : existingBundles)
		{
			boolean stillNeeded = false;
			for (Module m : bundles)
			{
				if (m.name.compareTo(b.getSymbolicName()) == 0)
				{
					if (m.version.compareTo(b.getVersion().toString()) == 0)
					{
						stillNeeded = true;
						break;
					}
				}
			}
			if (!stillNeeded) {
				unneededBundles.add(b);
			}
		}
		return unneededBundles;
	}


	/**
	 * Downloads the jar for a directory module and unpacks it, recording the unpack directory in
	 * module.unzipDir only when every step succeeded.
	 */
	boolean downloadAndUnzipModule(String pawSourceLocation, Module module) {
		// Create download directory temporarily.
		boolean created = createDownloadDirectory();
		if (!created) return false;
		
		// The last path segment is found by scanning back from the end. For "plugins/foo_1.0/" (16
		// chars) the trailing '/' makes end 15 and the scan finds '/' at index 7, so start is 8;
		// the URL becomes the source plus "/plugins/foo_1.0.jar" and the local file foo_1.0.jar.
		char[] locationArr = module.relativeLocation.toCharArray();
		int start = 0;
		int end = locationArr.length;
		// ignore last character if it is a slash.
		if (locationArr[end-1] == '/' || locationArr[end-1] == '\\'){ end--;};
		for (int indx = end - 1;indx >= 0; indx--) {
			if (locationArr[indx] == '/' || locationArr[indx] == '\\') 
			{
				start = indx + 1;
				break;
			}
		}
		
		String downloadUrl = pawSourceLocation + "/" + new String(locationArr, 0, end) + ".jar";
		// Download jar file.
		String downloadFile = new String(locationArr, start, end - start) + ".jar";
		String destination = downloadTempDir.getAbsolutePath() + File.separator + downloadFile;
		File destFile = new File(destination);
		// A leftover file from an earlier attempt is deleted first, so the download writes a fresh
		// copy.
		if (destFile.exists()) {
			boolean cleanupOldFile = destFile.delete();
			if (!cleanupOldFile) {
				Updater.logger.severe("Downloaded module '" + destination + "' exists.  Failed to delete and cleanup for current install.");
				return false;
			}
		}
		
		notifier.setSubTaskName("Downloading module " + module.name + " version " + module.version + " from " + downloadUrl +" to " + destination);
		boolean downloadSuccessful = downloadModuleJar(module, downloadUrl, destination);
		if (!downloadSuccessful) return false;
		
		// Recreate the unzip directory from scratch.
		String unzipDirPath = downloadTempDir.getAbsolutePath() + File.separator + new String(locationArr, start, (end - start+1));
		File unzipDir = new File(unzipDirPath);
		// An existing unpack directory is deleted and recreated so files from an older unpack
		// cannot mix with the new content.
		if (unzipDir.exists()) {
			boolean cleanDir = deleteDir(unzipDir);
			if (!cleanDir)
			{
				Updater.logger.severe("Directory '" + unzipDirPath + "' found.  Failed to delete and cleanup for current install.");
				return false;
			}
		}
		boolean dirmade = unzipDir.mkdirs();
		if (!dirmade) {
			Updater.logger.severe("Unable to create the directory '" + unzipDirPath + "' to unzip the module into.");
			return false;
		}

		notifier.setSubTaskName("Unpacking module " + module.name + " version " + module.version + " from " + destination + " to " + unzipDirPath);
		if (!this.unzipModuleJar(destination, unzipDir, module)) return false;
		module.unzipDir = unzipDir;
		return true;
	}

	/**
	 * Writes every file entry of the jar below dest, then deletes the jar. Directory entries are
	 * skipped because unzip() creates the parent directories of each file itself. The first
	 * failing entry ends the method with false, leaving files already written in place.
	 */
	boolean unzipModuleJar(String jarpath, File dest, Module module) {
		ZipFile source = null;
		try {
			source = new ZipFile(jarpath);
			Enumeration<? extends ZipEntry> list = source.entries();
			while (list.hasMoreElements()) {
				ZipEntry entry = list.nextElement();
				// Check if this is a directory.
				if (entry.isDirectory()) {
					continue;
				}
				InputStream zin = null;
				try {
					zin = source.getInputStream(entry);
					unzip(zin, dest, entry.getName());
				}catch (Exception e)
				{
					Updater.logger.log(Level.SEVERE,
							"Error while unzipping file '"
									+ entry.getName()
									+ "' to directory '"
									+ dest.getAbsolutePath()
									+ "' for module "
									+ module.name
									+ " version "
									+ module.version
									+ ".",e);
					return false;
				}finally{
					if (zin != null)
					{
						try {
							zin.close();
						} catch (Exception e) {
							Updater.logger.log(Level.WARNING,"Error while closing the zip entry handler for '" + entry.getName() + "'", e);
						}
					}
				}
			}
		} catch (Exception e) {
			Updater.logger.log(Level.SEVERE,"Error while unzipping module " + module.name + " version " + module.version + ".",e);
			return false;
		} finally {
			try {
				if (source != null) source.close();
			} catch (Exception e) {
				Updater.logger.log(Level.WARNING,"Unable to close the handle to the module zip file " + jarpath, e);
			}
		}
		// Delete the zip module file.
		File moduleJarFile = new File(jarpath);
		// The downloaded jar is deleted only after a full unpack, and a failed delete counts as a
		// failed unpack.
		boolean delSuccess = moduleJarFile.delete();
		if (!delSuccess)
		{
			Updater.logger.log(Level.SEVERE,"Unable to delete the module zip file '" + jarpath + "' after unpacking it.");
			return false;
		}

		return true;

	}

	/**
	 * Recursively delete directory and its contents.
	 */
	static boolean deleteDir(File path) {
		// Children are deleted first because a directory must be empty before path.delete() can
		// remove it. Results of the child deletes are ignored; the returned value only reports
		// whether path itself was deleted, which is false if any child remained.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDir(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Writes the content of a zip entry to a file below the given base directory.
	 */
	static void unzip(InputStream in, File basedir, String name)
			throws IOException {
		FileOutputStream out = null;

		logger.finer("Unzipping " + name);

		try {
			// create the file object (directory) for the entry
			char otherSeparator = '/';

			if (File.separatorChar == '/') {
				otherSeparator = '\\';
			}

			char[] chars = new char[name.length()];
			name.getChars(0, name.length(), chars, 0);

			// modifies all occurrences of slash in file name with
			// the file separator on the system
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == otherSeparator) {
					chars[i] = File.separatorChar;
				}
			}

			String fileName = new String(chars);

			File subDir = basedir;

			if (fileName.indexOf(File.separatorChar) >= 0) {
				String dirPath = name.substring(0,
						fileName.lastIndexOf(File.separatorChar));
				subDir = new File(basedir, dirPath);
				fileName = fileName.substring(fileName
						.lastIndexOf(File.separatorChar) + 1);
			}

			File outfile = new File(subDir, fileName);
			// The target is checked before any directory is made or byte written, so an entry such
			// as "../x" that resolves outside basedir raises an IOException, which unzipModuleJar
			// turns into a failed install.
			if (!isWithinDirectory(basedir, outfile)) {
				throw new IOException("Zip entry '" + name + "' resolves outside of the directory '" + basedir.getAbsolutePath() + "'.");
			}
			subDir.mkdirs();

			out = new FileOutputStream(outfile);

			byte[] buffer = new byte[512];
			int len = 0;

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			// Closing here lets a close failure surface as an IOException; the second close in
			// finally has no further effect on an already closed FileOutputStream.
			out.close();
		}finally {
			if (out != null)
			{
				try {
					out.close();
				} catch (Exception e) {
					Updater.logger.log(Level.SEVERE, "Error while closing the handle to the unzipped file.",e);
				}
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. A separator
	 * is appended to the base so that, for base /tmp/foo, the path /tmp/foo2/x fails the prefix
	 * test while /tmp/foo/x passes.
	 */
	private static boolean isWithinDirectory(File basedir, File file) throws IOException {
		String base = basedir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	boolean downloadModuleJar(Module module,String downloadUrl, String destination) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int value;
		boolean success = false;
		try {
			URL url = new URL(downloadUrl);
			URLConnection urlc;
			urlc = url.openConnection();

			bis = new BufferedInputStream(urlc.getInputStream());

			bos = new BufferedOutputStream(new FileOutputStream(destination));

			// Copies one byte at a time; the buffered streams keep this from turning into one
			// system call per byte.
			while ((value = bis.read()) != -1) {
				bos.write(value);
			}

			bos.close();
			
			// Clearing bos after a successful close keeps finally from closing it again; after an
			// exception it is still set and gets closed there.
			bos = null;
			success = true;
		} catch (Exception e) {
			Updater.logger.log(Level.SEVERE,"Unable to download the module jar file.",e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return success;
	}

	boolean createDownloadDirectory() {
		// The directory is resolved once and then reused for every later module handled by this
		// Updater.
		if (downloadTempDir != null) return true;
		
		String downloadDir = System.getProperty("java.io.tmpdir") + File.separator + UPGRADE_DIRECTORY_PREFIX;
		File f = new File(downloadDir);
		// An existing directory is reused as it is, including leftovers, which
		// downloadAndUnzipModule removes per module.
		if (!f.exists()) 
		{
			boolean downloadDirCreated = f.mkdirs();
			if (!downloadDirCreated)
			{
				Updater.logger.severe("Unable to create a temporary directory '" + downloadDir + "' to download modules for installation.");
				return false;
			}
		}

		downloadTempDir = f;
		return true;
	}

	/**
	 *  This method reads the bundles from the product being installed.
	 *  For each line we'll create a Module instance mapping to the
	 *  name, version, relative path to the bundle, startlevel, and
	 *  whether to autostart.
	 **/
	ArrayList<Module> readBundlesInfo(String pawSourceLocation) {

		ArrayList<Module> outputModules = new ArrayList<Module>();

		BufferedReader reader = null;
		try {

			String bundleFilePath = null;
			// The same "http" prefix test as in go() decides between reading a URL and reading a
			// file.
			if (pawSourceLocation.startsWith("http")) {
				URL url = new URL(pawSourceLocation + "/" + BUNDLES_FILENAME);
				System.out.println("Reading bundles.info at " + url.toString());
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
			}else {
				bundleFilePath = pawSourceLocation + File.separator + BUNDLES_FILENAME;
				System.out.println("Reading bundles.info at " + bundleFilePath);
				reader = new BufferedReader(new FileReader(bundleFilePath));
			}
			

			String line;
			int lineNum = 0;

			while ((line = reader.readLine()) != null) {
				lineNum++;

				// Lines starting with '#' are comments; one containing "version" sets this.version
				// to the trimmed text after its first '=', so "# version = 2.1" gives "2.1". With
				// no '=', indexOf returns -1 and the whole line is kept.
				if (line.startsWith("#"))
				{
					if (line.indexOf("version") >= 0)
					{
						try
						{
							this.version = line.substring(line.indexOf("=")+1).trim();
						}catch (Exception e) {
							Updater.logger.log(Level.WARNING,"Unable to determine the version of the software from the bundles list.  It will be defaulted to the versio of the primary plugin (com.lanmedex.dataWorkbench).",e);
						}
					}
					continue;
				}

				// A data line needs exactly five comma-separated fields: name, version, relative
				// location, start level and auto-start flag, for example
				// "com.example.core,1.0.0,plugins/com.example.core_1.0.0.jar,4,true". Other lines,
				// blank ones included, are logged and skipped.
				String[] data = line.split(",");
				if (data.length != 5) {
					Updater.logger.warning("Ignoring line " + lineNum + " since it doesn't contain the expected structure of data: " + line);
					continue;
				}

				Module m = new Module();
				m.name = data[0];
				m.version = data[1];
				m.relativeLocation = data[2];
				m.startLevel = data[3];
				m.autoStart = false;
				try {
					// Boolean.parseBoolean yields true only for "true" in any letter case; fields
					// are not trimmed, so " true" gives false.
					m.autoStart = Boolean.parseBoolean(data[4]);
				}catch (Exception e) {}

				outputModules.add(m);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing file or unreachable URL, yields null rather than a
			// partial list.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Updater.logger.log(Level.WARNING,"Error while closing after reading the backup bundles.info file.",e);
				}
			}
		}

		return outputModules;
	}

	/**
	 * One parsed line of bundles.info; unzipDir is set only for directory modules once they have
	 * been unpacked.
	 */
	class Module {
		public File unzipDir;
		String name;
		String version;
		String relativeLocation;
		public String startLevel;
		boolean autoStart;
	}

	/**
	 * Replaces the progress receiver; call it before run() so all messages and the final done()
	 * reach it.
	 */
	public void setLogger(ISimpleLogger notifier) {
		this.notifier = notifier;
	}

	public void setSystemBundleContext(BundleContext context) {
		this.systemBundleContext = context;
	}

	public String getReinstallBundleList() {
		return reinstallBundleList;
	}

	/**
	 * Comma-separated symbolic names whose installed bundles go() uninstalls before computing what
	 * to install.
	 */
	public void setReinstallBundleList(String reinstallBundleList) {
		this.reinstallBundleList = reinstallBundleList;
	}
	/**
	 * Returns null until readBundlesInfo has read a version comment line.
	 */
	public String getUpdateVersion() {
		return this.version;
	}
}
