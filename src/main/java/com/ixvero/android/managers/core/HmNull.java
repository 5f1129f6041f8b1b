/*
 * Carries no data: a serializable object with only a version id.
 */
package com.ixvero.android.managers.core;

import java.io.Serializable;

/**
 * Empty serializable placeholder object.
 */
public class HmNull implements Serializable {

	static final long serialVersionUID = 113263942574617339L;
	
	public HmNull() {
	}
}
