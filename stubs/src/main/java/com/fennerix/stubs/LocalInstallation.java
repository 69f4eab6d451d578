// Stand-in for the maker's Installation service, which we cannot have; written from its callers in this project.
package com.fennerix.stubs;

import com.fennerix.customer.Installation;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This machine: its id from /etc/machine-id, its name from the host name.
 */
class LocalInstallation implements Installation {

	@Override
	public String getMachineID() {
		try {
			return new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getMachineName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return null;
		}
	}
}
