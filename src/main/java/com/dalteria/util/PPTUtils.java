/*
 * Reads raw values from PowerPoint record bytes through the Apache POI little-endian helper.
 */
package com.dalteria.util;

import org.apache.poi.util.LittleEndian;

/**
 * Reads values from PowerPoint binary records.
 */
public final class PPTUtils {

	private PPTUtils() {
	}

	/** Returns the unsigned byte at the given offset. */
	public static int getU8(byte[] data, int offset) {
		// The result lies in 0 to 255, unlike a signed Java byte.
		return LittleEndian.getUByte(data, offset);
	}
}
