/*
 * Snapshot of an out-of-memory event, kept as a Properties object: the time, the failing thread,
 * the error and its top stack frame, flags for project opening, discovery and model saving, and
 * the open project's name. Every value is stored as a string, so write and read can round-trip it
 * through a properties file.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.Project;
import com.fennerix.vfs.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public class OutOfMemoryStatus extends Properties 
{
    private static final long serialVersionUID = -956549007091429592L;

    /**
     * The flags start as "false" and openProject as empty, so those keys exist even when no setter
     * is called. errorSource is left out when the error has no stack frames.
     */
    public OutOfMemoryStatus(Thread thread, OutOfMemoryError oom) 
    {
        setProperty("time", new Date());
        
        setProperty("thread", thread.toString());
        setProperty("error", oom.toString());
        
        if (oom.getStackTrace() != null && oom.getStackTrace().length > 0) {
            setProperty("errorSource", oom.getStackTrace()[0].toString());
        }
        
        setProperty("openingProject", Boolean.FALSE.toString());
        setProperty("discoveryRunning", Boolean.FALSE.toString());
        setProperty("savingModel", Boolean.FALSE.toString());
        setProperty("openProject", "");
    }
    
    /**
     * Used only by read, which fills the empty object from the file.
     */
    private OutOfMemoryStatus()
    {        
    }
    
    public void setOpeningProject() 
    {
        setProperty("openingProject", Boolean.TRUE.toString());
    }

    public void setOpenProject(Project proj) 
    {
        setProperty("openProject", proj.toString());
    }

    public void setDiscoveryRunning()
    {
        setProperty("discoveryRunning", Boolean.TRUE.toString());
    }
    
    public boolean isDiscoveryRunning()
    {
        // A missing key parses as false.
        return Boolean.parseBoolean(getProperty("discoveryRunning"));
    }

    public void setSavingModel()
    {
        setProperty("savingModel", Boolean.TRUE.toString());
    }

    public void write(IFile statusFile) throws IOException
    {
        // The stream is closed in the finally block even if store throws.
        OutputStream outStr = statusFile.write();
        try {
            store(outStr, "Last OutOfMemory summary");
        }
        finally {
            outStr.close();
        }
    }
    
    public static OutOfMemoryStatus read(IFile statusFile) throws IOException
    {
        InputStream inStr = statusFile.read();
        OutOfMemoryStatus prop = new OutOfMemoryStatus();
        try {
            prop.load(inStr);
        }
        finally {
            inStr.close();
        }
        return prop;
    }
    
    /**
     * Turns any value into text before storing it; for example, the Date from the constructor
     * becomes its toString form, and null becomes "null".
     */
    private Object setProperty(String key, Object value) 
    {
        String valStr = (value instanceof String ? value.toString() : value+"");
        return super.setProperty(key, valStr);
    }
    
    
}
