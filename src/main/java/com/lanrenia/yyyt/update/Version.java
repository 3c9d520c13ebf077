/*
 * Holds the fields of an update response as public strings, with getters that pass them through
 * StringUtils and a check that compares the installed build's version code against version_must.
 */
package com.lanrenia.yyyt.update;

import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class Version implements Serializable {
	public String version_code;
	public String down_address;
	public String version_must;
	public String version_content;
	public String version_name;


	public int getVersionCode() {
		return  StringUtils.convertString2Count(version_code);
	}

	public String getDown_address() {
		return StringUtils.convertNull(down_address);
	}

	/**
	 * True when the installed code is at or below version_must. For example, an installed 12 with
	 * "12" gives true, and an installed 13 gives false.
	 */
	public boolean isMust() {
		return ResourceUtils.getVersionCode() <= StringUtils.convertString2Count(version_must);
	}


	public String getVersion_content() {
		return StringUtils.convertNull(version_content);
	}

	public String getVersionName() {
		return StringUtils.convertNull(version_name);
	}
}
