// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

/**
 * A message topic: an OSGi EventAdmin topic name.
 */
public final class Topic {

	private final String name;

	public Topic(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Topic && ((Topic) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
