// Stand-in for the maker's customer library, which we cannot have; written from its callers in this project.
package com.fennerix.customer;

/**
 * The machine this back end is installed on; the stand-in bundle registers it as a service.
 */
public interface Installation {

	public String getMachineID();

	public String getMachineName();
}
