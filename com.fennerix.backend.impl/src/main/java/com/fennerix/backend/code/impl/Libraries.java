/*
 * Loads descriptions of third-party jar libraries from a bundled "libraries" folder and, under a
 * developer license, checks running bundles for jars that have no such description. init resolves
 * the folders and builds an instance. The constructor first calls load, which walks one subfolder
 * per CodeLicenseType and then each "*.jar" subfolder inside it, building a CodeLibrary from the
 * folder name, the license type, its .txt info files and an optional source URL. The check then
 * runs on a background thread that compares the jars named in the Bundle-ClassPath headers of
 * matching bundles with the loaded list and only logs the differences. Info files are read only
 * when a supplier's get is first called, except sources.txt, which load reads at once.
 */
package com.fennerix.backend.code.impl;

import com.fennerix.backend.code.CodeLibrary;
import com.fennerix.backend.code.CodeLicenseType;
import com.fennerix.customer.CustomerUtil;
import com.fennerix.location.Area;
import com.fennerix.location.Locations;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.impl.local.LocalFolder;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Reads information about third party code libraries for information to display
 * to user.
 */
public class Libraries
{
    private static Logger log = Logger.getLogger(Libraries.class);

    /**
     * Both names are matched case-insensitively: getFile uses equalsIgnoreCase for sources.txt,
     * and the info-file comparator treats any casing of license.txt as this key.
     */
    private static final String SOURCES_TXT = "sources.txt";
    private static final String LICENSE_TXT = "license.txt";

    /**
     * Name of the folder looked up both in the bundle area and in the project directory of the
     * bundle.
     */
    private static final String LIBRARIES_FOLDER = "libraries";

    /**
     * Jar-name patterns left out of the unmatched-jar report in doScan; matching uses matches(),
     * so each pattern must cover the whole file name, e.g. "binlog-2.0.jar" matches binlog.*.
     */
    private static final Set<Pattern> islLibraries;
    static
    {
        // All jar files with names matching the following will be excluded from the code library check as they are
        // in-house libraries. It's OK to add new entries here.
        islLibraries = new HashSet<>();
        islLibraries.add(Pattern.compile("kevas.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("numpack.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("vsync.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("tightser.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("graphlogstore-client.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("license-core.*", Pattern.CASE_INSENSITIVE));
        islLibraries.add(Pattern.compile("binlog.*", Pattern.CASE_INSENSITIVE));
    }

    /**
     * Symbolic-name patterns selecting which bundles doScan inspects; only jars embedded in these
     * bundles are checked, and a pattern must match the whole name, ignoring case.
     */
    private static final Set<Pattern> islBundles;
    static
    {
        islBundles = new HashSet<>();
        islBundles.add(Pattern.compile("com.fennerix.*", Pattern.CASE_INSENSITIVE));
        islBundles.add(Pattern.compile("com.esotericsoftware.kryo", Pattern.CASE_INSENSITIVE));
        islBundles.add(Pattern.compile("org.apache.log4j", Pattern.CASE_INSENSITIVE));
        islBundles.add(Pattern.compile("javax.wbem.cim", Pattern.CASE_INSENSITIVE));
    }

    /**
     * Assigned once in the constructor; getCodeLibraries exposes it only as a read-only view.
     */
    private List<CodeLibrary> libraries;

    /**
     * Finds the directory a bundle was loaded from by reference. It takes the last path element of
     * the bundle's reference:file: location and returns the first osgi.bundles entry whose path
     * ends with it. Returns null when the location has no reference:file: prefix or no entry
     * matches.
     */
    private static File getProjectDir(Bundle bundle)
    {
        String location = bundle.getLocation();
        int start = location.indexOf("reference:file:");
        if (start < 0)
            return null;

        // E.g. the location "reference:file:plugins/com.fennerix.backend.impl" gives the name
        // "com.fennerix.backend.impl"; indexOf finds the prefix anywhere, so any text before it is
        // skipped.
        String name = Paths.get(location.substring(start + "reference:file:".length())).getFileName().toString();

        // Each entry of the comma-separated osgi.bundles property is tried in order, and the first
        // match wins.
        for (String loc : System.getProperty("osgi.bundles").split(","))
        {
            if (!loc.startsWith("reference:file:"))
                continue;

            loc = loc.substring("reference:file:".length());

            // Strips a trailing "@..." suffix such as a start level, e.g.
            // "/ws/com.fennerix.backend.impl@4:start" becomes "/ws/com.fennerix.backend.impl",
            // which then ends with the name; a '@' at index 0 is left in place.
            int atIndex = loc.lastIndexOf('@');
            if (atIndex > 0)
                loc = loc.substring(0, atIndex);

            if (loc.endsWith(name))
                return new File(loc);
        }

        return null;
    }

    /**
     * Returns the libraries folder inside the calling bundle's project directory. It returns null
     * when there is no context, when the bundle was not loaded by reference, or when resolving
     * fails; each exception is logged and turned into null.
     */
    private static LocalFolder getWritableBundledEclipseFolder(BundleContext context)
    {
        try
        {
            if (context == null)
                return null;

            Bundle bundle = context.getBundle();
            File bundleProject = getProjectDir(bundle);
            if (bundleProject == null)
                return null;

            File librariesFolder = new File(bundleProject, LIBRARIES_FOLDER);
            LocalFolder folder = LocalResolver.resolveFolder(librariesFolder);

            if (folder != null)
                log.debug("Running in Eclipse. Using " + folder);

            return folder;
        }
        catch (Exception e)
        {
            log.error("Failed to resolve writable eclipse folder", e);
        }

        return null;
    }

    /**
     * Builds the instance used by the backend and returns an instance even on failure: any
     * exception while resolving the bundled folder yields an instance with an empty library list
     * and no scan.
     */
    public static Libraries init(BundleContext context)
    {
        try
        {
            // Stays null outside developer licenses or when the project folder cannot be found,
            // which keeps the constructor from starting the scan.
            LocalFolder eclipseLibrariesFolder = null;
            /**
             * If using developer license, try to resolve the libraries folder of the Eclipse project.
             * When it is found, the bundles are scanned for jar files without registered library information.
             */
            if (CustomerUtil.isDevLicense)
                eclipseLibrariesFolder = getWritableBundledEclipseFolder(context);

            /**
             * Get location for bundled librariesFolder. This is the source of the library information.
             */
            IFolder librariesFolder = Locations.getLocation(context, Area.BUNDLE).getFolder().getFolder(LIBRARIES_FOLDER);

            return new Libraries(context, librariesFolder, eclipseLibrariesFolder);
        }
        catch (Exception e)
        {
            log.error("Failed to load code libraries information", e);
        }

        // Fallback after an exception: load returns an empty list for a null folder, and a null
        // eclipse folder means no scan starts.
        return new Libraries(context, null, null);
    }

    /**
     * Initiate and load info about registered code libraries
     *
     * @param librariesFolder The bundled libraries folder to load library information from
     * @param eclipseLibrariesFolder The Eclipse project libraries folder; if not null, the bundles are scanned
     *                               for unregistered jar files
     */
    public Libraries(BundleContext context, IFolder librariesFolder, LocalFolder eclipseLibrariesFolder)
    {
        // load must run before doScan, because the scan thread reads this list through
        // getCodeLibraries.
        this.libraries = load(librariesFolder);
        // Only whether the folder is non-null matters here; the scan itself works from the bundle
        // context.
        if (eclipseLibrariesFolder != null)
            doScan(context);
    }

    /**
     * Starts a background thread and returns at once, so the constructor does not wait for the
     * scan; the results are only logged, and nothing is stored on the instance.
     */
    private void doScan(BundleContext context)
    {
        new Thread("CodeLibrary Scanner")
        {
            @Override
            public void run()
            {
                // A list, so a jar embedded in several bundles appears more than once; the
                // unmatched set below collapses such duplicates in the report.
                List<String> jarFilesImported = new ArrayList<>();

                for (Bundle b : context.getBundles())
                {
                    if (!isIslBundle(b.getSymbolicName()))
                        continue;

                    // Retrieve the classpath of the bundle
                    String classPath = b.getHeaders().get("Bundle-ClassPath");
                    if (classPath == null || classPath.isEmpty())
                        continue;

                    // Collect the jar file names of the classpath
                    for (String part : classPath.split(","))
                    {
                        // Keeps only classpath entries ending in .jar, which skips "." and folder
                        // entries, and reduces each to its file name, e.g. "lib/foo-1.0.jar"
                        // becomes "foo-1.0.jar", since registered libraries are keyed by a bare
                        // folder name.
                        if (part.endsWith(".jar"))
                        {
                            int i = part.lastIndexOf('/');
                            if (i > 0)
                                part = part.substring(i + 1);
                            jarFilesImported.add(part);
                        }
                    }
                }

                // Keyed by the library folder name, so a folder must be named exactly like the jar
                // file, case included, to count as registered; if two license types hold the same
                // folder name, the later one replaces the earlier one here.
                Map<String, CodeLibrary> registeredLibraries = new HashMap<>();
                for (CodeLibrary lib : getCodeLibraries())
                    // Map all registered libraries by jar file
                    registeredLibraries.put(lib.getJarFile(), lib);

                Set<String> unmatchedJarFiles = new HashSet<>();
                // Go through imported jar files and find those which have no registered CodeLibraries
                for (String jar : jarFilesImported)
                    if (registeredLibraries.get(jar) == null && !isIsl(jar))
                        unmatchedJarFiles.add(jar);

                // One error per scan lists every unmatched jar, each once, followed by the
                // registration instructions.
                if (!unmatchedJarFiles.isEmpty())
                    log.error(unmatchedJarFiles.size() + " jar files are not associated with a CodeLibrary: " +
                            unmatchedJarFiles +
                            "\n\n##################################\n" +
                            "\nRegister libraries used in isl-backend-impl/libraries under the correct license type." +
                            "\n1) Create a folder under the license type with the same name as the library jar." +
                            "\n2) If specific license file, place LICENSE.txt in the library folder, otherwise default license type LICENSE.txt will be used" +
                            "\n3) If applicable, place NOTICE.txt and similar files containing attributions in the same folder" +
                            "\n4) If LGPL or similar license which requires source code, add SOURCES.txt in the library folder with URL to source location" +
                            "\n\n##################################\n");

                // Finally, output a warning if a registered library was not found
                for (CodeLibrary lib : registeredLibraries.values())
                    if (!jarFilesImported.contains(lib.getJarFile()))
                        log.warn("Library " + lib.getJarFile() + " registered but not found during scan. Is it still used?");
            }
        }.start();
    }

    /**
     * Wraps a file in a supplier that reads it as UTF-8 on the first get and caches the text.
     * Lines are rejoined with "\n", so CRLF endings become LF and a final line break is dropped.
     */
    private Supplier<String> fileContents(IFile file)
    {
        return new Supplier<String>()
        {
            private transient String contents = null;

            @Override
            public String get()
            {
                if (contents == null)
                {
                    try (InputStream is = file.read())
                    {
                        contents = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                                .lines()
                                .collect(Collectors.joining("\n"));
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to read contents of file " + file, e);
                        // The placeholder is cached as well, so later calls return it without
                        // trying to read the file again.
                        contents = "No information";
                    }
                }

                return contents;
            }
        };
    }

    /**
     * Unmodifiable view over the list built by load; callers cannot add or remove entries through
     * it.
     */
    public List<CodeLibrary> getCodeLibraries()
    {
        return Collections.unmodifiableList(libraries);
    }

    /**
     * Returns the first file whose name equals fileName ignoring case and whose size is above
     * zero, or null; an empty file counts as absent.
     */
    private IFile getFile(IFolder folder, String fileName)
    {
        Iterator<IFile> it = folder.listFiles().iterator();
        while (it.hasNext())
        {
            IFile f = it.next();
            if (f.getName().equalsIgnoreCase(fileName) && f.getSize() > 0)
                return f;
        }

        return null;
    }

    /**
     * True when the whole jar name matches one of the islLibraries patterns; such jars are left
     * out of the unmatched report.
     */
    private boolean isIsl(String jarName)
    {
        for (Pattern p : islLibraries)
        {
            if (p.matcher(jarName).matches())
                return true;
        }
        return false;
    }

    /**
     * True when the whole symbolic name matches one of the islBundles patterns; only such bundles
     * are scanned for embedded jars.
     */
    private boolean isIslBundle(String bundle)
    {
        for (Pattern p : islBundles)
        {
            if (p.matcher(bundle).matches())
                return true;
        }
        return false;
    }

    /**
     * Builds one CodeLibrary per "*.jar" subfolder of each license-type folder, in CodeLicenseType
     * order. A missing license-type folder is logged and skipped, and a null root yields an empty
     * list.
     */
    private List<CodeLibrary> load(IFolder librariesFolder)
    {
        if (librariesFolder == null)
            return Collections.emptyList();

        List<CodeLibrary> codeLibraries = new ArrayList<>();

        for (CodeLicenseType licenseType : CodeLicenseType.values())
        {
            IFolder licenseTypeFolder = librariesFolder.getFolder(licenseType.getName());
            if (licenseTypeFolder == null)
            {
                log.warn("No folder found for license type " + licenseType);
                continue;
            }

            // Non-empty .txt files at the license-type level, e.g. a shared license.txt, act as
            // defaults for every library of this type; their contents are not read here.
            Map<String, Supplier<String>> files = new LinkedHashMap<>();
            // Group info files for this license type
            for (IFile f : licenseTypeFolder.listFiles())
            {
                if (!f.getName().toLowerCase().endsWith(".txt"))
                    continue;

                if (f.getSize() <= 0)
                    continue;

                files.put(f.getName(), fileContents(f));
            }

            // Iterate third party libraries located in this folder
            for (IFolder f : licenseTypeFolder.listFolders())
            {
                // Only subfolders whose name ends with ".jar", compared case-sensitively, are
                // treated as libraries; other subfolders are ignored.
                if (!f.getName().endsWith(".jar"))
                    continue;

                // Start with the package info files placed in the same folder
                // as the license type group
                Map<String, Supplier<String>> infoFiles = new TreeMap<>(new Comparator<String>()
                {
                    // Orders names ignoring case but puts license.txt (any case) first by
                    // prefixing "0", so "NOTICE.txt", "license.txt", "ABOUT.txt" list as
                    // license.txt, ABOUT.txt, NOTICE.txt. Because equality also ignores case, a
                    // jar-level "LICENSE.TXT" replaces the default license text rather than adding
                    // a second entry.
                    @Override
                    public int compare(String o1, String o2)
                    {
                        // Force precedence of license.txt file if overridden
                        if (o1.equalsIgnoreCase(LICENSE_TXT))
                            o1 = "0" + o1;
                        if (o2.equalsIgnoreCase(LICENSE_TXT))
                            o2 = "0" + o2;

                        return o1.compareToIgnoreCase(o2);
                    }
                });

                // Overwrite or add info files at jar package level, but list them in alphabetical order
                infoFiles.putAll(files);

                // The folder name doubles as the jar file name that doScan matches against.
                String jarFile = f.getName();
                // Jar-level files are put after the defaults, so a same-named file in the library
                // folder wins.
                for (IFile infoFile : f.listFiles())
                {
                    if (!infoFile.getName().toLowerCase().endsWith(".txt"))
                        continue;

                    if (infoFile.getSize() <= 0)
                        continue;

                    infoFiles.put(infoFile.getName(), fileContents(infoFile));
                }

                // The lookup goes through the comparator, so any casing of license.txt counts. A
                // missing license is only logged, and the library is still added.
                if (infoFiles.get(LICENSE_TXT) == null)
                    log.error("Failed to get " + LICENSE_TXT + " file from either license type folder or library folder for library " + f);

                // Stays null when the library folder has no non-empty sources.txt; the
                // license-type folder is not checked for this file.
                String sourceUrl = null;
                // Check if source code has been attached
                IFile sourceFile = getFile(f, SOURCES_TXT);
                if (sourceFile != null)
                {
                    // Read contents of source file
                    // Expect a URL to the source code repository
                    sourceUrl = fileContents(sourceFile).get().replace("\n", "").trim();
                }

                codeLibraries.add(new CodeLibrary(jarFile, licenseType, infoFiles, sourceUrl));
            }
        }

        log.debug("Found third party library information for " + codeLibraries.size() + " libraries in " + librariesFolder);
        return codeLibraries;
    }
}
