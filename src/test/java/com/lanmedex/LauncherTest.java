/*
 * Drives the launcher's Starter through whole start cycles against the update site built under
 * target/update-site. user.home and java.io.tmpdir point at a per-test temporary folder, so the
 * .paw/paw.ini settings and any unpacked modules land there. Each test sets system properties or
 * ini keys, calls start(), then checks the installed bundle list, the captured standard output and
 * the ini values. setUp and tearDown save and restore the properties listed in PROPERTIES so no
 * test leaks settings into the next. Two further tests drive the update dialog from a worker
 * thread and call Updater methods directly on failing input.
 */
package com.lanmedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import com.sun.net.httpserver.HttpServer;

public class LauncherTest {

    /**
     * Symbolic name of the application bundle in the built site; expected entries in installed are
     * built from it.
     */
    static final String APP = "com.lanmedex.dataWorkbench.swt";
    /**
     * Made absolute so it stays valid whatever the working paths; setUp uses it as the default
     * program source location.
     */
    static final String BUILT_SITE = new File("target/update-site").getAbsolutePath();
    /**
     * Every system property a test may change; tearDown clears each one, so a property set by a
     * test but missing here would carry into later tests.
     */
    static final String[] PROPERTIES = { "user.home", "java.io.tmpdir", Starter.SYSPROP_PROGRAM_SOURCE_LOCATION,
            Starter.SYSPROP_APPLICATION_ID, Updater.SYSPROP_TRIGGER_UPDATE, Starter.PROP_CURRENT_VERSION };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds only properties that had a value before the test; properties that were unset are
     * cleared in tearDown and stay unset.
     */
    Properties saved = new Properties();
    /**
     * Standard output captured during the most recent start().
     */
    String printed;
    Bundle[] bundles;
    /**
     * Entries of the form "name version state" for each non-system bundle, in the order the
     * framework returns them, e.g. APP + " 1.0.0 32" since Bundle.ACTIVE is 32.
     */
    List<String> installed = new ArrayList<String>();

    @Before
    public void setUp() {
        for (String p : PROPERTIES) {
            // Checked for null because Properties cannot hold a null value.
            if (System.getProperty(p) != null) saved.setProperty(p, System.getProperty(p));
        }
        System.setProperty("user.home", tmp.getRoot().getPath());
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        System.setProperty(Starter.SYSPROP_PROGRAM_SOURCE_LOCATION, BUILT_SITE);
    }

    @After
    public void tearDown() {
        for (String p : PROPERTIES) System.clearProperty(p);
        // Clearing first and then restoring brings back pre-test values and removes anything a
        // test set that did not exist before.
        System.getProperties().putAll(saved);
    }

    /** One start as Starter.main joins it, less the exit: keeps what it printed and the bundles it left. */
    void start() throws Exception {
        // Emptied so a second start() in the same test reports only the bundles left by that
        // start.
        installed.clear();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush keeps each println in the buffer before printed is read.
        System.setOut(new PrintStream(out, true));
        Starter s = new Starter();
        try {
            assertTrue(s.initialize());
            assertTrue(s.startFramework());
            // The application runs only when the update step returns true; a failed update leaves
            // it unrun, as updaterErrorPaths expects.
            if (s.updateBundlesIfRequired()) {
                s.runApplication();
            }
            // triggerUpdate is called only when the property equals "true", ignoring case.
            if (Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty(Updater.SYSPROP_TRIGGER_UPDATE))) {
                s.triggerUpdate();
            }
            // Bundles are read while the framework is still running, because a bundle context is
            // no longer valid once its framework has stopped.
            bundles = s.context.getBundles();
            for (Bundle b : bundles) {
                if (b.getBundleId() != 0) installed.add(b.getSymbolicName() + " " + b.getVersion() + " " + b.getState());
            }
        } finally {
            Framework fwk = s.fwk;
            s.stopFramework();
            // Waits up to ten seconds so a following start() in the same test does not meet a
            // framework that is still shutting down.
            fwk.waitForStop(10000);
            System.setOut(console);
            // Set in finally so assertion messages can show the output even when a start fails
            // part way.
            printed = out.toString();
        }
    }

    /**
     * Returns null when no bundle has that name; callers dereference the result directly, so a
     * missing bundle surfaces as a NullPointerException.
     */
    Bundle bundle(String name) {
        for (Bundle b : bundles) {
            if (name.equals(b.getSymbolicName())) return b;
        }
        return null;
    }

    /**
     * Fails with an IOException if the launcher has not yet written the ini, so call it only after
     * a start().
     */
    Properties ini() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), ".paw/paw.ini"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Read, change, write: keys the launcher stored are kept and only the given key is replaced.
     */
    void ini(String key, String value) throws IOException {
        Properties p = ini();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(new File(tmp.getRoot(), ".paw/paw.ini"))) {
            p.store(out, null);
        }
    }

    /**
     * The match includes version 1.0.0, the value the application prints from the currentVersion
     * property, even after the 1.1.0 update.
     */
    boolean applicationRan() {
        return printed.contains(Starter.PAW_APPLICATION_ID + " running version 1.0.0");
    }

    /**
     * Writes a jar holding only a manifest, which is enough for the framework to install and start
     * a bundle with no activator.
     */
    static void bundleJar(File jar, String name, String version) throws IOException {
        Manifest m = new Manifest();
        Attributes a = m.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", name);
        a.putValue("Bundle-Version", version);
        // Parents are created because locations such as plugins/... may not exist yet.
        jar.getParentFile().mkdirs();
        new JarOutputStream(new FileOutputStream(jar), m).close();
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartInstallsAndRunsTheApplication() throws Exception {
        start();
        assertEquals(Arrays.asList(APP + " 1.0.0 " + Bundle.ACTIVE), installed);
        assertTrue(printed, applicationRan());
        assertEquals("1.0.0", ini().getProperty(Starter.PROP_CURRENT_VERSION));
    }

    @Test
    public void laterStartRunsTheApplicationWithoutUpdate() throws Exception {
        start();
        start();
        assertFalse(printed, printed.contains("Reading " + Updater.BUNDLES_FILENAME));
        assertTrue(printed, applicationRan());
    }

    @Test
    public void updateAfterTheApplicationInstallsNewAndRemovesUnlisted() throws Exception {
        start();
        File site = tmp.newFolder("site");
        bundleJar(new File(site, "app.jar"), APP, "1.1.0");
        bundleJar(new File(site, "extra.jar"), "com.lanmedex.extra", "1.0.0");
        // Header line gives the update version; each module line has five comma-separated fields,
        // and the last field of each line here is true.
        write(new File(site, Updater.BUNDLES_FILENAME), "# version=1.1.0\n"
                + APP + ",1.1.0,app.jar,4,true\n"
                + "com.lanmedex.extra,1.0.0,extra.jar,4,true\n");
        ini(Starter.PROP_UPDATE_URL, site.getPath());
        // With the built site no longer given, this start has only the ini's update URL as a
        // source.
        System.clearProperty(Starter.SYSPROP_PROGRAM_SOURCE_LOCATION);
        System.setProperty(Updater.SYSPROP_TRIGGER_UPDATE, "true");

        start();

        assertTrue(printed, applicationRan());
        assertEquals(Arrays.asList(APP + " 1.1.0 " + Bundle.ACTIVE, "com.lanmedex.extra 1.0.0 " + Bundle.ACTIVE),
                installed);
        assertEquals("1.1.0", ini().getProperty(Starter.PROP_CURRENT_VERSION));
        assertEquals("false", ini().getProperty(Starter.PROP_UPDATE_AVAILABLE));
        // The trigger property is expected back at "false" once the update has run.
        assertEquals("false", System.getProperty(Updater.SYSPROP_TRIGGER_UPDATE));
    }

    @Test
    public void reinstallBundlesInstallsTheNamedBundleAgain() throws Exception {
        start();
        long firstId = bundle(APP).getBundleId();
        ini(Starter.PROP_REINSTALL_BUNDLES, APP);

        start();

        // Installing again makes the framework assign a fresh bundle id, so a changed id shows the
        // bundle was reinstalled.
        assertNotEquals(firstId, bundle(APP).getBundleId());
        assertEquals(Arrays.asList(APP + " 1.0.0 " + Bundle.ACTIVE), installed);
        assertTrue(printed, applicationRan());
    }

    @Test
    public void httpSiteInstallsJarsAndUnpacksDirectoryModules() throws Exception {
        File site = tmp.newFolder("site");
        // The application entry is a jar path, while the module entry ends in '/', a directory
        // module that the checks below expect unpacked; the site itself holds only the module's
        // .jar file.
        String appJar = "plugins/" + APP + "_1.0.0.jar";
        bundleJar(new File(site, "plugins/com.lanmedex.module_1.0.0.jar"), "com.lanmedex.module", "1.0.0");
        Files.copy(new File(BUILT_SITE, appJar).toPath(), new File(site, appJar).toPath());
        write(new File(site, Updater.BUNDLES_FILENAME), "# version=1.0.0\n"
                + APP + ",1.0.0," + appJar + ",4,true\n"
                + "com.lanmedex.module,1.0.0,plugins/com.lanmedex.module_1.0.0/,4,true\n");
        // Port 0 lets the system choose a free port, which is read back when building the source
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(site, exchange.getRequestURI().getPath());
            // A length of -1 sends a response with no body for the 404 case.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
            if (f.isFile()) Files.copy(f.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        System.setProperty(Starter.SYSPROP_PROGRAM_SOURCE_LOCATION, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            start();
        } finally {
            server.stop(0);
        }

        // The unpacked module folder is expected under the temporary root with
        // UPGRADE_DIRECTORY_PREFIX, and the bundle is installed from that folder's URI.
        File unpacked = new File(tmp.getRoot(), Updater.UPGRADE_DIRECTORY_PREFIX + "/com.lanmedex.module_1.0.0");
        assertEquals(unpacked.toURI().toString(), bundle("com.lanmedex.module").getLocation());
        assertTrue(new File(unpacked, "META-INF/MANIFEST.MF").isFile());
        // No leftover .jar file is expected beside the unpacked folder.
        assertFalse(new File(unpacked.getPath() + ".jar").exists());
        assertTrue(bundle(APP).getLocation().startsWith("http://127.0.0.1:"));
        assertTrue(printed, applicationRan());
    }

    @Test
    public void unknownApplicationIdRunsNothing() throws Exception {
        // The bundles are still installed and started, but no application matches this id, so
        // nothing is run.
        System.setProperty(Starter.SYSPROP_APPLICATION_ID, "com.lanmedex.NoSuchApplication");
        start();
        assertEquals(Arrays.asList(APP + " 1.0.0 " + Bundle.ACTIVE), installed);
        assertFalse(printed, applicationRan());
    }

    @Test(timeout = 30000)
    public void updateUIShowsTasksUntilDone() {
        UpdateUI ui = new UpdateUI();
        // An array lets the worker thread's lambdas store results the test thread reads after
        // run() returns.
        String[] shown = new String[2];
        new Thread(() -> {
            ui.setTaskName("Installing");
            ui.setSubTaskName("bundle 1.0.0");
            // The labels are read through syncExec so their text is fetched on the display's own
            // thread.
            ui.display.syncExec(() -> {
                shown[0] = ui.taskName.getText();
                shown[1] = ui.subtaskName.getText();
            });
            // The updater works on after its last message: done() alone must end the dialog.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            ui.done();
        }).start();
        // Blocks the test thread in the dialog loop until done() ends it.
        ui.run();
        assertArrayEquals(new String[] { "Installing", "bundle 1.0.0" }, shown);
    }

    @Test
    public void updaterErrorPaths() throws Exception {
        // No bundles.info: the update fails, nothing is installed and the application doesn't run.
        System.setProperty(Starter.SYSPROP_PROGRAM_SOURCE_LOCATION, tmp.newFolder("empty").getPath());
        // The empty folder has no bundles.info, so the update step fails.
        start();
        assertEquals(new ArrayList<String>(), installed);
        assertFalse(printed, applicationRan());

        // A line without the five fields is skipped.
        File site = tmp.newFolder("site");
        // The "a" line has four fields and is dropped; "b" has five and is kept; the header sets
        // the update version to 2.0.0.
        write(new File(site, Updater.BUNDLES_FILENAME), "# version=2.0.0\na,1.0.0,a.jar,4\nb,1.0.0,b.jar,4,true\n");
        Updater updater = new Updater(site.getPath());
        List<Updater.Module> modules = updater.readBundlesInfo(site.getPath());
        assertEquals(1, modules.size());
        assertEquals("b", modules.get(0).name);
        assertEquals("2.0.0", updater.getUpdateVersion());

        // A zip entry that resolves outside the unpack folder is refused.
        File jar = new File(site, "evil.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // From site/unpacked, "../evil.txt" resolves to site/evil.txt, outside the destination
            // folder.
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
        }
        File dest = new File(site, "unpacked");
        dest.mkdirs();
        assertFalse(updater.unzipModuleJar(jar.getPath(), dest, updater.new Module()));
        assertFalse(new File(site, "evil.txt").exists());

        // A module archive that can't be unpacked fails the download.
        write(new File(site, "broken.jar"), "not a zip");
        Updater.Module broken = updater.new Module();
        broken.relativeLocation = "broken/";
        assertFalse(updater.downloadAndUnzipModule(site.toURI().toString(), broken));
    }
}
