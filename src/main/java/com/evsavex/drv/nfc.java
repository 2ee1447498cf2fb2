/*
 * Loads the nfc_jni_v1.3 native library and exposes its functions through one shared instance that
 * tracks the handle from init and whether opening succeeded; read and write pass that handle along
 * with a length.
 */
package com.evsavex.drv;

public class nfc {
	static {
		System.loadLibrary("nfc_jni_v1.3"); 	  	 
	 }
	
	public static final nfc instance = new nfc();
	public boolean opened=false;
	public int handle = 0;
	
	public static nfc getInstance()
	{
		return (instance);
	}	
	public static native int init();
	public static native char[] jread(int handle,int length);
	public static native int jwrite(int handle,char[] data,int length);
	public static native int SetNFCPower(int iPowerFlag);
	public static native int jclose(int handle);
	
	/**
	 * Calls init only while not opened, and sets opened only when the handle is positive, so a
	 * failed open is retried next time.
	 */
	public int open()
	{
		if(opened)
			return handle;
		
		handle = init();
		
		if(handle>0)
			opened = true;
		
		return handle;
	}
	
	public char[] read(int len)
	{
		return jread(handle,len);	
	}
	
	public int write(char[] data,int len)
	{
		return jwrite(handle,data,len);
	}
	
	public int setPower(int flag)
	{
		return SetNFCPower(flag);
	}
	
	/**
	 * Clears opened but keeps handle, so a later open calls init again and replaces it.
	 */
	public int close()
	{
		opened = false;
		
		return jclose(handle);		
	}
}
