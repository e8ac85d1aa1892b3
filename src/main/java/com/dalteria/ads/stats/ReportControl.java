package com.dalteria.ads.stats;

/**
 * Maps sort keys to the sort order values held by a {@link ReportOrder}.
 */
public class ReportControl {

	private static final String[] keys;
	static {
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\t';
		int position = -1;
		int key = 105;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] charKeys = data.substring(position, position + partLength)
					.toCharArray();
			for (int i = 0, length = charKeys.length; i < length; i++) {
				charKeys[i] = (char) (charKeys[i] ^ (key ^ (i % 7 == 0 ? 25
						: i % 7 == 1 ? 117 : i % 7 == 2 ? 123 : i % 7 == 3 ? 94
								: i % 7 == 4 ? 1 : i % 7 == 5 ? 17 : 33)));
			}
			decoded[count++] = new String(charKeys).intern();
			if ((position += partLength) < dataLength) {
				// each following part is prefixed by its length
				partLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '\u0007';
			position = -1;
			key = 24;
			lastBlock = true;
		}
		keys = decoded;
	}

	public static String getOrderValueByKey(String key, ReportOrder order) {
		int[] flags1 = ReportOrder.getFlags();
		String title = key;
		if (flags1 != null) {
			title = (key == null) ? order.getTitle()
					: key.equals(keys[8]) ? order.getTitle() : key
							.equals(keys[2]) ? order.getKeywords() : key
							.equals(keys[10]) ? order.getIp() : key
							.equals(keys[7]) ? order.getReferrer() : key
							.equals(keys[3]) ? order.getClicks() : key
							.equals(keys[1]) ? order.getImpressions() : key
							.equals(keys[5]) ? order.getCTR() : key
							.equals(keys[11]) ? order.getCountry() : key
							.equals(keys[6]) ? order.getRegion() : key
							.equals(keys[12]) ? order.getCity() : key
							.equals(keys[4]) ? order.getAreaCode() : key
							.equals(keys[0]) ? order.getMetroCode() : key
							.equals(keys[9]) ? order.getZipCode() : order
							.getTitle();
		}
		return title;
	}
}
