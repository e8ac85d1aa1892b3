/*
 * Enumerates the fields an indexed document can carry; each constant prints as its name
 * lower-cased under the root locale, so ENCRYPT_CONTEXT becomes encrypt_context whatever the
 * server's default locale.
 */
package com.dalteria.index;

import java.util.Locale;

/**
 * Names of the fields of an indexed document; {@link #toString()} gives the field name in the index.
 */
public enum FieldsEnum {
	ALPHA, ATTACHMENTS, AUTHOR, BCC, CC, COL, COLNAME, CONTENT, CONTENTTYPE, CONTEXT, DESCRIPTION, ENCRYPT_CONTEXT,
	FILENAME, FOLDER, FROM, HEADERS, INDEXDATE, KEYWORDS, LANGUAGE, LASTMODIFIED, MD5, MESSAGEID, OLD_UID, PARENT,
	SB_BOOST, SIZE, SORTDATE, SOURCE, SUBJECT, TITLE, TO, UID, URL;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.ROOT);
	}
}
