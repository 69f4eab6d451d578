/*
 * Builds console help text as one header line framed by "---", then a tab-indented line for each
 * command in the order added, each ending in CRLF. For example, addCommand("help", "shows this")
 * appends "\thelp - shows this\r\n", and the three-argument form puts the argument after the name,
 * separated by a space.
 */
package com.fennerix.backend.util;

public class ConsoleHelpBuilder {
	private static final String tab = "\t";
	private static final String newline = "\r\n";
	/**
	 * Starts with room for 1024 characters and grows as needed; the header is written first by the
	 * constructor.
	 */
	StringBuffer help = new StringBuffer(1024);

	public ConsoleHelpBuilder(String header) {
		addHeader(header);
	}

	public void addCommand(String name, String description) {
		this.help.append(tab);
		this.help.append(name);
		this.help.append(" - ");
		this.help.append(description);
		this.help.append(newline);
	}

	public void addCommand(String name, String argument, String description) {
		this.help.append(tab);
		this.help.append(name);
		this.help.append(" ");
		this.help.append(argument);
		this.help.append(" - ");
		this.help.append(description);
		this.help.append(newline);
	}

	@Override
	public String toString() {
		return this.help.toString();
	}

	private void addHeader(String header) {
		this.help.append("---");
		this.help.append(header);
		this.help.append("---");
		this.help.append(newline);
	}
}
