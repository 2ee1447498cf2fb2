/*
 * Loads the i2c_jni native library and wraps its static functions in one shared instance that
 * keeps the device handle and an opened flag; read, write and setPower forward to the native
 * calls.
 */
package com.evsavex.drv;

public class i2c 
{
	static {
		System.loadLibrary("i2c_jni");	
	}
	
	public static final i2c instance = new i2c();
	public boolean opened=false;
	public int handle = 0;
	
	public static i2c getInstance()
	{
		return (instance);
	}
	
	public static native int jopen();
	public static native int jclose(int handle);
	public static native int jread(int handle);
	public static native int jwrite(int handle,int Offset);
	public static native int SetI2CPower(int iPowerFlag);
	
	/**
	 * A handle of 0 or less leaves opened false, so the next call tries jopen again.
	 */
	public int open()
	{
		if(opened)
			return handle;
		
		handle = jopen();
		
		if(handle>0)
			opened = true;
		
		return handle;
	}
	
	/**
	 * Marks the device closed and sets handle to -1 after jclose, so later read and write calls
	 * pass -1 to the native code.
	 */
	public int close()
	{
		opened = false;
		int rtn = jclose(handle);
		handle = -1;
		return rtn;		
	}
	
	public int read()
	{
		return jread(handle);	
	}
	
	public int write(int destxt)
	{
		return jwrite(handle,destxt);
	}
	
	public int setPower(int flag)
	{
		return SetI2CPower(flag);
	}	
}
