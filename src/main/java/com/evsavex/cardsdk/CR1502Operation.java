/*
 * Frames a payload for the reader and passes it to the nfc driver's write through one lazily
 * created instance: six fixed header chars, the payload length low byte first, the payload, then a
 * 16-bit checksum. The frame is logged when NfcConstants.bOpenDebug is set and written only when
 * NfcConstants.isHTNfc is false.
 */
package com.evsavex.cardsdk;

import android.util.Log;

import com.evsavex.drv.nfc;

public class CR1502Operation {
	private final static String TAG = "[CR1502Operation]";
	private nfc mNfc;
	private static CR1502Operation instance;
	
	private CR1502Operation() {
		mNfc = nfc.getInstance();
	}
	
	public static CR1502Operation getInstance() {
		if (instance == null) {
			instance = new CR1502Operation();
		}
		return instance;
	}
	
	public void CR1502_writeCPU(char[] send_data){
	    char sendCmdBuf[] = new char[send_data.length+10];
	    char CA02_TransferCmd[] = { 0x02, 0x00, 0x04, 0x06, 0x48, 0x00 };

	    int nCmdLength = send_data.length;
	    char   check = 0;

        for (int i = 0; i < CA02_TransferCmd.length; i++) {   
            sendCmdBuf[i] = CA02_TransferCmd[i];
        }
        sendCmdBuf[CA02_TransferCmd.length] = (char)(nCmdLength & 0xFF);
        sendCmdBuf[CA02_TransferCmd.length+1] = (char)((nCmdLength & 0xFF00) >> 8);
        for (int i = 0; i < nCmdLength; i++) {   //APDU command
            sendCmdBuf[i+CA02_TransferCmd.length+2] = send_data[i];
        }        
        int sendLen = send_data.length+8;
        //重新计算校验
        check = 0;
        for (int i = 0; i < sendLen; i++) {   
            check += sendCmdBuf[i];
        } 
        // check is a char, so the sum wraps at 16 bits and its complement is stored low byte
        // first; a 5-char payload gives sendLen 13, checksum at 13 and 14, and 15 chars sent,
        // exactly the len+10 buffer.
        check = (char)(~check & 0xFFFF);
        //填充校验 
        sendCmdBuf[sendLen] = (char)(check & 0xFF);
        sendCmdBuf[sendLen+1] =  (char)((check & 0xFFFF) >> 8);

        sendLen += 2;

        if (NfcConstants.bOpenDebug)
			Log.d(TAG, "write:" + CommonUtils.byte2hex(sendCmdBuf, sendLen));
		if (!NfcConstants.isHTNfc) {
			mNfc.write(sendCmdBuf, sendLen);
		}
	}
}
