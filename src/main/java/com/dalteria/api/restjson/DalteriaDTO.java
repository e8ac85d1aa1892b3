package com.dalteria.api.restjson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.index.SBLogger;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(Include.NON_NULL)
public class DalteriaDTO {

	private String licenseid;
	private String apikey;
	@JsonProperty("public")
	private boolean publicAccess = true;
	private boolean encrypt = false;

	@JsonProperty("rag-enabled")
	private boolean ragEnabled = false;

	@JsonProperty("kg-enabled")
	private boolean kgEnabled = false;

	@JsonProperty("auto-relevance")
	private Boolean autoRelevance; // Use Boolean instead of boolean

	private DocumentDTO document;
	public String getLicenseid() {
		return licenseid;
	}
	public void setLicenseid(String licenseid) {
		this.licenseid = licenseid;
	}
	public String getApikey() {
		return apikey;
	}
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public DocumentDTO getDocument() {
		return document;
	}
	public void setDocument(DocumentDTO document) {
		this.document = document;
	}

	@Override
	public String toString() {
		boolean checksEnabled = Validator.isChecksEnabled();
		StringBuilder builder = new StringBuilder();
		String str = builder.append(strings[9]).append(strings[4])
				.append(licenseid).append(strings[0]).append(apikey).append(strings[3])
				.append(strings[2]).append(strings[8])
				.append(document.getColname()).append(strings[6]).append(strings[1])
				.append(document.getUid()).append(strings[7]).append(strings[5]).toString();
		if (checksEnabled) {
			SBLogger.setStrings(new String[2]);
		}
		return str;
	}

	@JsonProperty("public")
	public boolean isIsPublic() {
		return publicAccess;
	}

	@JsonProperty("public")
	public void setIsPublic(boolean isPublic) {
		this.publicAccess = isPublic;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	@JsonProperty("rag-enabled")
	public boolean isRagEnabled() {
		return ragEnabled;
	}

	@JsonProperty("rag-enabled")
	public void setRagEnabled(boolean ragEnabled) {
		this.ragEnabled = ragEnabled;
	}

	@JsonProperty("kg-enabled")
	public boolean isKgEnabled() {
		return kgEnabled;
	}

	@JsonProperty("kg-enabled")
	public void setKgEnabled(boolean kgEnabled) {
		this.kgEnabled = kgEnabled;
	}

	@JsonProperty("auto-relevance")
	public Boolean getAutoRelevance() {
		return autoRelevance;
	}

	@JsonProperty("auto-relevance")
	public void setAutoRelevance(Boolean autoRelevance) {
		this.autoRelevance = autoRelevance;
	}

	private static final String[] strings;
	static {
		// the constants come in two encoded blocks of length-prefixed chunks
		String stringsInput = "".intern();
		int stringsLength = stringsInput.length();
		int stringsCount = 0;
		String[] stringsOutput = new String[10];
		char lengthToUse = '\u000b';
		int stringMaskChar = 56;
		boolean secondBlock = false;
		investLoop: for (int i = -1;;) {
			i++;
			char[] chars = stringsInput.substring(i, i + lengthToUse).toCharArray();
			for (int j = 0, counter = chars.length; j < counter; j++) {
				int xor = 117;
				switch (j % 7) {
				case 0:
					xor = 32;
					break;
				case 1:
					xor = 32;
					break;
				case 2:
					xor = 75;
					break;
				case 3:
					xor = 111;
					break;
				case 4:
					xor = 95;
					break;
				case 5:
					xor = 117;
					break;
				case 6:
					xor = 117;
					break;
				}
				chars[j] = (char) (chars[j] ^ (stringMaskChar ^ xor));
			}
			String string = new String(chars).intern();
			stringsOutput[stringsCount++] = string;
			i += lengthToUse;
			if (i < stringsLength) {
				lengthToUse = stringsInput.charAt(i);
			} else if (!secondBlock) {
				secondBlock = true;
				stringsInput = "".intern();
				stringsLength = stringsInput.length();
				lengthToUse = '\n';
				stringMaskChar = 103;
				i = -1;
			} else {
				break investLoop;
			}
		}
		strings = stringsOutput;
	}
}
