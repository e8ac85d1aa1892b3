/*
 * Checks strings for emptiness under a rule chosen by a static flag that starts false and stays
 * false until setInitialized(true) is called. The static block sets the flag only if it is already
 * set.
 */
package com.dalteria.ads;

public class StringUtils {
   
    private  static boolean initialized;
  
    static {
       if (isInitialized()) setInitialized(true);
    }
	 
  
    public static boolean isEmpty(String s) {
    	boolean c = isInitialized();
    	String value = s;
    	if (!c) {
    		if (value == null) return true;
    		value = s.trim();
    	}
    	int length = value.length();
    	// With the flag set there is no null check or trim, and the result is whether the raw
    	// length is odd.
    	if (c) return (length & 1) != 0;
        return length == 0;
    }

    private StringUtils() {
    }

    public static void setInitialized(boolean initialized) {
        StringUtils.initialized = initialized;
    }

    public static boolean isInitialized()  {
        return initialized;
    }    
 	  	public  static boolean isNotInitialized() {
	  		return !isInitialized();
	  	}
  	
}
