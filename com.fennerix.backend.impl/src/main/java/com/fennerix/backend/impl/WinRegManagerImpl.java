package com.fennerix.backend.impl;

import com.fennerix.setting.BackendMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WinRegManagerImpl {

	private static String key = "Options";
	private static String type = "REG_MULTI_SZ";

	/**
	 * Reads the Options value of the service's registry key; returns the text after the type name
	 * on the first matching output line, or null when no line matches.
	 */
	private final static String readOptions() throws Exception {
		String command = "reg query \""+getRegistryLocation()+"\" /v " + key + " /t " + type;

		Process p = Runtime.getRuntime().exec(command);

		// collect the standard output of the process
		StreamReader reader = new StreamReader(p.getInputStream());

		// collect the error output of the process
		StreamReader errorReader = new StreamReader(p.getErrorStream());

		reader.start();
		errorReader.start();

		// Both streams are drained on their own threads while waiting, so a full output pipe
		// cannot block the process.
		p.waitFor();

		reader.join();
		errorReader.join();

		String result = reader.getResult();
		String errors = errorReader.getResult();

		// Anything at all written to stderr is treated as a failure, even when the exit code would
		// be zero.
		if (errors != null && !errors.trim().isEmpty()) {
			throw new RuntimeException(errors);
		}

		// The flags make "." cross line ends and make matching case-insensitive.
		Pattern pattern = Pattern.compile("(?sui).*" + key + "\\s+" + type + "\\s+(.*)");

		StringTokenizer tk = new StringTokenizer(result, "\n");
		while (tk.hasMoreTokens()) {
			String t = tk.nextToken();
			Matcher m = pattern.matcher(t.trim());
			if (m.matches()) {
				return m.group(1);
			}
		}

		return null;
	}

	private static String getRegistryLocation() {
		String vScopeServerType;
		switch (BackendMode.getCurrent()) {
			case CLIENT:
				vScopeServerType = "vScopeClient";
				break;
			case STANDALONE:
				vScopeServerType = "vScopeStandalone";
				break;
			case SERVER:
				vScopeServerType = "vScopeServer";
				break;
			case PROXY:
				vScopeServerType = "vScopeProxy";
				break;
			default:
				vScopeServerType = "vScopeServer";
				break;
		}

		return "HKLM\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\" + vScopeServerType + "\\Parameters\\Java";
	}

	private final static String setOptions(String options) throws Exception {
		// The options text is inserted between double quotes on the command line unescaped, so a
		// quote inside it ends the argument.
		String command = "reg add \""+getRegistryLocation()+"\" /f /v " + key + " /t " + type + " /d \"" + options + "\"";

		Process p = Runtime.getRuntime().exec(command);

		// collect the standard output of the process
		StreamReader reader = new StreamReader(p.getInputStream());

		// collect the error output of the process
		StreamReader errorReader = new StreamReader(p.getErrorStream());

		reader.start();
		errorReader.start();

		p.waitFor();

		reader.join();
		errorReader.join();

		String result = reader.getResult();
		String errors = errorReader.getResult();

		if (errors != null && !errors.trim().isEmpty()) {
			throw new RuntimeException(errors);
		}

		return result;
	}

	public static String getMemory() {
		try {

			String options = readOptions();

			// Returns only the first -Xmx value, with its unit suffix if any, for example "8192m" from
			// "-Xmx8192m" or "8G" from "-Xmx8G".
			Pattern p = Pattern.compile("-Xmx([0-9]+[kmgKMG]?)");
			Matcher m = p.matcher(options);

			if (m.find()) {
				return m.group(1);
			}

		} catch (Exception e) {
			Logger.getLogger(WinRegManagerImpl.class).error("Failed to read memory from registry: "+e.getMessage(), e);
		}

		return null;
	}

	public static String setMemory(String memory) throws Exception {
		if (memory == null) {
			return getMemory();
		}

		if (!memory.matches("[0-9]+[mg]{1}")) {
			throw new IllegalArgumentException("Invalid format: '"+memory+"'. Valid formats: '8192m', '8g'");
		}

		String currentMemory = getMemory();

		// Replaces every occurrence of the current -Xmx setting; without one, -Xmx is added as a
		// further REG_MULTI_SZ entry (entries are separated by \0).
		String options = readOptions();

		if (options != null && !options.trim().isEmpty()) {
			setOptions(currentMemory != null ? options.replaceAll("-Xmx"+currentMemory, "-Xmx"+memory) : options+"\\0-Xmx"+memory);
		}

		// Reads the registry again, so the caller sees the value actually stored.
		return getMemory();
	}

	private static class StreamReader extends Thread {

		private InputStream is;

		private StringWriter sw = new StringWriter();

		public StreamReader(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			try {
				int c;
				// Decodes the output as text in the platform charset, so non-ASCII options are
				// written back unchanged.
				Reader r = new InputStreamReader(is);
				while ((c = r.read()) != -1) {
					sw.write(c);
				}
			} catch (IOException e) {
				// ignore
			}
		}

		public String getResult() {
			return sw.toString();
		}

	}
}
