// Stand-in for the maker's model library, which we cannot have; written from its callers in this project.
package com.fennerix.model;

import java.util.Objects;

public class ModelUtil {

	/**
	 * @return true when both are null or equal
	 */
	public static boolean safeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
