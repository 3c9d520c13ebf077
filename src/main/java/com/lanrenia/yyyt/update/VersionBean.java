/*
 * Wraps one Version in the field data; getData returns it as is, possibly null.
 */
package com.lanrenia.yyyt.update;

public class VersionBean {

	public Version data;

	public Version getData() {
		return data;
	}
}
