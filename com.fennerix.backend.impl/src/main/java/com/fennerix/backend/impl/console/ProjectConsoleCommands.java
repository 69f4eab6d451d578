/*
 * Console commands to show, create, open and close projects under the project manager's projects
 * folder, and to read or change that folder's path. bind() casts the manager to
 * ProjectManagerImpl, and every command goes through that field. openProject resolves its argument
 * through findProjectFolder(), which accepts either a VFS URI or a slash-separated path relative
 * to the projects folder, and requires the target to be an IProjectFolder.
 */
package com.fennerix.backend.impl.console;

import com.fennerix.backend.Project;
import com.fennerix.backend.ProjectException;
import com.fennerix.backend.ProjectManager;
import com.fennerix.backend.impl.ProjectManagerImpl;
import com.fennerix.vfs.IBase;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.IProjectFolder;
import com.fennerix.vfs.ProjectRef;
import com.fennerix.vfs.VfsResolver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

import org.apache.felix.service.command.Descriptor;

public class ProjectConsoleCommands {

  private ProjectManagerImpl projectManager;

  @Descriptor("Print info about open project")
  public void project() {
    Project openProject = projectManager.getOpenProject();
    if (openProject != null) {
      System.out.println("Open project: " + openProject);
      System.out.println("Location: " + openProject.getFolder());
    } else {
      System.out.println("Open project: None");
    }
  }

  @Descriptor("Read the base path for where server reads and stores projects")
  public String getProjectsPath() {
    return projectManager.getProjectsPath().toString();
  }

  @Descriptor("Set the base path for where server reads and stores projects")
  public String projectsPath(String path) throws IOException {
    File dir = new File(path);
    // A missing directory is created with all its parents; if the path names an existing regular
    // file, Files.createDirectories throws FileAlreadyExistsException.
    if (!dir.isDirectory()) {
      Files.createDirectories(dir.toPath());
    }
    projectManager.setProjectsPath(dir);
    // Returns the path as the manager now reports it, not the string that was passed in.
    return getProjectsPath();
  }

  @Descriptor("List known projects")
  public void projects() throws IOException {
    IFolder folder = projectManager.getProjectsFolder();
    System.out.println("Projects location: " + folder);

    // Only entries that are IProjectFolder are printed, plain folders are skipped.
    for (IFolder subFolder : folder.listFolders()) {
      if (subFolder instanceof IProjectFolder) {
        System.out.println(" " + ((IProjectFolder)subFolder).getRef());
      }
    }
  }

  @Descriptor("Create a new project")
  public void createProject(@Descriptor("Name of new project") String name) throws ProjectException, IOException {
    // Only one leading separator is removed, so "/demo" becomes "demo", while "//demo" becomes
    // "/demo" and is then rejected below.
    if (name.startsWith("/") || name.startsWith("\\")) {
      name = name.substring(1);
    }
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >=0 ) {
      throw new IllegalArgumentException("Do not support sub-folder for new projects.");
    }
    // New projects are always created directly inside the projects folder.
    projectManager.createProject(projectManager.getProjectsFolder(), name);
    System.out.println("New project: " + name);
  }

  @Descriptor("Open the specified project (if name only then looking up in known projects list)")
  public void openProject(@Descriptor("URI or name of project") String nameOrUri) throws URISyntaxException, IOException, ProjectException {
    IProjectFolder folder = findProjectFolder(nameOrUri);
    ProjectRef projectRef = folder.getRef();
    projectManager.openProject(projectRef);
    System.out.println("Opening project: " + projectRef);
  }

  @Descriptor("Close the currently open project")
  public void closeProject() {
    Project openProject = projectManager.getOpenProject();
    if (openProject == null) {
      System.out.println("No project open");
      return;
    }

    // The description is taken before closing so the message can still name the project
    // afterwards.
    String projectString = openProject.toString();
    projectManager.closeProject();
    System.out.println("Closed project: " + projectString);
  }

  protected void bind(ProjectManager instance) {
    // Throws ClassCastException if the bound ProjectManager is not a ProjectManagerImpl.
    this.projectManager = (ProjectManagerImpl)instance;
  }

  private IProjectFolder findProjectFolder(String nameOrUri) throws URISyntaxException, IOException {
    // URI?
    if (nameOrUri.contains(":/")) {
      IBase base = VfsResolver.resolve(new URI(nameOrUri));
      if (base instanceof IProjectFolder) {
        return ((IProjectFolder)base);
      }

      throw new IOException("URI is not pointing to a project: " + nameOrUri);
    }

    IFolder folder = projectManager.getProjectsFolder();
    if (nameOrUri.contains("/")) {
      int pos;
      // Walks one folder per segment before the last slash: "a/b/proj" descends into "a", then
      // "b", leaving "proj". A leading slash gives position 0 and stops the loop, so "/proj" is
      // looked up as the whole name.
      while ((pos = nameOrUri.indexOf('/')) > 0) {
        folder = folder.getFolder(nameOrUri.substring(0, pos));
        if (folder == null) {
          throw new IOException("Project folder not found");
        }
        nameOrUri = nameOrUri.substring(pos+1);
      }
    }

    folder = folder.getFolder(nameOrUri);
    if (folder == null) {
      throw new IOException("Project folder not found: " + nameOrUri);
    }

    // Only the final segment must be a project; intermediate folders can be plain folders.
    if (folder instanceof IProjectFolder) {
      return (IProjectFolder)folder;
    }

    throw new IOException("Folder does not contain a project: " + nameOrUri);
  }

}
