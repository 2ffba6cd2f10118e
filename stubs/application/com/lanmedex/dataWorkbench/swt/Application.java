// Stand-in for the application that the launcher installs and runs; the real one is not part of this code.
package com.lanmedex.dataWorkbench.swt;

public class Application implements Runnable {

    public void run() {
        System.out.println("Application stand-in " + Application.class.getName() + " running version " + System.getProperty("currentVersion"));
    }
}
