package com.ixsavik.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
	/**
	 * Folder, ending in a separator, where edited photos are written.
	 */
	public static final String AVATAR_LOCAL = Environment.getExternalStorageDirectory()
			+ File.separator + "travel" + File.separator;
}
