/*
 * Constants for the contactless side: step codes, addressing and command-class values, tag types
 * with their block and byte sizes, reader framing values and action codes. It also holds three
 * mutable statics that act as shared global state: bOpenDebug and isHTNfc are read by
 * CR1502_writeCPU, and ICCNo_From57 is a public array slot.
 */
package com.evsavex.cardsdk;

public final class NfcConstants {
    public final static String Version="";
    /**
     * Non-final, so it can be switched at run time; CR1502_writeCPU logs each frame in hex only
     * while it is true.
     */
    public  static boolean bOpenDebug = false;
    /**
     * Fixed at compile time and separate from bOpenDebug.
     */
    public final static boolean GC_NFC_DEBUG = true;
    /**
     * Eight, the count of chars CR1502_writeCPU places before the payload, though that method does
     * not read it.
     */
    public final static int  NFC_CMD_HEAD_LEN = 8;

    //step
    public final static int STEP_AUTO_DET						= 0x00;
    public final static int STEP_PWD_AUTH						= 0x01;
    public final static int STEP_WRITE_MF0						= 0xF2;
    public final static int STEP_READ_MF0						= 0xF9;

    public final static int LocalAddr							= 0x02;
    public final static int SlotIndex							= 0x00;
    public final static int SMCSeq								= 0x00;

    public final static int CMD_CLASS_CTRL                      = 0x00;
    public final static int CMD_CLASS_MIFARE                    = 0x02;
    public final static int CMD_CLASS_PICC                      = 0x06;

    public final static int MF0_DATA_LEN                           = 4;
    public final static int MF1_DATA_LEN                   = 16;

        //Contactless CPU steps

        public final static int ICC_STEP_RATS						= 0x03;
        public final static int ICC_STEP_READ_RECORD				= 0x04;
        public final static int ICC_STEP_READ_RECORD_BACK			= 0x05;
		public final static int ICC_STEP_SELECT_FILE_BACK			= 0x06;
		public final static int ICC_STEP_SELECT_PSE_BACK			= 0x07;
		public final static int ICC_STEP_READ_RECORD_PES_BACK		= 0x08;
        public final static int ICC_STEP_END						= 0x10;

    public final static int GC_NFC_DEFAULT_TYPE                  = 0x00;
    public final static int GC_NFC_NTAG_213_TYPE                 = 0x01;
    public final static int GC_NFC_NTAG_215_TYPE                 = 0x02;
    public final static int GC_NFC_NTAG_216_TYPE                 = 0x03;
    /**
     * These reuse 0x01 and 0x02, the same values as the 213 and 215 tag types, so a value alone
     * cannot tell them apart.
     */
    public final static int GC_NFC_S                             = 0x01;
    public final static int GC_NFC_D                             = 0x02;

    public final static int GC_NTAG213_LOGIC_BLOCKS                  = 10;
    public final static int GC_NTAG215_LOGIC_BLOCKS                  = 33;
    public final static int GC_NTAG216_LOGIC_BLOCKS                  = 57;
    public final static int GC_ULTRALIGHT_LOGIC_BLOCKS               = 4;
    public final static int GC_NTAG213_MAX_BYTES                     = 144;
    public final static int GC_NTAG215_MAX_BYTES                     = 504;
    public final static int GC_NTAG216_MAX_BYTES                     = 888;
    public final static int GC_ULTRALIGHT_MAX_BYTES                  = 48;


    //命令定义
    public final static int GC_HT_CMD_LEN = 10;
    public final static int GC_HT_CMD_HEAD = 0xAA;
    public final static int ICC_SLOT_HT = 0x00;
    public final static int ICC_SLOT_UART0 = 0x01;
    public final static int ICC_SLOT_UART1 = 0x02;
    public final static int ICC_CMD_TRANSFER = 0x6F;

    //nfc action define
    public final static int NFC_ACTION_RESET                = -2;
    public final static int NFC_ACTION_WAIT                 = -1;
    public final static int NFC_ACTION_READY                = 0x00;
    public final static int NFC_ACTION_READ_MF0             = 0x01;
    public final static int NFC_ACTION_WRITE_MF0            = 0x02;
    public final static int NFC_ACTION_WRITE_MF1            = 0x03;
    public final static int NFC_ACTION_SET_VALUE            = 0x04;
    public final static int NFC_ACTION_GET_VALUE            = 0x05;
    public final static int NFC_ACTION_ADD_VALUE            = 0x06;
    public final static int NFC_ACTION_REDUCE_VALUE         = 0x07;
    public final static int NFC_ACTION_AUTH                 = 0x08;
    public final static int NFC_ACTION_READ_MF1             = 0x09;
    public final static int NFC_ACTION_READ_CPU             = 0x0A;
    public final static int NFC_ACTION_MODIFY_PWD           = 0x0B;
    public final static int NFC_ACTION_CUSTOM_READ_MF1      = 0x0C;
    public final static int NFC_ACTION_CARD_HALT            = 0x0D;
    public final static int NFC_ACTION_SECTOR_FINISH        = 0x0E;
    public final static int NFC_ACTION_GET_VERSION          = 0x0F;
    public final static int NFC_ACTION_CUSTOM_WRITE_MF0     = 0x10;
    public final static int NFC_ACTION_CUSTOM_READ_MF0      = 0x11;
    public final static int NFC_ACTION_CUSTOM_READ_MF0_ALL  = 0x12;
    public final static int NFC_ACTION_GET_NFC_TYPE         = 0x13;
    public final static int NFC_ACTION_SEND_RATS         	= 0x14;
    public final static int NFC_ACTION_SEND_APDU         	= 0x15;
    public final static int NFC_ACTION_SEND_DESFIRE        	= 0x16;

    /**
     * When true, CR1502_writeCPU still builds and logs a frame but does not pass it to the driver.
     */
    public static boolean isHTNfc = false;
    public final static int IC_CARD_NUMBER_MIN_LEN = 8;
    public final static int IC_CARD_NUMBER_MAX_LEN = 20;
    /**
     * Starts null and, being public and non-final, can be replaced by any caller.
     */
    public static char[]  ICCNo_From57 = null;

    private NfcConstants() {

    }
}
