package com.fennerix.backend.code;

import java.util.Map;
import java.util.function.Supplier;

public class CodeLibrary {

	/**
	 * Fields are final but the map is stored as given, so later changes by the caller show
	 * through.
	 */
	private final String jarFile; // the jar that is included in vScope
	private final CodeLicenseType licenseType; // the license type
	private final String sourceCodeLocation; // a public URL where the sources are available
	/**
	 * Suppliers let license texts be loaded only when asked for.
	 */
	private final Map<String, Supplier<String>> libraryFiles; // txt: <source filename, license text>

	public CodeLibrary(String jarFile, CodeLicenseType licenseType, Map<String, Supplier<String>> libraryFiles, String sourceCodeLocation) {
		this.jarFile = jarFile;
		this.licenseType = licenseType;
		this.libraryFiles = libraryFiles;
		this.sourceCodeLocation = sourceCodeLocation;
	}

	public String getJarFile() {
		return jarFile;
	}

	public String getSourceCodeLocation() {
		return sourceCodeLocation;
	}

	public Map<String, Supplier<String>> getLibraryFiles() {
		return libraryFiles;
	}

	public CodeLicenseType getLicenseType() {
		return licenseType;
	}

}
