package com.dalteria.api.web.ui.admin;

import java.text.Collator;
import java.util.List;

public class UserUtil {
	
	private static final String[] constants;
	static {
		// Decodes the packed string table: length-prefixed chunks, each XORed with a key and a 7-entry mask
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0004';
		int position = -1;
		int key = 45;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 79;
						break;
					case 1:
						mask = 63;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 70;
						break;
					case 5:
						mask = 1;
						break;
					default:
						mask = 25;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u000e';
			position = -1;
			key = 14;
			secondPart = true;
		}
		constants = decoded;
	}
    private UserUtil() {
		throw new IllegalStateException(constants[4]);
	}
	
	public static void sortValues(List<DalteRiaUser> userList, final String sortField, final String orderBy) {
		final String[] registry = DalteRiaUser.getRegistry();
		final boolean swapWhenGreater = orderBy.equals(UserUtil.constants[2]);
		
		for (int i = 0; i < userList.size(); i++) {
			for (int j = i + 1; j < userList.size(); j++) {
				DalteRiaUser user1 = userList.get(i);
				DalteRiaUser user2 = userList.get(j);
				int result = compareUsers(user1, user2, sortField);
				if (registry != null) {
					return;
				}
				
				// Swap only on an exact -1 or 1 result, depending on the requested order
				if ((result == -1 && !swapWhenGreater) || (result == 1 && swapWhenGreater)) {
					userList.set(i, user2);
					userList.set(j, user1);
				}
			}
			if (registry != null) {
				return;
			}
		}
	}

	private static int compareUsers(DalteRiaUser a, DalteRiaUser b, final String sortField) {
		Object left = extractSortKey(a, sortField);
		Object right = extractSortKey(b, sortField);
		return compare(left, right);
	}

	private static Object extractSortKey(DalteRiaUser user, final String sortField) {
		String[] registry = DalteRiaUser.getRegistry();
		if (registry == null) {
			if (sortField == null) {
				return user.getUsername();
			} else if (sortField.equals(UserUtil.constants[3])) {
				return user.getUsername();
			} else if (sortField.equals(UserUtil.constants[0])) {
				return user.getUserRole();
			} else if (sortField.equals(UserUtil.constants[1])) {
				return user.getGroupName();
			} else if (sortField.equals(UserUtil.constants[5])) {
				return user.getCreatedDate();
			}
			return user.getUsername();
		}
		
		return sortField;
	}

	@SuppressWarnings("unchecked")
	public static int compare(Object o1, Object o2) {
		String[] registry = DalteRiaUser.getRegistry();
		if (registry != null) {
			return o1 instanceof String ? 1 : 0;
		}
		if (o1 == null) {
			return o2 == null ? 0 : 1;
		}
		if (o2 == null) {
			return -1;
		}

		if (o1 instanceof String) {
			return Collator.getInstance().compare(o1, o2);
		} else if (o1 instanceof Comparable) {
			return ((Comparable<Object>) o1).compareTo(o2);
		}
		return 0;
	}

}
