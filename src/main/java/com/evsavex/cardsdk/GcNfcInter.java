/*
 * Callback contract: one method reports a status, the other command data.
 */
package com.evsavex.cardsdk;

public interface GcNfcInter {
    void sendStatus_ToMain(byte flag, boolean fromHT, char[] returnData);
    void sendT_CL_Data(char cmd, char[] CPUBuf);
}
