/*
 * Wraps a project reference and its folder, caching the folder's project.prefs file as Properties
 * that typed Setting objects read and write. Changes go back to the file only when a setting
 * reports one, under a lock on the properties object. Static helpers create a new project's prefs
 * file and fetch the folder again as an IProjectFolder. The project's name and URI are exposed as
 * state info under the "project" source.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.Project;
import com.fennerix.customer.StateInfo;
import com.fennerix.setting.Setting;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.IProjectFolder;
import com.fennerix.vfs.ProjectRef;
import com.fennerix.vfs.VfsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ProjectImpl implements Project, StateInfo
{
    private static final Logger log = Logger.getLogger(ProjectImpl.class);
    
    private final ProjectRef ref;
    private final IProjectFolder projFolder;
    private final Properties projProps;

    /**
     * Throws IOException if project.prefs cannot be read, so no instance exists without its
     * settings loaded.
     */
    public ProjectImpl(ProjectRef ref, IProjectFolder folder) throws IOException
    {
        this.ref = ref;
        this.projFolder = folder;

        // Load settings
        projProps = VfsUtil.readProperties(folder, "project.prefs");
    }
    
    public ProjectRef getRef()
    {
        return ref;
    }
    
    @Override
    public IProjectFolder getFolder()
    {
        return projFolder;
    }

    public <T> T getSetting(Setting<T> setting)
    {
        synchronized (projProps) {
            return setting.get(projProps);
        }
    }

    public <T> void setSetting(Setting<T> setting, T value)
    {
        synchronized (projProps) {
            // The file is rewritten only when set returns true. A write failure is logged, and the
            // in-memory value is kept.
            if (setting.set(projProps, value)) {
                try {
                    VfsUtil.writeProperties(projProps, this.projFolder, "project.prefs", true);
                }
                catch (IOException exp) {
                    log.error("Failed to save project properties in: "+this.projFolder, exp);
                }
            }
        }
    }
    
    @Override
    public String getSourceName()
    {
        return "project";
    }
    
    @Override
    public Map<String, Object> getProperties()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("projectName", this.getRef().getName());
        map.put("projectUri", this.getRef().getUri());
        return map;
    }
    
    @Override
    public String toString()
    {
        // The name returned here is what OutOfMemoryStatus records as the open project.
        return getRef().getName();
    }
    
    protected static IProjectFolder initProjectFolder(IFolder parentFolder, IFolder projFolder, 
            String projName, String dbEngine) throws IOException
    {
        writeProjectProps(projFolder, dbEngine, "RECORD");
        // The folder is fetched again by name from the parent. It must come back as an
        // IProjectFolder, or an IOException is thrown.
        IFolder projImplFolder = parentFolder.getFolder(projFolder.getName());
        if (projImplFolder instanceof IProjectFolder) {
            return (IProjectFolder)projImplFolder;
        }
        throw new IOException("Failed to read new project folder: "+projImplFolder);
    }

    public static void writeProjectProps(IFolder projFolder, String dbEngine, String cachingMode) throws IOException
    {
        Properties projProps = new Properties();
        // A null argument leaves that key unset in the written file.
        if (dbEngine != null) {
            Project.DB_ENGINE.set(projProps, dbEngine);
        }
        if (cachingMode != null) {
            Project.CACHING_MODE.set(projProps, cachingMode);
        }
        VfsUtil.writeProperties(projProps, projFolder, "project.prefs", false);
    }

}
