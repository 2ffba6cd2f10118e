package com.lanmedex;

public interface ISimpleLogger {
    
    /**
     Log a top level context.
     @param name The high-level context.
     */
    public void setTaskName(String name);
    
    /**
     Log a specific task's context.
     @param name The task context.
     */
    public void setSubTaskName(String name);
    
    /**
     Signals completion.
     */
    public void done();
}
