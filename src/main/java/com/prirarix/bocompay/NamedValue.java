/*
 * Holds a public name and value pair set by the constructor.
 */
package com.prirarix.bocompay;

public class NamedValue {
	public String name;

	public String value;

	public NamedValue(String nm, String va) {
		name = nm;

		value = va;
	}

}
