/*
 * Read-only contact of a student: how the student addresses them (callName), their name, mobile
 * and photo, plus display helpers.
 */
package com.velderex.cloud.gps.obj;

import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.ImageUtil;

public class UserRelation implements Constants {
	private String callName;
	private String name;
	private String mobile;
	private String image;

	public UserRelation(String callName, String name, String mobile,
			String image) {
		this.callName = callName;
		this.name = name;
		this.mobile = mobile;
		this.image = image;
	}

	public String getCallName() {
		return callName;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getImage() {
		return image;
	}

	public String getShowImage() {
		return ImageUtil.getImageUrl(image, "_200x200");
	}

	/**
	 * Puts the call name in brackets before the name, e.g. [Mom] Li; toString drops the space and
	 * appends the mobile in parentheses.
	 */
	public String getShowName() {
		return "[" + callName + "] " + name;
	}

	@Override
	public String toString() {
		return "[" + callName + "]" + name + "(" + mobile + ")";
	}
}
