/*
 * Builds a SELECT command APDU for a card application and walks BER-TLV record data to pull out
 * the application name and the card number. GetCardNO_II steps through a 0x70 or 0x77 template. It
 * uses dspCmdTag and GetTagLen to size each known tag so it can jump from one element to the next,
 * and falls back to one-byte steps when a tag is unknown or does not fit. A tag 0x57 value is cut
 * at its separator nibble by get57_D_CutUp and stored in the shared NfcConstants.ICCNo_From57,
 * while a tag 0x5A value is converted and returned. GetADF_FromRecord finds the 0x4F name inside a
 * 0x70/0x61 record.
 */
package com.evsavex.cardsdk;

import android.util.Log;

public class SmartCardOperation
{
	/*
	ADF选择命令
	Lc：ADF名称的长度
	Data：ADF 的名称
	Le：00H
	*/	
	private static final char[] SELECT_CMD = {0x00, 0xA4, 0x04, 0x00};
	/*
	0x57 二磁道数据
	0x5a 应用主账号
	0X5F20 持卡人姓名
	0X5F24 应用失效日期
	0X5F25 应用生效日期
	0X5F28 发卡行国家代码
	0X5F30 服务码
	0X5F34 应用主账号序列号
	0X61 应用模板
	0X8C CDOL1
	0X8D CDOL2
	0X8E CVM 列表
	0X8F 认证中心公钥索引
	0X90 IssuerPublicKeyCertificate
	0X92 IssuerPublicKeyRemainder
	0X93 签名后静态应用数据
	0X94 应用文件定位器（AFL）
	0X97 TDOL
	0X9F05 应用自定义数据
	0X9F08 应用程序版本号
	*/
	private static final char[][] TAG_70_77 = {	{ 0x57 }, 
												{ 0x5a }, 			
												{ 0x5F, 0x20 }, 	
												{ 0x5F, 0x24 },
												{ 0x5F, 0x25 },
												{ 0x5F, 0x28 }, 
												{ 0x5F, 0x30 },
												{ 0x5F, 0x34 }, 
												{ 0x61 }, 
												{ 0x8C }, 
												{ 0x8D }, 
												{ 0x8E }, 
												{ 0x8F },
												{ 0x90 },
												{ 0x92 }, 
												{ 0x93 },
												{ 0x94 }, 
												{ 0x97 }, 
												{ 0x9F, 0x05 },
												{ 0x9F, 0x08 } 
												};
	/**
	 * Number of tags in TAG_70_77; dspCmdTag tries them in table order and stops at the first
	 * match.
	 */
	private static final int TAG_LEN = TAG_70_77.length;											
	private static final String TAG = "[SmartCardOperation]";	
	private static SmartCardOperation instance = null;
	/**
	 * Creates the object on the first call and returns that same object afterwards; the class's
	 * other methods are static and do not use it.
	 */
	public static SmartCardOperation getInstance() 
	{
		if (instance == null) 
		{
			instance = new SmartCardOperation();
		}
		return instance;
	}
	/**
	 * Lays out the header, the Lc byte, the name bytes and a trailing Le of 0x00, then hands the
	 * array to the CR1502 writer; for a 7-byte name nlen is 4 + 7 + 2 = 13 and the Lc byte at
	 * index 4 holds 7.
	 */
	public static void setSelectFile(char[] adf)
	{
		int nlen = SELECT_CMD.length + adf.length + 2;
		char[] sendOrder = new char[nlen];
		
		int p = 0;
		for (int i = 0; i < SELECT_CMD.length; i++)
		{
			sendOrder[p++] = SELECT_CMD[i];
		}
		
		sendOrder[p++] = (char) adf.length;
		
		for (int i = 0; i < adf.length; i++)
		{
			sendOrder[p++] = adf[i]; 
		}
		
		sendOrder[p++] = 0x00;
		
		CR1502Operation.getInstance().CR1502_writeCPU(sendOrder);
	}
	
	/**
	 * Returns how many leading bytes of the tag 0x57 value come before the 0xD separator nibble: a
	 * byte with high nibble D ends the count before it, and a byte with low nibble D is counted
	 * itself. For 12 34 56 78 D1 the result is 4, while for 12 34 5D it is 3 and so rejected. A
	 * count outside 4 to 10 gives 0, and with no separator the whole buffer length is tested.
	 */
	private static int get57_D_CutUp(char[] buf)
	{
		int pos = 0;
		for (pos = 0; pos < buf.length; pos++)
		{
				if ((buf[pos] & 0xF0) == 0xD0)
				{
					break;
				}
				if (((buf[pos] & 0x0F) == 0x0D))
				{
					pos ++;
					break;
				}
		}
		if (pos >=4 && pos <= 10)
		{
			return pos;
		}
		return 0;
	}
	
	/**
	 * Needs tmp[0] to be the 0x70 or 0x77 template tag and reads one-byte lengths only. The tag
	 * 0x57 card number is only a side effect on NfcConstants.ICCNo_From57; a tag 0x5A value of 4
	 * to 10 bytes that converts is what gets returned, and null means none was found.
	 */
	public static char[] GetCardNO_II(char[] tmp)
	{		
		int length = tmp.length;
		if ((tmp[0] == 0x70) || (tmp[0] == 0x77))
		{
			int i = 2;		// past the template's tag and length
			while (i < length -1)
			{
				// Total size of the element at i (tag bytes, one length byte, value), or 0 when
				// the tag is unknown or would run past the end; e.g. 5F 20 with length 0x1A gives
				// 26 + 2 + 1 = 29.
				int offset = dspCmdTag(tmp, i, length);
		
				if (tmp[i] == 0x57)		//goto TAG_57
				{
					if (tmp[i + 1] <= 19)
					{
						int len = tmp[i + 1];
						
						// A value running past the array end is treated as a false match, and
						// scanning moves on by one byte.
						if(i + len +2 > length)
						{
							i++;
							continue;
						}
						char[] buff57 = new char[len];
						System.arraycopy(tmp, i + 1 + 1, buff57, 0, len);// extract '57' tag data from REC_DATA_AND_0X90
						int cut57 = get57_D_CutUp(buff57);
						if(cut57>0)
						{
							char[] sCardNo = CommonUtils.ChangeHex2Char_II(buff57, cut57);
							if(sCardNo!=null)
							{
								Log.v(TAG, "Tag 57 card number, " + sCardNo.length + " digits");
								NfcConstants.ICCNo_From57 = sCardNo;	// set '57' tag ICCNO to NfcConstants.ICCNo_From57
							}else
							{
								i++;
								continue;
							}
						}else
						{
							i++;
							continue;
						}
					
					}
				}			
				
				// After a stored 0x57 value, control falls through here and into the else branch,
				// which jumps over the whole 0x57 element.
				if (tmp[i] == 0x5A)
				{
					if (tmp[i + 1] >= 4)
					{
						int len = tmp[i + 1];
						if(len < 4 || len >10)
						{
							i= i + 1;
							continue;
						}
						if(i + len +2 > length)
						{
							i++;
							continue;
						}
						char[] iccNoBuff = new char[len];
						System.arraycopy(tmp, i + 1 + 1, iccNoBuff, 0, len);
						char[] sCardNo = CommonUtils.ChangeHex2Char_II(iccNoBuff, len);
						
						if (sCardNo != null)
						{
							Log.v(TAG, "IC Card NO, " + sCardNo.length + " digits");							
							return sCardNo;
						}									
					}
				}
				else
				{
					if (offset > 0)
					{
						// Lands one byte short because the i++ below completes the jump: with
						// offset 29 at i = 2, i becomes 30 and then 31, the next tag.
						i = i + offset - 1;
					}
				}
				i++;
			}
		}
		return null;
	}
	/**
	 * Same scan as the one-argument overload, but the template tag is expected at index instead of
	 * at 0, so a record can be read from inside a larger buffer.
	 */
	public static char[] GetCardNO_II(char[] tmp,int index)
	{		
		int length = tmp.length;
		int i=index;
		if ((tmp[i] == 0x70) || (tmp[i] == 0x77))
		{
			i += 2;		// past the template's tag and length
			while (i < length -1)
			{
				int offset = dspCmdTag(tmp, i, length);
		
				if (tmp[i] == 0x57)		//goto TAG_57
				{
					if (tmp[i + 1] <= 19)
					{
						int len = tmp[i + 1];
						
						if(i + len +2 > length)
						{
							i++;
							continue;
						}
						char[] buff57 = new char[len];
						System.arraycopy(tmp, i + 1 + 1, buff57, 0, len);// extract '57' tag data from REC_DATA_AND_0X90
						int cut57 = get57_D_CutUp(buff57);
						if(cut57>0)
						{
							char[] sCardNo = CommonUtils.ChangeHex2Char_II(buff57, cut57);
							if(sCardNo!=null)
							{
								Log.v(TAG, "Tag 57 card number, " + sCardNo.length + " digits");
								NfcConstants.ICCNo_From57 = sCardNo;	// set '57' tag ICCNO to NfcConstants.ICCNo_From57
							}else
							{
								i++;
								continue;
							}
						}else
						{
							i++;
							continue;
						}
					
					}
				}			
				
				if (tmp[i] == 0x5A)
				{
					if (tmp[i + 1] >= 4)
					{
						int len = tmp[i + 1];
						if(len < 4 || len >10)
						{
							i= i + 1;
							continue;
						}
						if(i + len +2 > length)
						{
							i++;
							continue;
						}
						char[] iccNoBuff = new char[len];
						System.arraycopy(tmp, i + 1 + 1, iccNoBuff, 0, len);
						char[] sCardNo = CommonUtils.ChangeHex2Char_II(iccNoBuff, len);
						
						if (sCardNo != null)
						{
							Log.v(TAG, "IC Card NO, " + sCardNo.length + " digits");							
							return sCardNo;
						}									
					}
				}
				else
				{
					if (offset > 0)
					{
						i = i + offset - 1;
					}
				}
				i++;
			}
		}
		return null;
	}
	
	/**
	 * Tries each table tag at offset and turns the first match's length byte into the element's
	 * full size; a length byte of 0 reads as no match, so the next table entry is tried.
	 */
	private static int dspCmdTag(char[] buf, int offset, int max)

	{
		int rtnVal = 0;
		for (int it = 0; it < TAG_LEN; it++)
		{
			int len = GetTagLen(buf, offset, TAG_70_77[it], TAG_70_77[it].length);
				
			if (len != 0) 
			{
				rtnVal = len + TAG_70_77[it].length + 1;
				// Returning 0 here makes callers step one byte instead of jumping beyond max.
				if ((offset + rtnVal) > max)
				{
					rtnVal = 0;
				}
				break;
			}
		}
		return rtnVal;
	}
	
	/**
	 * Returns the byte right after the tag bytes at offset as the length, or 0 if any tag byte
	 * differs or the buffer ends first; taglen is how many tag bytes to compare.
	 */
	private static int GetTagLen(char[] buf, int offset, char[] tag, int taglen)
	{
		int i = 0;
		for (i = 0; i < taglen; i++) 
		{
			if (offset + i >= buf.length || buf[offset + i] != tag[i])
			{
				break;
				
			}
		}
		if (i == taglen && offset + i < buf.length)
		{
			return buf[offset + i];
		}
		return 0;
	}
	
	/**
	 * Scans from index for a 0x70 byte followed two bytes later by 0x61 and two more by 0x4F, and
	 * copies the 0x4F value. For 70 xx 61 xx 4F 07 at index, len is 7 and bytes index+6 to
	 * index+12 are returned; null comes back if no such chain is found or the value overruns tmp.
	 */
	public static char[] GetADF_FromRecord(char[] tmp, int index) 
	{
		int length = tmp.length;
		int i = index;
		while (i < length)
		{
			if (tmp[i] == 0x70) 
			{
				Log.v(TAG, "tag 0x70");
				i += 2;
				if (i < length && tmp[i] == 0x61) 
				{
					Log.v(TAG, "tag 0x61");
					i += 2;
					if (i + 1 < length && tmp[i] == 0x4F) 
					{
						Log.v(TAG, "tag 0x4f");
						int len = tmp[i + 1];
						int k = i + 1 + 1;
						if (k + len > length)
						{
							return null;
						}
						char[] ADF = new char[len];
						for (int j = 0; j < len; j++) 
						{
							ADF[j] = tmp[k];
							Log.v(TAG, "" + Integer.toHexString(tmp[k]));
							k++;
						}
						return ADF;
					}
				}
			}
			// When the chain breaks, i has already moved past the tags it checked, and scanning
			// resumes from there.
			i++;
		}
		return null;
	}	
}
