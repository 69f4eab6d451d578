// Stand-in for the maker's OSGi library, which we cannot have; written from its callers in this project.
package com.fennerix.osgi;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * The running product, from its branding (plugin.xml of the application bundle, whose version, build and buildTime the
 * build fills in). A property that the product does not declare is null.
 */
public class ProductInfo {

	public static String getName() {
		IProduct product = Platform.getProduct();
		return product == null ? null : product.getName();
	}

	public static String getVariant() {
		return property("variant");
	}

	public static String getVersion() {
		return property("version");
	}

	public static String getBuild() {
		return property("build");
	}

	public static String getBuildRevision() {
		return property("buildRevision");
	}

	public static String getBuildTime() {
		return property("buildTime");
	}

	public static String getBuildType() {
		return property("buildType");
	}

	private static String property(String key) {
		IProduct product = Platform.getProduct();
		return product == null ? null : product.getProperty(key);
	}
}
