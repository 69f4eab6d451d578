// Stand-in for the maker's customer library, which we cannot have; written from its callers in this project.
package com.fennerix.customer;

/**
 * Licence facts. The stand-in has no developer licence and nothing may give it one.
 */
public class CustomerUtil {

	public static final boolean isDevLicense = false;
}
