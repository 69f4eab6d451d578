// Stand-in for the maker's settings library, which we cannot have; written from its callers in this project.
package com.fennerix.setting;

import java.util.Objects;
import java.util.Properties;

/**
 * A typed setting stored as text under its id.
 */
public class Setting<T> {

	private final String id;
	private final Class<T> type;
	private final T defaultValue;

	public Setting(String id, Class<T> type, T defaultValue) {
		this.id = id;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getId() {
		return id;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return the stored value parsed by the setting's type, or the default when it is absent or does not parse
	 */
	public T get(Properties props) {
		try {
			T value = valueFromString(props.getProperty(id));
			return value != null ? value : defaultValue;
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Stores the value; null removes it.
	 *
	 * @return true when the stored text changed
	 */
	public boolean set(Properties props, T value) {
		String text = value == null ? null : value.toString();
		if (Objects.equals(props.getProperty(id), text))
			return false;
		if (text == null)
			props.remove(id);
		else
			props.setProperty(id, text);
		return true;
	}

	/**
	 * @return the value of the text by the setting's type; null for null or "null"
	 * @throws IllegalArgumentException when the text is not of that type
	 */
	public T valueFromString(String value) {
		if (value == null || value.equals("null"))
			return null;
		if (type == String.class)
			return type.cast(value);
		if (type != Boolean.class)
			throw new IllegalArgumentException("Unsupported setting type: " + type.getName());
		if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false"))
			throw new IllegalArgumentException("Not a Boolean: " + value);
		return type.cast(Boolean.valueOf(value.trim()));
	}

	/**
	 * @return the same setting with another default value
	 */
	public Setting<T> copy(T newDefault) {
		return new Setting<T>(id, type, newDefault);
	}

	@Override
	public String toString() {
		return id;
	}
}
