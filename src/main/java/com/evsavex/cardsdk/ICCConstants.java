/*
 * Constants for a contact card session: step codes, reader framing values, slot numbers, buffer
 * and card-number limits, the select command header, the payment system directory name, the tags
 * GetSFI_FromDDF walks, and a default list of application identifiers.
 */
package com.evsavex.cardsdk;

public class ICCConstants {
	/**
	 * Steps 0x01 to 0x0B and 0x18 are distinct values; ICC_STEP_END is 0xFF, unlike the 0x10 end
	 * step in NfcConstants.
	 */
	public static final int ICC_STEP_ICC_POWER_OFF				= 0x01;
	public static final int ICC_STEP_ICC_POWER_ON				= 0x02;
	public static final int ICC_STEP_SELECT_PSE					= 0x03;
	public static final int ICC_STEP_READ_RECORD				= 0x04;
    public static final int ICC_STEP_READ_RECORD_BACK			= 0x05;
    public static final int ICC_STEP_SELECT_FILE_BACK			= 0x06;
    public static final int ICC_STEP_SELECT_PSE_BACK			= 0x07;
    public static final int ICC_STEP_READ_RECORD_PES_BACK		= 0x08;
    public static final int ICC_STEP_CUSTOM						= 0x18;
    public static final int ICC_STEP_GET_VERSION				= 0x09;
    public static final int ICC_STEP_SET_BDRATE					= 0x0A;
    public static final int ICC_STEP_SET_MAG_BDRATE				= 0x0B;
	public static final int ICC_STEP_END						= 0xFF;
	
	private ICCConstants() {
		
	}
	
    public final static char GC_HT_CMD_HEAD = 0xAA;
    public final static char GC_HT_CMD_LEN = 10;
    
    public final static char ICC_SLOT_HT = 0x00;
    public final static char ICC_SLOT_UART0 = 0x01;
    public final static char ICC_SLOT_UART1 = 0x02;
    
    public final static char ICC_CMD_TRANSFER = 0x6F;
    
    
    public final static int MAXBUFFERLEN = 512;
	public final static int MAXHTCMDLEN = 10;
	/**
	 * Same bounds as the card-number limits in NfcConstants.
	 */
	public final static int IC_CARD_NUMBER_MAX_LEN = 20;
	public final static int IC_CARD_NUMBER_MIN_LEN = 8;
	
	/**
	 * Class, instruction and parameter bytes of a select by name; the length and name bytes are
	 * not included.
	 */
	public final static char SELECT_CMD[] = {0x00, 0xA4, 0x04, 0x00};
	/**
	 * A 14-char name with no length prefix, so the sender supplies the length itself.
	 */
	public final static char PSE[]        = "1PAY.SYS.DDF01".toCharArray();
	
	public final static char ICC_TAG_FCI       = 0x6F;
	public final static char ICC_TAG_DF_NAME   = 0x84;
	public final static char ICC_TAG_FCI_DATA  = 0xA5;
	public final static char ICC_TAG_SFI       = 0x88;

	/**
	 * Rows differ in length: the first four hold 8 bytes and the other eight hold 7, so code must
	 * use each row's own length.
	 */
	public final static char DefAidList[][] = {
	                                                 {0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01},  //PBOC
	                                                 {0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x02},  //PBOC
	                                                 {0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x03},
	                                                 {0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x06},  //PBOC
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10},  //VISA
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x03, 0x20, 0x10},
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x03, 0x20, 0x20},
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x03, 0x80, 0x10},
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10},  //MASTERCARD
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x04, (char)0x99, (char)0x99},
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x04, 0x30, 0x60},
	                                                 {0xA0, 0x00, 0x00, 0x00, 0x04, 0x60, 0x00}
	                                             };
}
