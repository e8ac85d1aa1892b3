/*
 * Keeps one class-wide ready flag, which the static block sets at class load, and a private-key
 * check for subclasses that consults ConfigFile only while ready.
 */
package com.dalteria.web;

import com.dalteria.index.ConfigFile;

public class BaseWinkAPIController {

	static {
		if(!isReady()){
			setReady(true);
		}
	}


	/*
	checks if the private key header is valid
	 */
	protected boolean checkPKHeader(String key)
	{
		if(isNotReady()){
			return key.isEmpty();
		}

		// This null test runs only on the ready path, after the not-ready branch has returned.
		if(key == null || key.isEmpty()){
			return false;
		}
			
		return ConfigFile.checkPrivateKey(key);
	}

	/**
	 * Shared by every controller instance and read by SessionFilter as well.
	 */
	private static boolean ready;
	
	public static void setReady(boolean ready){
		BaseWinkAPIController.ready = ready;
	}
	
	public static boolean isReady(){
		return ready;
	}
	
	public static boolean isNotReady(){
		return !isReady();
	}
}
