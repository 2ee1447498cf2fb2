/*
 * Static helpers for card and magnetic-track data held as char arrays, one byte per char: hex text
 * for logs, packed-digit expansion, a checksum sum, a tag walk for an SFI in a select response,
 * and track parsing by sentinel and separator characters. None keeps state; each method works only
 * on the arrays and indexes passed in.
 */
package com.evsavex.cardsdk;

import android.util.Log;

public class CommonUtils {
	private final static String TAG = "[CommonUtils]";
	/**
	 * Uses only the low 8 bits of each of the first len chars, each as a space plus two lowercase
	 * hex digits, so {0x0A, 0x1F3} gives " 0a f3".
	 */
	public static String byte2hex(char[] b, int len) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < len; n++) { 
			stmp=Integer.toHexString(b[n] & 0XFF);
			if (stmp.length()==1) {
				hs=hs+" 0"+stmp;
			} else {
				hs=hs+" "+stmp;
			}
		}
		return hs;
    }
	
	/**
	 * Each char holds two decimal digits, high nibble first, turned into ASCII '0'..'9'. A
	 * non-digit high nibble gives null; a non-digit low nibble in the last char drops that final
	 * digit, so {0x12, 0x3F} gives "123", but anywhere else it gives null.
	 */
	public static char[] ChangeHex2Char_II(char[] hex, int len) {  
		if (hex == null || len <= 0) {
			return null;
		}
	    char[] digits = new char[len*2];
	    for (int i = 0, k = 0; i < len; i++) {
	    	//处理高4位  
	        char c = hex[i];
	        int x = c >> 4;
	        if (x < 0 || x > 9) {
	            return null;
	        }
	        digits[k] = (char) (x + 48);  //0x30
	        k++;
	        
	    	//处理低4位  
	        x = c & 0x0F;
	        if (x < 0 || x > 9) {
	            if (i+1 == len) {
	                //结尾，抛弃尾部
	            	char[] trimmed = new char[digits.length-1];
	            	System.arraycopy(digits, 0, trimmed,0, trimmed.length);
	            	return trimmed;
	            } else {
	                //非结尾，中间出现
	            	return null;
	            }
	        }
	        digits[k] = (char) (x + 48);  //0x30
	        k++;
	    }
	    return digits;
	}
	
	/**
	 * Sums the elements from index len to the end of the buffer, not the first len: a buffer of 5
	 * with len 3 sums [3] and [4]. Returns -1 for a null buffer or negative len.
	 */
	public static int GCHTCheck(char[] buffer, int len) {
        int check = 0;

        if (buffer == null || len < 0)
            return -1;

        for (int i = len; i < buffer.length; i++) {
            check += buffer[i];
        }

        return check;
    }
	
	/**
	 * On each 0x6F it steps past tag and length to expect 0x84, skips that name by its length byte
	 * to expect 0xA5, steps two more to expect 0x88 with length 1, and returns the byte after it;
	 * these jumps also move the scan position. Returns 0 when nothing matches.
	 */
	public static char GetSFI_FromDDF(char[] FCIBuffer, int baseAdd) {
        int i, index = 0;

        for (i = baseAdd; i < FCIBuffer.length; i++) {
            //查找6f
            if (FCIBuffer[i] == ICCConstants.ICC_TAG_FCI) {
                //tag+udl
                i += 2;
                //84
                if (FCIBuffer[i] == ICCConstants.ICC_TAG_DF_NAME) {
                    //tag+udl
                    index = i + FCIBuffer[i + 1] + 2;
                    //找a5
                    if (FCIBuffer[index] == ICCConstants.ICC_TAG_FCI_DATA) {
                        i = index + 2;
                        //找88
                        if (FCIBuffer[i] == ICCConstants.ICC_TAG_SFI) {
                            if (FCIBuffer[i + 1] == 1) {
                                return FCIBuffer[i + 2];
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The sentinel search takes one off len2 for each char skipped, and fewer than 2 left means no
     * track; the XOR then runs from the sentinel to index OutLen-4 and must equal the char at
     * OutLen-3.
     */
    public static boolean checkMagBcc(char[] MagTrackData, int checkStart, int OutLen) {
        int len2 = OutLen;
        int xor = 0;
        int     index;
        String strLog = "";

        Log.v(TAG, "First data:" + MagTrackData[checkStart] + " Total len:" + OutLen);

        // skip to the start sentinel of the track
        while (len2 > 0 && (MagTrackData[checkStart] != '%') && (MagTrackData[checkStart] != ';') && (MagTrackData[checkStart] != '+')) {
            checkStart++;
            len2--;   
        }
        Log.v(TAG, "Find track head: " + checkStart + " head:" + MagTrackData[checkStart] + " len2:" + len2);

        if (len2 < 2) {
            Log.v(TAG, "[ICC]No find head of track");
            return false;			
        }

        for (index = checkStart; index < OutLen - 3; index++) {
        	strLog+=""+Integer.toHexString(MagTrackData[index])+" ";
            xor ^= MagTrackData[index];
        } 
        
        Log.v(TAG, "Len"+len2+"Data:"+strLog);
        Log.v(TAG, "[ICC]" + "check=" + xor + ";data=" + MagTrackData[index]);

        if (xor == MagTrackData[index]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the chars after the first 0xFE found from Start; the stop index is Len-3 less the
     * chars skipped to reach it, so Start 0, Len 10 and the marker at 2 copy [3] and [4]. The rest
     * of the array stays zero.
     */
    public static char[] GetMagData(char[] inData, int Start, int Len) {
        int index1 = 0, index2 = 0;
        int len = Len - Start;
        char[] Magdata = new char[len];
        index1 = Len-1;

        while ((inData[Start] != 0xFE)) 
        {
            Start++;
            index1--;
        }   

        index1 -= 2;

        for (index2=0,Start = Start + 1; Start < index1; Start++,index2++)
        {
           Magdata[index2] = inData[Start];
        }

        return Magdata;
    }

    /**
     * Returns the chars between the first ';' and the next '=', or null when no '=' follows a ';'.
     */
    public static char[] GetCardNumber(char[] MagTrackData, int OutLen) {
        int index = 0;		
        char[] TrackData = new char[OutLen];
        char[] TrackNumData = new char[128];
        char[] Return_data = null;
        boolean bTr1Fill = false;
        
        for (int i = 0; i < OutLen; i++) {
        	TrackData[i] = MagTrackData[i];

            if (bTr1Fill) {
            	if (TrackData[i] == '='){
                    Return_data = new char[index];
                    for (int j = 0; j < index; j++) {
                        Return_data[j] = TrackNumData[j];
                    }
                    return Return_data;
                }

            	TrackNumData[index] = TrackData[i];
                index++;
            }

            if (TrackData[i] == ';') {
            	bTr1Fill = true;
            }
        } 

        return Return_data;
    }
}
