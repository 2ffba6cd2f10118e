/*
 * Shows a small SWT progress window with a task label, a subtask label and a Cancel button, and
 * serves as the ISimpleLogger that receives progress from another thread. The constructor creates
 * the Display on the calling thread, so run must be called on that same thread. Callers on other
 * threads store text in fields and then use syncExec to have the UI thread copy it to the labels;
 * they wait until this is done. The volatile done flag, set by Cancel or by done(), ends the event
 * loop.
 */
package com.lanmedex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class UpdateUI implements ISimpleLogger {
    
    private static final long serialVersionUID = 1L;
    public Label taskName;
    public Label subtaskName;
    Button cancel;
    Display display;
    Shell shell;
    
    Runnable updateMsgs;
    String taskText, subTaskText;
    
    volatile boolean done = false;
    
    public UpdateUI() {
        // Setup the shell
        display = new Display();        
        shell = new Shell(display);
        shell.setText("Software Install/Update");
        
        // Setup the main layout.
        GridLayout gl = new GridLayout();
        gl.marginLeft = 10;
        gl.marginTop = 10;
        gl.marginBottom = 10;
        shell.setLayout(gl);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 480;
        gd.heightHint = 150;
        shell.setLayoutData(gd);  
        
        // Task and sub task label
        taskName = new Label(shell, SWT.BEGINNING);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 420;
        gd.grabExcessHorizontalSpace = true;
        taskName.setLayoutData(gd);
        subtaskName = new Label(shell, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 420;
        gd.grabExcessHorizontalSpace = true;
        subtaskName.setLayoutData(gd);
        
        // Cancel button.
        Button cancelBtn = new Button(shell, SWT.PUSH);
        cancelBtn.setText("Cancel");
        gd = new GridData();
        gd.horizontalAlignment = SWT.END;
        gd.horizontalIndent = 5;
        cancelBtn.setLayoutData(gd);
        cancelBtn.addListener(SWT.Selection, 
                  new Listener() {
                      public void handleEvent(Event event) {
                          // Cancel only sets the flag that ends the event loop; the thread doing
                          // the work gets no signal from here.
                          done = true;
                      }
                  }
              );
        
        // Runs on the UI thread through syncExec; null text is shown as an empty label.
        this.updateMsgs = new Runnable() {
          public void run() {
              if (taskText != null) {
                  taskName.setText(taskText);
              }
              else {
                  taskName.setText("");
              }
              if (subTaskText != null) {
                  subtaskName.setText(subTaskText);
              }
              else {
                  subtaskName.setText("");
              }
          }  
        };
    }

    @Override
    public void setTaskName(String name) {
        taskText = name;
        // Starting a new task clears the subtask line.
        subTaskText = "";
        // Blocks the calling thread until the UI thread has updated the labels.
        display.syncExec(updateMsgs);
    }

    @Override
    public void setSubTaskName(String name) {
        subTaskText = name;
        display.syncExec(updateMsgs);
    }

    @Override
    public void done() {
        done = true;        
        // wake lets a sleeping event loop re-check done without waiting for the next OS event; it
        // is skipped once the display has been disposed.
        if (!display.isDisposed()) display.wake();
    }
    
    public void run() {
        // Display the shell
        shell.pack();
        shell.open();
        
        // Event loop
        while (!shell.isDisposed() && !done) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
    
    /**
     * Demo that changes the labels from a background thread every few seconds. Its loop ignores
     * done and stops only when the window is closed, and it always returns false.
     */
    public boolean test() {
        //Runnable to run a task locally.
        Runnable r = new Runnable() {            
            public void run() {
                try {
                System.out.println("Running thread test with UI");
                Thread.sleep(500);
                setTaskName("Level 1 update");
                Thread.sleep(2000);
                setSubTaskName("Level 2 update");
                Thread.sleep(2000);
                setTaskName("Level 1 update 2");
                Thread.sleep(2000);
                
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
        
        System.out.println("Starting shell");
        // Display the shell
        shell.pack();
        shell.open();
        
        // Event loop
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        
        return false;
    }
}
