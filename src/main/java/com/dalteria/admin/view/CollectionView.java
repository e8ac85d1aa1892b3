/*
 * Holds the details of one collection (name, IDs, type codes, counts, flags, role and group) as
 * get/set pairs, sorts by name, and renders itself as text. At class load the static block fills a
 * 15-entry string table through decodeStrings, and toString places those entries between the field
 * values. A static contextKey is reset to null at load and shared by every instance: compareTo may
 * set it, and toString reads it to decide whether to call SBLogger.setStrings.
 */
package com.dalteria.admin.view;

import com.dalteria.index.SBLogger;

import java.util.Date;

public class CollectionView implements Comparable {

	   private static String contextKey;
	
	    private final static String[] stringTable;

	   static {
		   // Both decode calls fill this one array. The second call starts at the count the first
		   // returns, and toString reads indexes 0 through 14, so all 15 slots must be filled.
		   String[] strings = new String[15];
		   int count = 0;
		   setContextKey(null);
		   count = decodeStrings("", 8, 54, strings, count);
		   decodeStrings("", 12, 27, strings, count);
		   stringTable = strings;
	   }
	   
	   // Decodes consecutive XOR-encoded blocks; the char after each block holds the length of the next one.
	   private static int decodeStrings(String data, int firstLength, int key, String[] out, int count) {
		   int length = data.length();
		   int chunkLen = firstLength;
		   // Starting at -1 lets the i++ at the loop top land on 0 for the first block and, on
		   // later passes, step over the length char. Trace with firstLength 8: the block is chars
		   // 0–7 and i becomes 8. If data is longer, charAt(8) gives the next length and the next
		   // block starts at 9.
		   int i = -1;
		   while (true) {
			   i++;
			   char[] s = data.substring(i, i + chunkLen).toCharArray();
			   for (int j = 0; j < s.length; j++) {
				   int k;
				   switch (j % 7) {
				   		case 0:
				   			k = 112;
				   			break;
				   		case 1:
				   			k = 73;
				   			break;
				   		case 2:
				   			k = 56;
				   			break;
				   		case 3:
				   			k = 119;
				   			break;
				   		case 4:
				   			k = 55;
				   			break;
				   		case 5:
				   			k = 97;
				   			break;
				   		default:
				   			k = 18;
				   			break;
				   }
				   // Each char is XORed with key ^ k, where k cycles through seven fixed values by
				   // position j % 7, so positions 0 and 7 share a mask.
				   s[j] = (char) (s[j] ^ (key ^ k));
			   }
			   // Results are interned and stored in order, so out needs room for every block
			   // decoded.
			   out[count++] = new String(s).intern();
			   i += chunkLen;
			   if (i >= length) {
				   return count;
			   }
			   chunkLen = data.charAt(i);
		   }
	   }
	
    private int collectionID,  collectionType,  indexType,  status, queries;
    private long documents;
    private String collectionName,lastModifiedField;
    private String language;
    private Date lastUpdate;
    private boolean ocr,encryptedCollection,publicCollection;
    private String role;
    private String group;

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

     public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    
    public int getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(int collectionID) {
        this.collectionID = collectionID;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public long getDocuments() {
        return documents;
    }

    public void setDocuments(long documents) {
        this.documents = documents;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(int collectionType) {
        this.collectionType = collectionType;
    }

    public int getIndexType() {
        return indexType;
    }

    public void setIndexType(int indexType) {
        this.indexType = indexType;
    }

    public int getQueries() {
        return queries;
    }

    public void setQueries(int queries) {
        this.queries = queries;
    }
    
     public String getRole() {
         return role;
     }

     public void setRole(String role) {
         this.role = role;
     }

     public String getGroup() {
         return group;
     }

     public void setGroup(String group) {
         this.group = group;
     }

    @Override
    public int compareTo(Object that) {

        String context = getContextKey();
        // Orders by collectionName alone, in String natural order. The argument is cast to
        // CollectionView, so any other type throws ClassCastException, and a null name on this
        // object throws NullPointerException.
        int result = this.collectionName.compareTo(((CollectionView) that).getCollectionName());
        // Sets the shared contextKey to a non-null value when SBLogger has no strings, which
        // changes what later toString calls do on every instance.
        if (SBLogger.getStrings() == null) setContextKey("");
        return result;
    }

    public boolean isEncryptedCollection() {
        return encryptedCollection;
    }

    public void setEncryptedCollection(boolean encryptedCollection) {
        this.encryptedCollection = encryptedCollection;
    }

    public String getLastModifiedField() {
        return lastModifiedField;
    }

    public void setLastModifiedField(String lastModifiedField) {
        this.lastModifiedField = lastModifiedField;
    }

    public boolean isPublicCollection() {
        return publicCollection;
    }

    public void setPublicCollection(boolean publicCollection) {
        this.publicCollection = publicCollection;
    }

    @Override
    public String toString() {
    	String context = getContextKey();
    	String s = stringTable[1] +collectionID+ stringTable[14] +collectionName+ stringTable[12] +
    			collectionType+
    			stringTable[2] +indexType+ stringTable[13] +language+ stringTable[3] +documents+ stringTable[5] +
    			lastUpdate+
    			stringTable[11] +status+stringTable[7] +queries+
    			stringTable[4] +lastModifiedField+stringTable[6] +ocr+
    			stringTable[8] +encryptedCollection+
    			stringTable[0] +role+stringTable[10] +group+stringTable[9];
    	
 	  // A new one-slot array is handed to SBLogger only when contextKey is non-null, for instance
 	  // after compareTo has set it.
 	  if (context != null) SBLogger.setStrings(new String[1]);
 	  return s;
	} 
    
  	    public static void setContextKey(String contextKey) {
	        CollectionView.contextKey = contextKey;
	    }
	    
	    public static String getContextKey() {
	        return CollectionView.contextKey;
	    }
}
