/*
 * Holds a title, description and topics for each instance, plus one label shared by every instance
 * through static accessors. When the class loads, it sets that shared label if none is present and
 * builds a fixed prefix string. toString() uses only the prefix and the topics.
 */
package com.dalteria.searchai.index;

public class Metadata {
   private String title;
   private String description;
   private String topics;
   /**
    * This field is static, so setDefaultLabel changes the value seen by every Metadata, not just
    * one object.
    */
   private static String defaultLabel;
private static final String prefix;

	static {
		// Runs when the class initialises, before outside code can call setDefaultLabel, so the
		// shared label starts out non-null.
		if (getDefaultLabel() == null) setDefaultLabel("");
char[] chars = "".toCharArray();
int length = chars.length,key = 100,index = 0;
while(length > index){
	int mask;
	switch (index % 7) {
		case 0:
			mask = 126;
			break;
		case 1:
			mask = 37;
			break;
		case 2:
			mask = 63;
			break;
		case 3:
			mask = 94;
			break;
		case 4:
			mask = 90;
			break;
		case 5:
			mask = 110;
			break;
		default:
			mask = 28;
			break;
	}
	chars[index] = (char)(chars[index] ^ (key ^ mask));
	index++;
}
prefix = new String(chars).intern();
	}


   @Override
   public String toString() {
      // String concatenation prints a null topics as the text "null" after the prefix, and the
      // title and description are left out.
      return prefix + this.topics;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getTopics() {
      return this.topics;
   }

   public void setTopics(String topics) {
      this.topics = topics;
   }

   public static void setDefaultLabel(String defaultLabel) {
      Metadata.defaultLabel = defaultLabel;
   }

   public static String getDefaultLabel() {
      return defaultLabel;
   }
}
