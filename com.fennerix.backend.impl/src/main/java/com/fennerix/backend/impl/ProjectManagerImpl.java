/*
 * Keeps at most one project open at a time. It resolves project folders through the VFS, wraps the
 * chosen folder in a ProjectImpl, and publishes it as OSGi Project and Location services.
 * Configuration preferences store the projects directory and the URI of the open project, so
 * activate can reopen the last project, or else open or create a "default" project under the
 * projects directory. Opening and closing both go through registerOpenProject, which keeps the
 * openProject field, both service registrations and the stored URI in step. In SERVER or PROXY
 * mode, bind must run before activate whenever a default projects path has to be computed.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.DbEngineSetting;
import com.fennerix.backend.LocalProjectManager;
import com.fennerix.backend.Project;
import com.fennerix.backend.ProjectException;
import com.fennerix.backend.ProjectManagerStatus;
import com.fennerix.backend.ReOpenProject;
import com.fennerix.backend.ReOpenProjectException;
import com.fennerix.customer.StateInfo;
import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventModule;
import com.fennerix.location.Area;
import com.fennerix.location.Location;
import com.fennerix.location.Locations;
import com.fennerix.location.VfsLocation;
import com.fennerix.model.ModelUtil;
import com.fennerix.setting.BackendMode;
import com.fennerix.vfs.IBase;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.IProjectFolder;
import com.fennerix.vfs.ProjectRef;
import com.fennerix.vfs.VfsResolver;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ProjectManagerImpl implements LocalProjectManager, StateInfo {

	private final Logger log = Logger.getLogger(this.getClass());

	private static final String PROJECTS_FOLDER_NAME = "projects";

	private static final String PREF_PROJECTS_PATH = "projectsPath";
	private static final String PREF_OPEN_PROJECT = "openProject";
	
	private static final String DEFAULT_PROJECT_NAME = "default";
	
	private BundleContext context;
	private Location persistentArea;
	/**
	 * One configuration node holds both the "projectsPath" and "openProject" keys; it is fetched
	 * when the instance is constructed.
	 */
	private Preferences prefs = Locations.getConfigPreferences("com.fennerix.backend.projectmanager");
	
	/**
	 * Stays STARTING until activate finishes its restore attempt; each path out of
	 * openLastOpenProject, an exception included, sets it to IDLE, which also covers failures
	 * that happen before openProject runs.
	 */
	private ProjectManagerStatus status = ProjectManagerStatus.STARTING;
	
	/**
	 * Kept in step with projectsFolder, the VFS view of the same directory; activate and
	 * setProjectsPath always assign both.
	 */
	private File projectsPath;
	/**
	 * Null means no project is open; only registerOpenProject assigns it, and openProject and
	 * createProject use it as the one-project guard.
	 */
	private ProjectImpl openProject = null;
	/**
	 * Both registrations stay null while there is no bundle context, and after a close.
	 */
	private ServiceRegistration<Project> openProjectReg = null;
	private ServiceRegistration<Location> openProjectLocationReg = null;

	private IFolder projectsFolder = null;
	/**
	 * Set only by createProject when the parent folder is not writable, never cleared here, and
	 * reported through getProperties.
	 */
	private String projectError = null;

	public ProjectManagerStatus getStatus() {
		return status;
	}

	@Override
	public IFolder getProjectsFolder() throws IOException {
		// Null until activate or setProjectsPath has run.
		return projectsFolder;
	}

	@Override
	public ProjectRef validate(URI uri) {
		// Returns null both when the URI resolves to something other than a project folder and
		// when resolution throws; the IOException is only logged.
		try {
			IBase base = VfsResolver.resolve(uri);
			if (base instanceof IProjectFolder)
				return ((IProjectFolder) base).getRef();
		} catch (IOException e) {
			log.warn("Failed to resolve "+ uri, e);
		}
		return null;
	}
	
	@Override
	public Project getOpenProject() {
		return openProject;
	}

	@Override
	public void openProject(ProjectRef ref) throws ProjectException {
		if (openProject!=null)
			throw new ProjectException(openProject.getRef(), "A project is already open");
		
		try {
			// validateRef reports resolution failures as ProjectException; only the IOException
			// from the private openProject is wrapped here.
			openProject(validateRef(ref));
		} catch (IOException e) {
			throw new ProjectException(ref, "Failed to open project", e);
		}
	}

	@Override
	public void reOpenProject(ReOpenProject reOpenProject)
			throws ReOpenProjectException {
		if (openProject==null)
			throw new ReOpenProjectException("No project open");
		
		// Check newDbEngineId
		if (reOpenProject!=null && reOpenProject.getNewDbEngineId()!=null) {
			String newDbEngineId = reOpenProject.getNewDbEngineId();
			// The check ignores case, so "KEVAS3" passes, but the id is stored exactly as given. A
			// rejected id throws before closing(), so the project stays open and no callback runs.
			if (!newDbEngineId.toLowerCase().equals("kevas2") && !newDbEngineId.toLowerCase().equals("kevas3"))
				throw new ReOpenProjectException("Only kevas2 and kevas3 are supported as dbEngineId ("+ newDbEngineId +")");
		}
		
		// Call closing on ReOpenProject
		if (reOpenProject!=null)
			reOpenProject.closing();
		
		// Backup some values before closing
		ProjectRef ref = openProject.getRef();
		// Captured before the close, because closeProject sets the openProject field to null.
		String oldDbEngineId = openProject.getSetting(Project.DB_ENGINE);
		
		// Set new dbEngine
		if (reOpenProject!=null && reOpenProject.getNewDbEngineId()!=null) {
			openProject.setSetting(Project.DB_ENGINE, reOpenProject.getNewDbEngineId());
		}
		// Read back from the project, so without a new id this equals oldDbEngineId.
		String newDbEngineId = openProject.getSetting(Project.DB_ENGINE);
		
		// Close project
		closeProject(openProject);
		
		if (reOpenProject!=null)
			reOpenProject.closed(oldDbEngineId, newDbEngineId);
		
		// Open project
		try {
			// Goes through the public openProject, which resolves the ref again; if that fails the
			// project stays closed and opened() is not called.
			openProject(ref);
		} catch (ProjectException e) {
			throw new ReOpenProjectException("Failed to open project", e);
		}
		
		if (reOpenProject!=null)
			reOpenProject.opened(newDbEngineId);
	}

	@Override
	public void createProject(IFolder toFolder, String name) throws ProjectException, IOException {
		if (openProject!=null)
			throw new ProjectException(openProject.getRef(), "A project is already open");
		
		if (!toFolder.isWritable()) {
			projectError = "Failed creating project '"+ name +"' due to parent folder not being writeable: "+ toFolder;
			throw new IOException("Parent folder is not writeable: "+ toFolder);
		}
		
		String defaultDbEngineId = DbEngineSetting.getDefaultDbEngine();
		IFolder projectContentRoot = toFolder.newFolder(name);
		
		// A null result is turned into an IOException below.
		IProjectFolder projectFolder = ProjectImpl.initProjectFolder(toFolder, projectContentRoot, name, defaultDbEngineId);
		if (projectFolder==null)
			throw new IOException("Failed to initialize project folder: "+ projectContentRoot);
		
		// Calls the private overload directly, because the folder is already resolved and
		// validateRef is not needed.
		openProject(projectFolder);
	}
	
	@Override
	public void closeProject() {
		if (openProject==null) {
			log.warn("Got closeProject call when no project is open");
		} else {
			closeProject(openProject);
		}
	}

	@Override
	public File getProjectsPath() {
		return projectsPath;
	}

	@Override
	public void setProjectsPath(File path) {
		if (path==null)
			throw new IllegalArgumentException("Path can not be null");
		if (!path.isDirectory())
			throw new IllegalArgumentException("Path must be a existing directory: "+ path);
		// Null and non-directory paths are rejected before any state changes; setting the current
		// path again writes no preference.
		if (ModelUtil.safeEquals(path, projectsPath))
			return;
		
		this.projectsPath = path;
		this.projectsFolder = LocalResolver.resolveFolder(path);
		// Saved so the next activate starts from this path instead of the computed default.
		setPref(PREF_PROJECTS_PATH, this.projectsPath.toString());
	
		log.debug("New projectsPath: "+ this.projectsPath);
	}

	@Override
	public String getSourceName() {
		return "projectManager";
	}

	@Override
	public Map<String, Object> getProperties() {
		// HashMap accepts null values, so projectsPath may be null and projectName is put as an
		// explicit null when nothing is open.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("projectsPath", this.projectsPath);
		if (projectsPath!=null) {
			// Both figures are in bytes, as File reports them.
			properties.put("projectsPathTotalSpace", this.projectsPath.getTotalSpace());
			properties.put("projectsPathUsableSpace", this.projectsPath.getUsableSpace());
		}
		if (openProject!=null) {
			properties.put("projectName", this.openProject.getRef().getName());
			properties.put("projectFolder", this.openProject.getFolder());
		} else {
			properties.put("projectName", null);
		}
		if (projectError!=null)
			properties.put("projectError", this.projectError);
		if (status!=null)
			properties.put("projectManagerStatus", status.toString());
		return properties;
	}

	// OSGi methods --- START
	protected void activate(BundleContext context) {
		this.context = context;

		// Get path from preferences
		String projectsPathStr = prefs.get(PREF_PROJECTS_PATH, null);
		if (projectsPathStr!=null) {
			projectsPath = new File(projectsPathStr);
		}
		
		// Validate
		if (projectsPath==null || !projectsPath.isDirectory()) {
			// The computed default is not saved as a preference, so it is worked out again on each
			// activation until setProjectsPath stores a path.
			projectsPath = initDefaultProjectsPath();
		}
		
		log.debug("Started. projectsPath: "+ projectsPath);
		projectsFolder = LocalResolver.resolveFolder(projectsPath);
		
		// Open last project
		boolean isLastOpenProjectOpened = false;
		try {
			// Returns true whenever the stored URI still resolves to a project, even if opening it
			// then failed, so the default fallback below is skipped in that case.
			isLastOpenProjectOpened = openLastOpenProject();
		} catch (Exception e) {
			status = ProjectManagerStatus.IDLE;
			log.warn("Failed to open last open project", e);
		}

		// Open or create default project
		if (!isLastOpenProjectOpened) {
			try {
				// Errors are only logged, so activation always completes.
				openOrCreateDefaultProject();
			} catch (Exception e) {
				log.error("Failed to open/create default project", e);
			}
		}
		
	}

	protected void deactivate(BundleContext context) {
		// With no context, later opens and closes only set the field; no services are registered
		// and no preference is written.
		this.context = null;
	}
	
	protected void bind(Location location) {
		persistentArea = location;
	}

	protected void unbind(Location location) {
		persistentArea = null;
	}
	
	// OSGi methods --- END
	

	private void openProject(IProjectFolder projectFolder) throws IOException {
		if (projectFolder==null)
			throw new IllegalArgumentException("Project folder can not be null");
		
		// The finally block returns status to IDLE even when creating or registering the project
		// throws.
		status = ProjectManagerStatus.LOADING_PROJECT;
		try {
			registerOpenProject(new ProjectImpl(projectFolder.getRef(), projectFolder));
			// The event is sent only after registration has succeeded.
			BackendEvent.info(BackendEventModule.project, "openProject",
					"projectName", projectFolder.getName(),
					"projectUri", projectFolder.getRef().getUri().toString()
					);
		} finally {
			status = ProjectManagerStatus.IDLE;
		}
	}

	/**
	 * The parameter hides the field and supplies the event data after registerOpenProject(null)
	 * has cleared the field.
	 */
	private void closeProject(ProjectImpl openProject) {
		status = ProjectManagerStatus.CLOSING_PROJECT;
		try {
			registerOpenProject(null);
			BackendEvent.info(BackendEventModule.project, "closeProject",
					"projectName", openProject.getRef().getName(),
					"projectUri", openProject.getRef().getUri().toString()
					);
		} finally {
			status = ProjectManagerStatus.IDLE;
		}
	}

	/**
	 * Unlike validate, every failure becomes a ProjectException that carries the ref.
	 */
	private IProjectFolder validateRef(ProjectRef ref) throws ProjectException {
		URI uri = ref.getUri();
		IBase base;
		try {
			base = VfsResolver.resolve(uri);
		} catch (IOException e) {
			throw new ProjectException(ref, "Failed to resolve project URI: "+ uri, e);
		}
		
		if (base instanceof IProjectFolder) 
			return (IProjectFolder) base;
		
		throw new ProjectException(ref, "No project found at "+ uri);
	}
	
	/**
	 * Returns dir when it already exists or was created, and null otherwise; mkdir creates only
	 * the last path element, so a missing parent gives null.
	 */
	private File createMissingDir(File dir) {
		if (!dir.isDirectory()) {
			if (dir.mkdir()) {
				log.debug("Created default projects directory: "+ dir);
			} else {
				log.error("Failed to create projects directory: "+ dir);
				return null;
			}
		} 
		return dir;
	}
	
	private File initDefaultProjectsPath() {
		// check for an override path in the framework properties
		String override = context.getProperty("isl.projects.path.default");
		// The framework property takes priority; if its directory cannot be created, the
		// mode-based default is used instead.
		if (override!=null) {
			File dir = createMissingDir(new File(override));
			if (dir!=null)
				return dir;
		}
		// Default location depends on backend mode
		BackendMode mode = BackendMode.getCurrent();
		if (mode==BackendMode.SERVER || mode==BackendMode.PROXY) {
			// Relies on persistentArea having been set by bind.
			File file = LocalResolver.reverseResolve(persistentArea.getFolder());
			if (file==null)
				throw new RuntimeException("Persistent area is not in local filesystem");
			
			return createMissingDir(new File(file, PROJECTS_FOLDER_NAME));
		} else {
			String userHome = System.getProperty("user.home");
			if (userHome==null) {
				log.error("Could not find name of current user");
				return null;
			}
			return createMissingDir(new File(userHome, "vScope Projects"));
		}
	}
	
	private void openOrCreateDefaultProject() throws ProjectException, IOException {
		// Probe for a folder with same name as DEFAULT_PROJECT_NAME
		IFolder projectsFolder = getProjectsFolder();
		// A null result is taken to mean that no default project folder exists.
		IBase projectBase = projectsFolder.getFolder(DEFAULT_PROJECT_NAME);
		
		if (projectBase==null) {
			log.debug("Creating default project since none seems to exist");
			// createProject also opens the new project.
			createProject(getProjectsFolder(), DEFAULT_PROJECT_NAME);
		} else {
			// only autoopen default in server/proxy mode
			if (BackendMode.getCurrent()==BackendMode.SERVER || BackendMode.getCurrent()==BackendMode.PROXY) {
				if (projectBase instanceof IProjectFolder) {
					openProject((IProjectFolder)projectBase);
				} else {
					log.warn("Existing default project folder seems to not contain any project: "+ projectBase);
				}
			}

		}
	}

	private boolean openLastOpenProject() {
		String lastProjectUriStr = prefs.get(PREF_OPEN_PROJECT, null);
		if (lastProjectUriStr!=null) {
			// A malformed stored string makes URI.create throw; activate catches that and sets
			// IDLE, and the preference is kept.
			URI lastProjectUri = URI.create(lastProjectUriStr);
			ProjectRef ref = validate(lastProjectUri);
			if (ref!=null) {
				try {
					openProject(validateRef(ref));
				} catch (Exception e) {
					status = ProjectManagerStatus.IDLE;
					log.warn("Failed to open project: "+ lastProjectUri, e);
				}
				return true;
			} else {
				status = ProjectManagerStatus.IDLE;
				log.info("Last open project no longer available: "+ lastProjectUri);
				// Removing the stale URI stops the next start from trying it again.
				remPref(PREF_OPEN_PROJECT);
				return false;
			}
		} else {
			status = ProjectManagerStatus.IDLE;
			return false;
		}
	}
	
	/**
	 * With a project, this registers both services and stores its URI; with null, it unregisters
	 * whatever is registered and removes the stored URI.
	 */
	private void registerOpenProject(ProjectImpl newOpenProject) {
		if (context==null) {
			// Set without registering when there is no bundle context
			this.openProject = newOpenProject;
			return;
		}
		
		if (newOpenProject!=null) {
			openProjectReg = context.registerService(Project.class, newOpenProject, new Hashtable<String, String>());
			Location l = new VfsLocation(Area.PROJECT, newOpenProject.getFolder());
			// The Location is published with the service properties of the PROJECT area.
			openProjectLocationReg = context.registerService(Location.class, l, l.getArea().serviceProps());
			this.openProject = newOpenProject;
			setPref(PREF_OPEN_PROJECT, newOpenProject.getRef().getUri().toString());
		} else {
			if (openProjectReg!=null) {
				openProjectReg.unregister();
				openProjectReg = null;
			}
			if (openProjectLocationReg!=null) {
				openProjectLocationReg.unregister();
				openProjectLocationReg = null;
			}
			openProject = null;
			remPref(PREF_OPEN_PROJECT);
		}
	}
	
	/**
	 * Flushed at once; a flush failure is only logged, and the in-memory value stays set.
	 */
	private void setPref(String key, String value) {
		prefs.put(key, value);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			log.error("Failed to save preferences after changing: "+ key +"="+ value, e);
		}
	}

	protected void remPref(String key) {
		prefs.remove(key);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			log.error("Failed to save preferences after removing: "+ key, e);
		}
	}

	/**
	 * A backing-store failure also gives false, the same as a missing key.
	 */
	protected boolean hasPref(String key) {
		try {
			return Arrays.asList(prefs.keys()).contains(key);
		} catch (BackingStoreException e) {
			log.error("Failed listing preference keys when looking for: "+ key, e);
			return false;
		}
	}

}
