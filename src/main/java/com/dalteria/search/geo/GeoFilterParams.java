/*
 * Mutable holder for a point, a distance string, bounding-box edges, a sort flag and a target
 * field name, which GeoFilterBuilder reads to build filters and a distance sort. A static tag
 * shared by every instance changes how GeoFilterBuilder validates: only while tag is non-null does
 * it check the params object and every coordinate for null. The static initializer sets tag to the
 * empty string, so it is non-null from class load onward unless setTag(null) is called.
 */
package com.dalteria.search.geo;

import com.dalteria.index.SBLogger;

/**
 * Parameters for geographic filtering and sorting.
 */
public class GeoFilterParams {

	/**
	 * Static and shared by all instances and threads, so setTag affects every caller of
	 * GeoFilterBuilder at once.
	 */
	private static String tag;

	private Double lat;
	private Double lon;
	/**
	 * Passed unchanged to the query builders; GeoFilterBuilder treats a blank distance as no
	 * distance filter.
	 */
	private String distance;
	private Double bboxTop;
	private Double bboxLeft;
	private Double bboxBottom;
	private Double bboxRight;
	private boolean geoSort;
	private String geoField;

	public GeoFilterParams() {
		this.geoSort = false;
		// The field name starts at stringTable[9] and stays there unless setGeoField receives a
		// non-blank value.
		this.geoField = stringTable[9];
		// The tag is reset to the empty string only when SBLogger has no strings set.
		if (SBLogger.getStrings() == null) {
			GeoFilterParams.setTag("");
		}
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public Double getBboxTop() {
		return bboxTop;
	}

	public void setBboxTop(Double bboxTop) {
		this.bboxTop = bboxTop;
	}

	public Double getBboxLeft() {
		return bboxLeft;
	}

	public void setBboxLeft(Double bboxLeft) {
		this.bboxLeft = bboxLeft;
	}

	public Double getBboxBottom() {
		return bboxBottom;
	}

	public void setBboxBottom(Double bboxBottom) {
		this.bboxBottom = bboxBottom;
	}

	public Double getBboxRight() {
		return bboxRight;
	}

	public void setBboxRight(Double bboxRight) {
		this.bboxRight = bboxRight;
	}

	public boolean isGeoSort() {
		return geoSort;
	}

	public void setGeoSort(boolean geoSort) {
		this.geoSort = geoSort;
	}

	public String getGeoField() {
		return geoField;
	}

	public void setGeoField(String geoField) {
		// With a tag set, null is ignored, and a blank value such as " " is ignored in every case,
		// so the previous field name is kept.
		if (GeoFilterParams.getTag() != null) {
			if (geoField == null) return;
		}
		if (!geoField.isBlank()) {
			this.geoField = geoField;
		}
	}

	@Override
	public String toString() {
		String currentTag = GeoFilterParams.getTag();
		String result = stringTable[2] + lat + stringTable[7] + lon + stringTable[6] + distance + stringTable[0] + bboxTop + stringTable[1]
				+ bboxLeft + stringTable[8] + bboxBottom + stringTable[3] + bboxRight + stringTable[10] + geoSort + stringTable[4] + geoField
				+ stringTable[5];

		// With no tag, toString also replaces SBLogger's strings with a one-element array.
		if (currentTag == null) {
			SBLogger.setStrings(new String[1]);
		}
		return result;
	}

	public static void setTag(String tag) {
		GeoFilterParams.tag = tag;
	}

	public static String getTag() {
		return GeoFilterParams.tag;
	}
	private static final String[] stringTable;

	// Decodes the encoded string table.
	static {
		String[] strings = new String[11];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 11;
		int position = -1;
		// Runs during class initialization, so even a first GeoFilterBuilder call to getTag sees
		// the empty string, not null.
		setTag("");
		int key = 48;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] charArray = data.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < charArray.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 0x78;
					break;
				case 1:
					mask = 0x16;
					break;
				case 2:
					mask = 0x2F;
					break;
				case 3:
					mask = 0x72;
					break;
				case 4:
					mask = 0x3F;
					break;
				case 5:
					mask = 0x1B;
					break;
				default:
					mask = 0x0E;
					break;
				}
				// With the first pass key 48, index 0 XORs with 48 ^ 0x78 = 72; the mask repeats
				// every seven characters.
				charArray[k] = (char) (charArray[k] ^ (key ^ mask));
			}
			strings[count++] = new String(charArray).intern();
			position += segmentLength;
			if (position < dataLength) {
				// The next segment's length is stored as the char right after the current segment.
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// The second pass starts over on new data with key 4 and a starting length of 8, and
			// the loop ends after it.
			data = "";
			dataLength = data.length();
			segmentLength = 8;
			position = -1;
			key = 4;
			lastPart = true;
		}
		stringTable = strings;
	}
}
