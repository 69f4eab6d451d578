/*
 * Lists the license types a CodeLibrary can declare, each pairing a display name with a string
 * that the constructor documents as the location of the license text. The values are fixed per
 * constant and only read back through the two getters, so adding a license means adding a constant
 * with both arguments.
 */
package com.fennerix.backend.code;

/**
 * List all licensed software used in vScope backend
 */
public enum CodeLicenseType {
	/**
	 * Every constant passes two strings: the display name first, then the location; a few
	 * constants pass an empty string as their location, so code that shows or opens it must allow
	 * for that.
	 */
	APACHE20("Apache 2.0", "https://www.apache.org/licenses/LICENSE-2.0"), BouncyCastle("Bouncy Castle", "https://www.bouncycastle.org/license.html"), BSD2CLAUSE(
			"BSD 2-clause", "https://opensource.org/licenses/BSD-2-Clause"), BSD3CLAUSE("BSD 3-clause",
					"https://opensource.org/licenses/BSD-3-Clause"), CDDL10("CDDL 1.0",
							"https://opensource.org/licenses/cddl1.txt"), CDDL11("CDDL 1.1",
									"https://spdx.org/licenses/CDDL-1.1.html"), CPAL("CPAL",
											"https://opensource.org/licenses/CPAL-1.0"), CPL10("CPL 1.0",
													"https://opensource.org/licenses/cpl1.0.txt"), CC("Creative Commons", ""), EDL10("EDL 1.0",
															"https://www.eclipse.org/org/documents/edl-v10.html"), EPL10("EPL 1.0",
																	"https://www.eclipse.org/legal/epl-v10.html"), EPL20("EPL 2.0",
																			"https://www.eclipse.org/legal/epl-v20.html"), JSON("JSON",
																					"https://www.json.org/license.html"), LGPL21("LGPL 2.1",
																							"https://www.gnu.org/licenses/old-licenses/lgpl-2.1.txt"), LGPL30(
																									"LGPL 3.0",
																									"https://www.gnu.org/licenses/lgpl-3.0.txt"), MIT("MIT",
																											"https://opensource.org/licenses/MIT"), NETAPPMSDK(
																													"NetApp Manageability SDK License Agreement",
																													"https://community.netapp.com/fukiw75442/attachments/fukiw75442/data-ontap-discussions/33090/1/END%20USER%20LICENSE%20AGREEMENT%20FOR%20NETAPP.docx"), OFL11(
																															"OFL 1.1",
																															"https://opensource.org/licenses/OFL-1.1"), ORACLEFREE(
																																	"Oracle Free License",
																																	"https://www.oracle.com/downloads/licenses/oracle-free-license.html"), PUBLIC(
																																			"Public Domain",
																																			""), CCO10(
																																					"CCO 1.0",
																																					"https://creativecommons.org/publicdomain/zero/1.0/legalcode"), INDIANA(
																																							"Indiana",
																																							"https://x-stream.github.io/mxparser/licenses.html");

	/**
	 * The display name, distinct from the enum's built-in name(), which returns the constant
	 * identifier, so APACHE20.name() gives "APACHE20" while getName() gives "Apache 2.0".
	 */
	private final String name;
	/**
	 * Despite its name, this holds the location string given as the second constructor argument,
	 * not the license wording itself.
	 */
	private final String licenseText;

	/**
	 * @param name               the licensetype name
	 * @param licenseText        the location of the license text
	 */
	private CodeLicenseType(String name, String licenseText) {
		this.name = name;
		this.licenseText = licenseText;
	}

	/**
	 * @return licensetext of this licensed software
	 */
	public String getLicenseText() {
		// Returns the location string exactly as given to the constructor, possibly empty.
		return licenseText;
	}

	/**
	 * @return name of this licensed software
	 */
	public String getName() {
		// Used for display; toString is not overridden, so printing a constant shows its
		// identifier rather than this name.
		return name;
	}

}
