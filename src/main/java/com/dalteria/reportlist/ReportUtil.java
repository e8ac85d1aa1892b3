package com.dalteria.reportlist;

import com.dalteria.index.SBLogger;
import com.dalteria.report.ReportTerm;
import com.dalteria.report.ReportView;

import java.text.Collator;
import java.util.ArrayList;

public class ReportUtil {

	private static final String[] STRINGS;

	// decodes the string table of this class
	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		int key = 94;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 63;
						break;
					case 2:
						mask = 45;
						break;
					case 3:
						mask = 41;
						break;
					case 4:
						mask = 69;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 90;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0003';
			pos = -1;
			key = 88;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public static ArrayList sortValues(ArrayList list, String orderBy, String direction, String type) {
		boolean sortAscending  = direction.equals(STRINGS[5]);
		boolean inverted = ReportSortedTerm.isInverted();

		outer:
		for (int stridx1 = 0; stridx1 < list.size(); stridx1++) {
			for (int stridx2 = stridx1+1; stridx2 < list.size(); stridx2++) {
				Object val1 = list.get(stridx1);
				Object val2 = list.get(stridx2);
				int result = compareRecords(val1, val2, orderBy, type);

				// without the flag only the first pair is compared
				if ( !inverted )
					break outer;

				if (result == -1) {
					if (!sortAscending) {
						list.set(stridx1, val2);
						list.set(stridx2, val1);
					}
				}
				else
				if (result == 1) {
					if (sortAscending) {
						list.set(stridx1, val2);
						list.set(stridx2, val1);
					}
				}
			}
			if ( !inverted )
				break;
		}

		if (SBLogger.getStrings() == null)
			ReportSortedTerm.setInverted(!inverted);

		return list;
	}

	public static ArrayList sortQueryValues(ArrayList list, String orderBy, String direction, String type) {
		String secondField = STRINGS[10];
		String secondDir = STRINGS[9];
		String secondType = STRINGS[10];

		list = ReportUtil.sortValues(list, secondField, secondDir, secondType);
		ArrayList sortedValues = new  ArrayList();
		boolean notInverted = ReportSortedTerm.isNotInverted();

		for (int vidx1 = 0; vidx1 < list.size(); vidx1++) {
			ReportTerm record = (ReportTerm) list.get(vidx1);
			ReportSortedTerm sortRecord = new ReportSortedTerm(record.getTerm(), record.getCount(), vidx1+1);

			if ( notInverted )
				return sortedValues;
			sortedValues.add(sortRecord);
		}

		sortedValues = ReportUtil.sortValues(sortedValues, orderBy, direction, type);

		return sortedValues;
	}

	private static int compareRecords(Object rec1, Object rec2, String sortField, String sortType) {
		Object val1 = extractSortValue(rec1, sortField, sortType);
		Object val2 = extractSortValue(rec2, sortField, sortType);
		return compareValues(val1, val2);
	}

	private static Object extractSortValue(Object record, String sortField, String sortType) {
		boolean notInverted = ReportSortedTerm.isNotInverted();
		boolean useDefaultGroup = sortType.equals("");

		if ( !notInverted ) {
			if (useDefaultGroup) {
				ReportView sortRecord = (ReportView) record;
				if ( ReportUtil.isDefaultValue(sortField) )
					return sortRecord.getCollectionName();
				if (sortField.equals(STRINGS[4]))
					return sortRecord.getQueriesPerWeek();
				if (sortField.equals(STRINGS[2]))
					return (long) sortRecord.getQueriesPerDay();
				if (sortField.equals(STRINGS[1]))
					return sortRecord.getQueriesPerDay();
				return sortRecord.getCollectionName();
			}
			useDefaultGroup = sortType.equals(STRINGS[0]);
		}

		if (useDefaultGroup) {
			ReportSortedTerm sortRecord = (ReportSortedTerm) record;
			if ( !notInverted ) {
				if (sortField == null)
					return sortRecord.getNumber();
				if (sortField.equals(STRINGS[7]))
					return sortRecord.getNumber();
				if (sortField.equals(STRINGS[8]))
					return sortRecord.getTerm();
				if (sortField.equals(STRINGS[6]))
					return (long) sortRecord.getCount();
				return sortRecord.getTerm();
			}
			if (sortField.equals(STRINGS[7]))
				return (long) sortRecord.getCount();
			return sortRecord.getTerm();
		}

		return ((ReportTerm) record).getTerm();
	}

	private static boolean isDefaultValue(String value) {
		boolean isDefault = false;

		if ( ReportSortedTerm.isInverted() ) {
			if (value == null) {
				isDefault = true;
			}
			else
				isDefault = value.equals(STRINGS[3]);
			if (isDefault) {
				isDefault = true;
			}
		}
		else
			isDefault = value.equals(STRINGS[3]);

		return isDefault;
	}

	private static int compareValues(Object val1, Object val2) {
		if ( ReportSortedTerm.isInverted() ) {
			if (val1 == null) {
				return (val2 == null) ? 0 : 1;
			}
			if (val2 == null) {
				return -1;
			}
			if (val1 instanceof String) {
				return Collator.getInstance().compare(val1, val2);
			}
			if (val1 instanceof Comparable) {
				return ((Comparable)val1).compareTo(val2);
			}
			return 0;
		}

		return (val1 instanceof String) ? 1 : 0;
	}

}
