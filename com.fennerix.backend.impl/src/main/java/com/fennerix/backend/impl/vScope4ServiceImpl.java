/*
 * Empty implementation of vScope4Service with only a no-argument constructor.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.vScope4Service;

public class vScope4ServiceImpl implements vScope4Service {

	public vScope4ServiceImpl() {

	}

}
