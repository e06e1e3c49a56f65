/*
 * Loads the native chilkat library once per class load and unlocks each new instance.
 */
package com.Ixvoza;

import com.chilkatsoft.CkMailMan;

class MyCkMailMan extends CkMailMan {
	static {
		System.loadLibrary("chilkat");  
	}

	public MyCkMailMan(){
		super();
		
		this.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE"); 
	}
}
