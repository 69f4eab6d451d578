/*
 * An empty marker interface with no methods, so implementing it adds no behavior.
 */
package com.fennerix.backend;

public interface vScope4Service {

}
