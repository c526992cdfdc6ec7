/*
 * Callback base with no-op defaults; subclasses override onSuccess or onFailed as needed.
 */
package com.socdm.d.adgeneration;

public abstract class ADGNofityListener{
	public void onSuccess(){}
	public void onFailed(String arg){}
	
   public ADGNofityListener() {
   }
}
