/*
 * Keeps NamedValue entries in insertion order and finds them by position or by name; an index past
 * the end gives null, and a missing name gives an empty string.
 */
package com.prirarix.bocompay;

import java.util.Vector;

public class OpInfo {

	private Vector result = new Vector(20);

	public void addNamedValue(NamedValue nv) {
		result.add(nv);
	}

	public int getNamedValueNum() {
		return result.size();
	}

	public NamedValue getNamedValue(int i) {
		if (result.size() <= i) {
			return null;
		}
		return (NamedValue) result.elementAt(i);
	}

	public String getValueByName(String name) {
		if (result.size() < 1) {
			return "";
		}
		for (int i = 0; i < result.size(); i++) {
			NamedValue nv = (NamedValue) result.elementAt(i);
			// When several entries share a name, the earliest added one is returned.
			if (nv.name.equals(name))
				return nv.value;
		}
		return "";
	}

	public void releaseAll() {
		result.removeAllElements();
	}
}
