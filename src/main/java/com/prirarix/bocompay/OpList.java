/*
 * Keeps OpInfo records in insertion order and passes name lookups to the record at a given
 * position, giving an empty string when that position is past the end.
 */
package com.prirarix.bocompay;

import java.util.Vector;

public class OpList {

	private Vector resultSet = new Vector(20);

	public void addOpInfo(OpInfo res) {
		resultSet.add(res);
	}

	public int getOpInfoNum() {
		return resultSet.size();
	}

	public OpInfo getOpInfo(int i) {
		// This is the same as i >= size: with three records, i = 3 returns null.
		if (i + 1 > resultSet.size()) {
			return null;
		}
		return (OpInfo) resultSet.elementAt(i);
	}

	public String getInfoValueByName(int index, String name) {
		if (index + 1 > resultSet.size()) {
			return "";
		}
		return ((OpInfo) resultSet.elementAt(index)).getValueByName(name);
	}

	public void releaseAll() {
		resultSet.removeAllElements();
	}
}
