// Stand-in for the application's bundle activator: registers the application service that the launcher runs.
package com.lanmedex.dataWorkbench.swt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService(Application.class.getName(), new Application(), null);
    }

    public void stop(BundleContext context) {
    }
}
