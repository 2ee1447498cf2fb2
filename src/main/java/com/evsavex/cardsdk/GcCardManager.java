/*
 * Drives an I2C-attached card reader as a shared singleton and passes NFC calls through to a
 * GCAndroidNFC instance, reporting results to application Handlers as Message codes. Outgoing
 * commands are wrapped in a fixed header that carries length, check value, slot and command.
 * WriteICC writes them byte by byte, and GcTimer resends them every 2 seconds until a checked
 * reply cancels the timer. One ReadI2C thread blocks until GcReadIcc signals it, then reads a
 * single framed reply, checks it and dispatches it by slot to the IC or magnetic-stripe handling.
 * IC replies are read according to the shared step field, which each sent command sets, so the
 * replies drive a chain: select the PSE, collect AIDs from its records, select each AID and read
 * records until a card number is found.
 */
package com.evsavex.cardsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evsavex.drv.i2c;

import java.util.Arrays;

public class GcCardManager {

    private static final String TAG = "[GcCardManager]";
    private static final String Version = "";

    public static final int AUTH_TYPE_A = 0x60;
    public static final int AUTH_TYPE_B = 0x61;

    public static final int GC_MSG_NFC_WAIT = 0xB0;
    public static final int GC_MSG_NFC_READY = 0xA0;
    public static final int GC_MSG_SET_MF1_VALUE = 0xA5;
    public static final int GC_MSG_GET_MF1_VALUE = 0xA6;
    public static final int GC_MSG_MF1_VALUE_ADD = 0xA7;
    public static final int GC_MSG_MF1_VALUE_REDUCE = 0xA8;
    public static final int GC_MSG_NFC_AUTH = 0xA9;
    public static final int GC_MSG_READ_CPU = 0xAB;

    public static final int GC_MSG_READING_CARD = 0xF2;
    public static final int GC_MSG_SMART_CARD = 0xF3;

    public static final int GC_MSG_MODIFY_PWD = 0xF4;
    public static final int GC_MSG_SECTOR_FINISH = 0xF5;
    public static final int GC_MSG_RATS_RETURN = 0xF6;
    public static final int GC_MSG_APDU_RETURN = 0xF7;

    public static final int GC_MSG_ERROR = 0xF8;
    public static final int GC_MSG_MF3_DESFIRE_RETURN = 0xD0;

    public static final int GC_MSG_READ_MF = 0xD1;
    public static final int GC_MSG_WRITE_MF = 0xD2;

    /**
     * The reader thread reports through codes from this group. GC_MSG_CARD_ERROR can arrive with a
     * null obj, a String from MsgToAppError or a char[] after a magnetic check failure, so
     * receivers must handle all three.
     */
    public static final int GC_MSG_IC_CARD_STATUS = 0x01F0;
    public static final int GC_MSG_MAG_CARD = 0x01F1;
    public static final int GC_MSG_IC_CARD_INSERT = 0x01F2;
    public static final int GC_MSG_IC_CARD = 0x01F3;
    public static final int GC_MSG_CARD_ERROR = 0x01F4;
    public static final int GC_MSG_IC_CARD_NO_INSERT = 0x01F5;

    public static final int GC_MSG_IC_DEBUG = 0x01F6;
    public static final int GC_MSG_IC_CUSTOM = 0x01F7;
    public static final int GC_MSG_FW_VERSION = 0x01F8;
    public static final int GC_MSG_ICC_POWER_ON = 0x01F9;
    public static final int GC_MSG_ICC_POWER_OFF = 0x01FA;
    public static final int GC_MSG_MAG_DATA = 0x01FB;
    public static final int GC_MSG_SET_BDRATE = 0x01FC;
    public static final int GC_MSG_SET_MAG_BDRATE = 0x01FE;

    /**
     * The two result pairs use opposite polarity: 0 means OK in this pair but error in the DES
     * pair below.
     */
    public static final int GC_RESULT_TYPE_OK = 0;
    public static final int GC_RESULT_TYPE_ERR = 1;
    public static final int GC_DES_RESULT_TYPE_ERR = 0;
    public static final int GC_DES_RESULT_TYPE_OK = 1;

    private i2c mI2c;
    public GCAndroidNFC mGcAndroidNFC;
    private Handler IccRegHandler = null;
    private Handler NfcRegHandler = null;

    private boolean isRevHT = false;
    private boolean isRunOnce = false;
    /**
     * Volatile because open and close write it on the caller's thread while the reader thread
     * polls it in its loop.
     */
    private volatile boolean isI2CThreadRunning = false;

    /**
     * The pending resend runnable, or null when none is scheduled. Each WriteICC replaces it.
     */
    private GcTimer mGcTimer;

    private int NFC_Connect = 1;
    /**
     * Record number for the next READ RECORD. The chains reset it to 1 whenever they move to a new
     * SFI or AID, and after errors.
     */
    private char ch_record = 0x01;
    /**
     * Aid_idx counts the AIDs gathered from PSE records and is the next free row of m_aid.
     * Aid_idx_backup is the index of the next AID to select, and Max_aid_list bounds it.
     */
    private int Aid_idx = 0, Aid_idx_backup = 0;
    private int Max_aid_list = 0;
    /**
     * Short file identifier used in READ RECORD. The record chains step it from 1 up to 9.
     */
    private char m_sfi = '\0';
    private boolean b_pse_record = false;
    private boolean b_select_by_aidlist = false;

    /**
     * Non-null while the reader is open, which makes GcOpenCardReader do nothing.
     */
    private ReadI2C mReadI2C = null;
    private int repeat_data_len = 0;
    /**
     * A Handler created with no Looper argument binds to the thread that first calls getInstance,
     * so that thread needs a Looper. GcTimer resends run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Copy of the last frame written, which GcTimer resends. WriteICC replaces the array on each
     * call.
     */
    private char repeat_data[] = new char[64];

    /**
     * Chooses which handlers RegisterCardHandler registers.
     */
    public enum CardType {
        IC_MAG_CARD,
        NFC_CARD,
        ALL_CARD
    }

    public CardType mCardType = CardType.IC_MAG_CARD;
    private static GcCardManager instance = null;

    private GcCardManager(){
        mI2c = i2c.getInstance();
    }

    /**
     * Lazily creates the one shared instance, so every caller shares its reader thread, step and
     * handlers.
     */
    public static GcCardManager getInstance(){
        if(instance == null){
            instance = new GcCardManager();
        }
        return instance;
    }

    /**
     * Called only from RegisterNfcHandler, so mGcAndroidNFC stays null until an NFC handler has
     * been registered.
     */
    private void InitNfc(Handler nfcHandler){
        mGcAndroidNFC = new GCAndroidNFC();
        mGcAndroidNFC.RegisterNFCHandler(nfcHandler);
    }

    /**
     * Set by each method that sends an IC command and read by the reader thread to decide what the
     * next HT-slot reply means. It starts at power off, so the first reply is parsed as a
     * power-off status.
     */
    private int step = ICCConstants.ICC_STEP_ICC_POWER_OFF;
    /**
     * True only while the reader thread waits in GcReadI2CWait, that is, while it is ready for a
     * GcReadIcc signal.
     */
    private boolean isICCready = false;
    /**
     * Holds up to 16 AIDs. Rows are replaced by references to arrays taken from DefAidList or from
     * parsed records.
     */
    private char[][] m_aid = new char[16][8];

    /**
     * The reply to this select is handled by handleSelectPSEBack.
     */
    private void SelectPSE(){
        SetSelectFile(ICCConstants.PSE);
        step = ICCConstants.ICC_STEP_SELECT_PSE_BACK;
    }

    /**
     * Unlike resetAidState, this leaves Aid_idx_backup and Max_aid_list unchanged.
     */
    private void initParm(){
        Aid_idx = 0;
        NfcConstants.ICCNo_From57 = null;
    }

    /**
     * Sends the first datalen chars, keeps a copy, and re-arms a 2 second resend. Because GcTimer
     * calls back into this method, the resend repeats every 2 seconds until cancelTimeoutTimer or
     * GcCloseCardReader removes it. datalen must not exceed data.length.
     */
    private void WriteICC(char data[], int datalen){

        String tempString = "";
        this.repeat_data_len = datalen;
        this.repeat_data = new char[datalen];
        for(int k=0; k < datalen; k++){
            repeat_data[k] = data[k];
            tempString = tempString + "" + Integer.toHexString(data[k]) + " ";
            mI2c.write(data[k]);
        }
        Log.v(TAG, "" + tempString + "\n");
        if(mGcTimer != null){
            mHandler.removeCallbacks(mGcTimer);
        }
        mGcTimer = new GcTimer();
        mHandler.postDelayed(mGcTimer, 2000);
    }


    /**
     * Frame layout: byte 0 is the head, bytes 1–2 hold the payload length low byte first, bytes
     * 3–4 the check value, byte 5 the slot and byte 6 the command. The rest of the header is zero
     * and the payload follows it. For example, a 7-byte APDU puts 0x07 in byte 1 and 0x00 in byte
     * 2.
     */
    private void SendGC2HTCmd(char aid[]){
        int cmdlen = ICCConstants.GC_HT_CMD_LEN;
        int datalen = aid.length;
        int totallen = cmdlen + datalen;
        char cmdBuffer[] = new char[totallen];
        for(int k=0; k < totallen; k++){
            cmdBuffer[k] = 0;
        }
        cmdBuffer[0] = ICCConstants.GC_HT_CMD_HEAD;
        cmdBuffer[1] = (char)(datalen & 0xff);
        cmdBuffer[2] = (char)((datalen&0xff00)>>8);
        cmdBuffer[5] = ICCConstants.ICC_SLOT_HT;		// Slot always 0
        cmdBuffer[6] = ICCConstants.ICC_CMD_TRANSFER;
        int p = cmdlen;
        for(int k=0; k < datalen; k++){
            cmdBuffer[p++] = aid[k];
        }

        // The check is computed only after the payload has been copied in, and only then stored in
        // bytes 3 and 4, low byte first.
        int checkcode = CommonUtils.GCHTCheck(cmdBuffer, 5);
        cmdBuffer[3] = (char)(checkcode & 0xff);
        cmdBuffer[4] = (char)((checkcode&0xff00)>>8);
        WriteICC(cmdBuffer, p);
    }

    /**
     * Call this before RegisterCardHandler, because registration reads mCardType at the moment it
     * runs.
     */
    public void setCardType(CardType type){
        mCardType = type;
    }

    /**
     * ALL_CARD registers the same handler for both kinds. Each registration is ignored if a
     * handler of that kind is already set.
     */
    public void RegisterCardHandler(Handler handler){

        if(mCardType == CardType.IC_MAG_CARD){				//ic card
            RegisterIccHandler(handler);
        }else if(mCardType == CardType.NFC_CARD){		//nfc card
            RegisterNfcHandler(handler);
        }else if(mCardType == CardType.ALL_CARD){			//ic+nfc
            RegisterIccHandler(handler);
            RegisterNfcHandler(handler);
        }
    }


    /**
     * Only the first registration takes effect and opens the reader. Later handlers are ignored
     * until GcCloseCardReader clears IccRegHandler.
     */
    public void RegisterIccHandler(Handler handler){
        if(IccRegHandler == null){
            IccRegHandler = handler;
            GcOpenCardReader();
        }
    }

    /**
     * Ignored while a handler is set. GcNfcRelease or GcRelease clears it.
     */
    public void RegisterNfcHandler(Handler handler){
        if(NfcRegHandler == null){
            NfcRegHandler = handler;
            InitNfc(NfcRegHandler);
        }
    }

    public void GcNfcRelease(){
        if(NfcRegHandler != null){
            mGcAndroidNFC.free();
            NfcRegHandler = null;
        }
    }

    /**
     * GcCloseCardReader also clears IccRegHandler, so a later RegisterIccHandler reopens the
     * reader.
     */
    public void GcIccRelease(){
        GcCloseCardReader();
    }

    /**
     * Each half runs only if its handler is registered, so a second call does nothing.
     */
    public void GcRelease(){
        if(NfcRegHandler != null){
            mGcAndroidNFC.free();
            NfcRegHandler = null;
        }

        if(IccRegHandler != null){
            GcCloseCardReader();
            IccRegHandler = null;
        }
    }

    /**
     * Sets step after sending, so the reply goes to handleCustomCommand and its raw payload
     * reaches the app as GC_MSG_IC_CUSTOM.
     */
    public void GcSend_APDU(char[] data){
        SendGC2HTCmd(data);
        step = ICCConstants.ICC_STEP_CUSTOM;
    }

    /**
     * This and the NFC methods below call mGcAndroidNFC, which is null until RegisterNfcHandler
     * runs.
     */
    public void GcReadMF0ALL(){
        mGcAndroidNFC.GCReadMF0ALL();
    }

    public void GcWriteMF0ALL(char[] data){
        mGcAndroidNFC.GCWriteMF0ALL(data);
    }

    public void GcDefaultAuth(){
        mGcAndroidNFC.GCDefaultAuth();
    }

    public void GcDefaultAuth(char keyType){
        mGcAndroidNFC.GCDefaultAuth(keyType);
    }

    public void GcDefaultAuth(char nSector, char keyType){
        mGcAndroidNFC.GCDefaultAuth(nSector, keyType);
    }

    public void GcUserAuth(char[] key){
        mGcAndroidNFC.GCUserAuth(key);
    }

    public void GcUserAuth(char nSector, char keyType, char[] key){
        mGcAndroidNFC.GCUserAuth(nSector, keyType, key);
    }

    public void GcReadMF1(){
        mGcAndroidNFC.GCReadMF1();
    }

    public void GcReadMF1(char nSector, char keyType){
        mGcAndroidNFC.GCReadMF1(nSector, keyType);
    }

    public void GcWriteMF1(char[] data){
        mGcAndroidNFC.GCWriteMF1(data);
    }

    public void GcWriteMF1(char nSector, char keyType, char[] data){
        mGcAndroidNFC.GCWriteMF1(nSector, keyType, data);
    }

    public void GcWriteMF1(char nSector, char keyType, char[] data, boolean isVerify){
        mGcAndroidNFC.GCWriteMF1(nSector, keyType, data, isVerify);
    }

    public void GcSetValue(int value){
        mGcAndroidNFC.GCSetValue(value);
    }

    public void GcSetValue(int block, int value){
        mGcAndroidNFC.GCSetValue(block, value);
    }

    public void GcAddValue(int value){
        mGcAndroidNFC.GCAddValue(value);
    }

    public void GcAddValue(int block, int value){
        mGcAndroidNFC.GCAddValue(block, value);
    }

    public void GcGetValue(){
        mGcAndroidNFC.GCGetValue();
    }

    public void GcGetValue(int block){
        mGcAndroidNFC.GCGetValue(block);
    }

    public void GcReduceValue(int value){
        mGcAndroidNFC.GCReduceValue(value);
    }

    public void GcReduceValue(int block, int value){
        mGcAndroidNFC.GCReduceValue(block, value);
    }

    public void GcNfcReset(){mGcAndroidNFC.GcNfcReset();}

    public void GcReadCPU(){mGcAndroidNFC.GCReadCPU();}

    public void NfcSendAPDU(char[] data){mGcAndroidNFC.SendAPDU(data);}

    public void NfcSendRATS(){mGcAndroidNFC.SendRATS();}

    /**
     * Starts the PSE-based search for a card number. The outcome arrives as GC_MSG_IC_CARD or
     * GC_MSG_CARD_ERROR.
     */
    public void GcReadIcCard(){
        SelectPSE();
    }

    public boolean GetIccReady(){
        return isICCready;
    }


    /**
     * The flags are set before start so the thread's loop condition holds on its first check, and
     * isRunOnce is cleared so the first header byte begins a frame.
     */
    public void GcOpenCardReader(){
        if(mReadI2C == null){
            isRevHT = true;
            isRunOnce = false;
            isI2CThreadRunning = true;
            mI2c.setPower(1);
            mI2c.open();
            mReadI2C = new ReadI2C();
            mReadI2C.start();
        }
    }

    /**
     * Powers the reader down first. If the thread is running, it clears the flag and notifies,
     * which releases a thread blocked in GcReadI2CWait. That thread skips reading, runs one pass
     * on an empty context that logs an unknown slot, and exits. A thread inside mI2c.read instead
     * leaves only after its current cycle.
     */
    public void GcCloseCardReader(){
        Log.v(TAG, "GcCloseCardReader");
        mI2c.setPower(0);

        if(isI2CThreadRunning){
            isRevHT = false;
            isI2CThreadRunning = false;
            GcReadIcc();
        }

        if(mGcTimer != null){
            Log.v(TAG, "Remove GcTimer");
            mHandler.removeCallbacks(mGcTimer);
            mGcTimer = null;
        }
        mI2c.close();
        IccRegHandler = null;	// Clear Icc handler
        mReadI2C = null;		// Clear Read i2c thread
    }

    public String GetVersion(){
        return Version;
    }

    /**
     * Parses the header. For example, bytes 1–5 of 0x05, 0x00, 0x62, 0x00, 0x00 with byte 7 = 0x02
     * give length 5, check 0x62, slot 0 and status 2. The command in byte 6 is not returned.
     */
    public char[] GetCmdParms(char mBuffer[]){
        char  parms[] = new char[4];
        parms[0] = (char)((mBuffer[2]<<8)+mBuffer[1]);
        parms[1] = (char)((mBuffer[4]<<8)+mBuffer[3]);
        parms[2] = mBuffer[5];
        parms[3] = mBuffer[7];
        return parms;
    }

    /**
     * A header-only frame with length 0 and command 0x62. Its check value 0x62 equals the sum of
     * bytes 5–9 (0 + 0x62 + 0 + 0 + 0), the same sum calculateCheckSum applies to replies. Step is
     * set so the reply goes to handlePowerOn.
     */
    public void GcSetICCPowerON(){
        Log.i(TAG, "ICC power on");
        char cmdBuffer[] = new char[ICCConstants.GC_HT_CMD_LEN];
        cmdBuffer[0] = ICCConstants.GC_HT_CMD_HEAD;
        cmdBuffer[1] = 0x00;
        cmdBuffer[2] = 0x00;
        cmdBuffer[3] = 0x62;
        cmdBuffer[4] = 0x00;
        cmdBuffer[5] = 0x00;
        cmdBuffer[6] = 0x62;
        cmdBuffer[7] = 0x00;
        cmdBuffer[8] = 0x00;
        cmdBuffer[9] = 0x00;

        WriteICC(cmdBuffer, cmdBuffer.length);
        step = ICCConstants.ICC_STEP_ICC_POWER_ON;
    }

    /**
     * Blocks the reader thread until GcReadIcc notifies on this instance, and is skipped once the
     * thread is stopped. An interrupt is printed and the method returns, so the thread then reads
     * as if it had been signalled.
     */
    public synchronized void GcReadI2CWait(){
        try {
            if(isI2CThreadRunning)
                wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each notify releases the waiting reader thread for one read cycle. A notify sent while no
     * thread waits is not remembered.
     */
    public synchronized void GcReadIcc(){
        notify();
    }



    /**
     * Builds a SELECT APDU from SELECT_CMD, then Lc set to the identifier length, the identifier
     * and Le 0x00. The +2 in the size covers Lc and Le. The caller sets step for the reply.
     */
    public void SetSelectFile(char f_id[])
    {
        char cmdBuffer[] = new char[ICCConstants.SELECT_CMD.length + f_id.length+2];
        int cmdLen = 0;
        for (int i=0; i<ICCConstants.SELECT_CMD.length; i++) {
            cmdBuffer[cmdLen++] = ICCConstants.SELECT_CMD[i];
        }

        cmdBuffer[cmdLen++] = (char) f_id.length;
        for (int i=0; i<f_id.length; i++) {
            cmdBuffer[cmdLen++] = f_id[i];
        }
        cmdBuffer[cmdLen++] = 0x00;

        SendGC2HTCmd(cmdBuffer);
    }

    /**
     * Builds the READ RECORD APDU 00 B2 P1 P2 Le. P1 is the record number, and P2 = (sfi << 3) | 4
     * marks P1 as a record number in file sfi, as in ISO 7816-4. For example, sfi 1 gives 0x0C and
     * sfi 9 gives 0x4C.
     */
    public void SetReadRecord(char record, char sfi)
    {
        char cmdStr[] = {0x00, 0xB2, 0x00, 0x00, 0x00};
        Log.v(TAG, "Read Record");
        cmdStr[2] = record;
        cmdStr[3] = (char) ((sfi << 3) | 0x4);
        SendGC2HTCmd(cmdStr);
    }

    /**
     * Each loop iteration resets the context, waits for a signal, reads one frame, checks it and
     * dispatches it. An exception resets the IC state and the loop continues.
     */
    public class ReadI2C extends Thread {
        private static final int MAX_RETRIES = 5;
        private static final int STATE_IDLE = 0xFF;

        private ReadI2C() {}

        @Override
        public void run() {
            initThread();
            ReadContext ctx = new ReadContext();

            while (isI2CThreadRunning) {
                try {
                    resetContext(ctx);
                    readI2CData(ctx);
                    processReceivedData(ctx);
                } catch (Exception e) {
                    Log.e(TAG, "Processing error", e);
                    handleProcessingError();
                }
            }
            cleanupResources();
        }

        /**
         * Parse state for one frame, reused across cycles. resetContext does not clear cmdStart,
         * so it keeps the previous frame's start until a new header is seen.
         */
        public class ReadContext {
            public int index = 0;
            public int cmdIndex = 0;
            public int cmdStart = 0;
            public boolean getCmd = false;
            public boolean checkMode = false;
            public int dataLength = -1;
            public int checkCode = -1;
            public int slot = -1;
            public int appCheck = 0x00;
            public int cardStatus = -1;
            public int ic_data_len = 0x00;
            public char[] buffer = new char[ICCConstants.MAXBUFFERLEN];
            public char[] cmdBuffer = new char[ICCConstants.MAXHTCMDLEN];
            public StringBuilder logBuilder = new StringBuilder();

            private ReadContext() {}
        }

        /**
         * Delays the first cycle by 80 ms. An interrupt ends the sleep early and restores the
         * interrupt flag.
         */
        private void initThread() {
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w(TAG, "Thread init interrupted", e);
            }
        }

        private void resetContext(ReadContext ctx) {
            Arrays.fill(ctx.buffer, (char) 0);
            Arrays.fill(ctx.cmdBuffer, (char) 0);
            ctx.index = 0;
            ctx.cmdIndex = 0;
            ctx.getCmd = false;
            ctx.checkMode = false;
            ctx.dataLength = -1;
            ctx.checkCode = -1;
            ctx.slot = -1;
            ctx.appCheck = 0;
            ctx.cardStatus = -1;
            ctx.ic_data_len = 0;
            ctx.logBuilder.setLength(0);
        }

        /**
         * Reading stops at the frame's last byte, when the buffer has one slot left, or when the
         * thread is stopped. Until the header is parsed dataLength is -1, so the break test cannot
         * match.
         */
        private void readI2CData(ReadContext ctx) {
            isICCready = true;
            GcReadI2CWait(); // Wait for readiness signal
            isICCready = false;

            while (isI2CThreadRunning && ctx.index < ICCConstants.MAXBUFFERLEN - 1) {
                final char data = (char) mI2c.read();
                ctx.buffer[ctx.index] = data;
                ctx.logBuilder.append("").append(Integer.toHexString(data)).append(" ");

                processDataByte(ctx, data);
                if (shouldBreakReading(ctx)) break;

                ctx.index++;
            }
        }

        private void processDataByte(ReadContext ctx, char data) {
            // isRunOnce means only the first byte of a cycle that equals the head value starts a
            // frame. Later bytes with that value are treated as data. Bytes before the header are
            // stored but never parsed.
            if (data == ICCConstants.GC_HT_CMD_HEAD && !isRunOnce) {
                Log.v(TAG, "");
                ctx.getCmd = true;
                ctx.checkMode = true;
                ctx.cmdStart = ctx.index;
                isRunOnce = true;
            }

            // appCheck sums every byte from the head onward, and calculateCheckSum later removes
            // the first five.
            if (ctx.checkMode) {
                ctx.appCheck = ctx.appCheck + data;
            }

            if (ctx.getCmd) {
                ctx.cmdBuffer[ctx.cmdIndex] = data;
                // The header is complete at its tenth byte. cmdIndex keeps counting afterwards and
                // cmdBuffer keeps filling, but only the header part is used.
                if (ctx.cmdIndex == 9) {
                    finalizeCommandProcessing(ctx);
                }
                ctx.cmdIndex++;
            }
        }

        private void finalizeCommandProcessing(ReadContext ctx) {
            ctx.getCmd = false;
            char[] parms = GetCmdParms(ctx.cmdBuffer);

            ctx.ic_data_len = parms[0];
            // At this point index is cmdStart + 9, so dataLength = length + cmdStart + 10, one
            // past the frame's last index. For example, with the header at 0 and length 2,
            // dataLength is 12 and reading stops after buffer[11].
            ctx.dataLength = parms[0] + ctx.index + 1;
            ctx.checkCode = parms[1];
            ctx.slot = parms[2];
            ctx.cardStatus = parms[3];

            // A reply whose bytes 6 and 7 are 0xD0 and 0x01 immediately sends power-on from the
            // reader thread. This sets step to POWER_ON, so the next reply goes to handlePowerOn.
            if (ctx.cmdBuffer[6] == 0xD0
                    && ctx.cmdBuffer[7] == 0x01) {
                ch_record = 1;
                GcSetICCPowerON();
            }

            Log.v(TAG, String.format("Data len:%d Check:%d Slot:%d Status:%d",
                    ctx.dataLength, ctx.checkCode, ctx.slot, ctx.cardStatus));
        }

        private boolean shouldBreakReading(ReadContext ctx) {
            return ctx.index == ctx.dataLength - 1;
        }

        /**
         * isRunOnce is cleared so the next cycle can recognise a new header.
         */
        private void processReceivedData(ReadContext ctx) {
            isRunOnce = false;
            calculateCheckSum(ctx);
            logReceivedData(ctx);
            dispatchBySlot(ctx);
        }


        /**
         * Subtracting bytes cmdStart through cmdStart + 4 from the running sum leaves the sum from
         * byte 5 to the frame's end, which is compared with header bytes 3–4. For example, a
         * header-only reply with bytes 5–9 = 0, 0x62, 0, 0, 0 gives 0x62.
         */
        private void calculateCheckSum(ReadContext ctx) {
            int startIndex = ctx.cmdStart;
            for (int i = 0; i < 5; i++) {
                ctx.appCheck -= ctx.buffer[startIndex++];
            }
            Log.v(TAG, "App check: " + ctx.appCheck);
        }

        private void logReceivedData(ReadContext ctx) {
            if (NfcConstants.bOpenDebug)
                Log.v(TAG, "logReceivedData: " + ctx.logBuilder);
        }

        /**
         * The slot comes from header byte 5.
         */
        private void dispatchBySlot(ReadContext ctx) {
            switch (ctx.slot) {
                case ICCConstants.ICC_SLOT_HT:
                    processICData(ctx);
                    break;
                case ICCConstants.ICC_SLOT_UART0:
                    Log.v(TAG, "Unused slot data");
                    break;
                case ICCConstants.ICC_SLOT_UART1:
                    processMagData(ctx);
                    break;
                default:
                    Log.w(TAG, "Unknown slot: " + ctx.slot);
            }
        }

        /**
         * A frame is handled only if its check matches and dataLength exceeds 15. Other magnetic
         * frames are dropped silently, and the resend timer keeps running.
         */
        private void processMagData(ReadContext ctx) {
            if (ctx.slot == ICCConstants.ICC_SLOT_UART1 && ctx.appCheck == ctx.checkCode && ctx.dataLength > 15) {
                cancelTimeoutTimer();

                // Only the baud-rate steps are consumed here. Under any other step the frame is
                // treated as a card swipe, so a swipe during the IC chain leaves step unchanged.
                switch (step) {
                    case ICCConstants.ICC_STEP_SET_MAG_BDRATE:
                        step = ICCConstants.ICC_STEP_END;
                        break;
                    case ICCConstants.ICC_STEP_SET_BDRATE:
                        processBaudrateSetting(ctx);
                        break;
                    default:
                        processMagneticCardData(ctx);
                }
            }
        }

        /**
         * The message is dropped when no ICC handler is registered, for example after
         * GcCloseCardReader.
         */
        private void MsgToAPP(int type){
            if(IccRegHandler != null){
                Message readiccMsg = IccRegHandler.obtainMessage();
                readiccMsg.what = type;
                IccRegHandler.sendMessage(readiccMsg);
            }
        }

        private void MsgToAPP(int type, Object obj){
            if(IccRegHandler != null){
                Message readiccMsg = IccRegHandler.obtainMessage();
                readiccMsg.what = type;
                readiccMsg.obj = obj;
                IccRegHandler.sendMessage(readiccMsg);
            }
        }

        /**
         * Succeeds when the six chars at offsets 0x0a–0x0f from the frame start spell 115200.
         */
        private Boolean GetBdrate(char[] buffer, int cmdstart){
            Boolean ret = false;
            if(buffer[cmdstart + 0x0a] == '1' &&
                    buffer[cmdstart + 0x0b] == '1' &&
                    buffer[cmdstart + 0x0c] == '5' &&
                    buffer[cmdstart + 0x0d] == '2' &&
                    buffer[cmdstart + 0x0e] == '0' &&
                    buffer[cmdstart + 0x0f] == '0')
                ret = true;
            return ret;
        }

        /**
         * Reports the Boolean as obj whether or not it matched, then ends the step.
         */
        private void processBaudrateSetting(ReadContext ctx) {
            Boolean isSuc = GetBdrate(ctx.buffer, ctx.cmdStart);
            if(isSuc) {
                Log.v(TAG, "Set bdrate success.");
            }
            MsgToAPP(GC_MSG_SET_BDRATE, isSuc);
            step = ICCConstants.ICC_STEP_END;
        }

        /**
         * Header byte 7 is the status: below 2 the reply is processed, 2 means no card, and
         * anything higher is an error. For 2 and above, the timer is cancelled whatever the check
         * says, and step returns to power off, so the next HT reply is parsed as a power-off
         * status.
         */
        private void processICData(ReadContext ctx) {

            // Here the timer is cancelled only when the check matches. A corrupted reply still
            // runs its step handler, while the original command keeps being resent.
            if(ctx.cardStatus < 2)
            {
                int sw = calculateStatusWord(ctx);
                Log.v(TAG, "" + sw);
                if(ctx.appCheck == ctx.checkCode) {
                    cancelTimeoutTimer();
                }
                processICCardOperations(ctx, sw);
            } else if (ctx.cardStatus == 2) {
                if(mGcTimer != null){
                    mHandler.removeCallbacks(mGcTimer);
                    mGcTimer = null;
                }
                MsgToAPP(GC_MSG_IC_CARD_NO_INSERT, null);
                ch_record = 1;
                step = ICCConstants.ICC_STEP_ICC_POWER_OFF;
            }else {
                if(mGcTimer != null){
                    mHandler.removeCallbacks(mGcTimer);
                    mGcTimer = null;
                }
                MsgToAPP(GC_MSG_CARD_ERROR, null);
                ch_record = 1;
                step = ICCConstants.ICC_STEP_ICC_POWER_OFF;
            }
        }

        /**
         * Treats the frame's last two bytes as SW1 SW2, so 0x90, 0x00 gives 0x9000. It returns -1
         * when dataLength is below 2, as when no header was found.
         */
        private int calculateStatusWord(ReadContext ctx) {
            return (ctx.dataLength >= 2)
                    ? (((ctx.buffer[ctx.dataLength - 2] & 0xFF) << 8) + (ctx.buffer[ctx.dataLength - 1] & 0xFF))
                    : -1;
        }

        /**
         * Each handler sends at most one next command and sets step for that command's reply.
         * Steps without a case are only logged.
         */
        private void processICCardOperations(ReadContext ctx, int sw) {
            switch (step) {
                case ICCConstants.ICC_STEP_ICC_POWER_OFF:
                    handlePowerOff(ctx);
                    break;
                case ICCConstants.ICC_STEP_ICC_POWER_ON:
                    handlePowerOn(ctx);
                    break;
                case ICCConstants.ICC_STEP_SELECT_PSE:
                    handleSelectPSE();
                    break;
                case ICCConstants.ICC_STEP_READ_RECORD_BACK:
                    handleReadRecordBack(ctx, sw);
                    break;
                case ICCConstants.ICC_STEP_SELECT_PSE_BACK:
                    // This guard is needed because handleSelectPSEBack indexes buffer at
                    // dataLength - 2.
                    if (ctx.dataLength >= 2) {
                        handleSelectPSEBack(ctx, sw);
                    }
                    break;
                case ICCConstants.ICC_STEP_READ_RECORD_PES_BACK:
                    handleReadRecordPESBack(ctx, sw);
                    break;
                case ICCConstants.ICC_STEP_CUSTOM:
                    handleCustomCommand(ctx);
                    break;
                // On success, reading restarts at SFI 1, record 1 of the selected application.
                // Otherwise the next AID is tried.
                case ICCConstants.ICC_STEP_SELECT_FILE_BACK:
                    if (sw == 0x9000) {
                        m_sfi = 1;
                        ch_record = 1;
                        SetReadRecord(ch_record, m_sfi);
                        step = ICCConstants.ICC_STEP_READ_RECORD_BACK;
                    } else {
                        sendNextAid();
                    }
                    break;
                default:
                    Log.w(TAG, "Unhandled step: " + step);
            }
        }

        /**
         * Returns header byte 7 only when bytes 5, 6 and 8 are 0x00, 0x81 and 0x00. Any other
         * header gives 3, which is reported as a card error.
         */
        private int GetCardStatusInPowerOff(char[] buffer, int cmdstart){
            int ret = 0;
            if(buffer[cmdstart + 0x05] == 0x00 &&
                    buffer[cmdstart + 0x06] == 0x81 &&
                    buffer[cmdstart + 0x08] == 0x00){
                ret = buffer[cmdstart + 0x07] & 0xffff;
            }else {
                Log.v(TAG, "Get card status in icc power off error");
                ret = 3;
            }
            return ret;
        }

        /**
         * Status 1 means powered off and 2 means no card. AID state is reset so a new card does
         * not reuse earlier results.
         */
        private void handlePowerOff(ReadContext ctx) {
            resetAidState();
            int status = GetCardStatusInPowerOff(ctx.cmdBuffer, 0);
            if(status == 1){
                MsgToAPP(GC_MSG_ICC_POWER_OFF);
            }else if(status == 2) {
                MsgToAPP(GC_MSG_IC_CARD_NO_INSERT);
            }else {
                MsgToAPP(GC_MSG_CARD_ERROR);
            }
        }

        /**
         * Same parsing as the power-off case, except byte 6 must be 0x80. handlePowerOn treats 0
         * as success.
         */
        private int GetCardStatusInPowerOn(char[] buffer, int cmdstart){
            int ret = 0;
            if(buffer[cmdstart + 0x05] == 0x00 &&
                    buffer[cmdstart + 0x06] == 0x80 &&
                    buffer[cmdstart + 0x08] == 0x00){
                ret = buffer[cmdstart + 0x07] & 0xffff;
            }else {
                Log.v(TAG, "Get card status in icc power on error");
                ret = 3;
            }
            return ret;
        }

        private void handlePowerOn(ReadContext ctx){
            resetAidState();

            int status = GetCardStatusInPowerOn(ctx.cmdBuffer, 0);
            Log.v(TAG, "handlePowerOn: " + status);
            if(status == 0){
                MsgToAPP(GC_MSG_ICC_POWER_ON);
            }else if(status == 2) {
                MsgToAPP(GC_MSG_IC_CARD_NO_INSERT);
            }else {
                MsgToAPP(GC_MSG_CARD_ERROR);
            }
        }

        /**
         * Copies ic_data_len bytes starting at buffer index GC_HT_CMD_LEN, clamped to stay inside
         * the buffer. For example, ic_data_len 4 yields the four bytes after the header. A zero
         * length sends nothing.
         */
        private void handleCustomCommand(ReadContext ctx){
            int len = Math.max(0, Math.min(ctx.ic_data_len, ctx.buffer.length - ICCConstants.GC_HT_CMD_LEN));
            char[] readBuf = new char[len];
            StringBuilder stringBuilder = new StringBuilder();
            for(int i=0; i<len; i++)
            {
                readBuf[i] = ctx.buffer[i + ICCConstants.GC_HT_CMD_LEN];
                stringBuilder.append(String.format("", (readBuf[i] & 0xff)));
            }
            if(len != 0){
                Log.d(TAG, "IC Data (" + ctx.ic_data_len + " bytes): " + stringBuilder.toString().trim());
                MsgToAPP(GC_MSG_IC_CUSTOM, readBuf);
            }
        }

        /**
         * Reached when step is SELECT_PSE, and sends the PSE select again.
         */
        private void handleSelectPSE(){
            SetSelectFile(ICCConstants.PSE);
            step = ICCConstants.ICC_STEP_SELECT_PSE_BACK;
        }

        /**
         * On 9000 the card is reported present, the SFI is read from the DDF, and PSE records are
         * read from record 1. Any other SW except 6A81 falls back to DefAidList and selects its
         * first entry. Its reply goes to handleReadRecordBack because step becomes
         * READ_RECORD_BACK. A 6A81 reply sends nothing further.
         */
        private void handleSelectPSEBack(ReadContext ctx, int sw) {
            if(sw == 0x9000) {
                MsgToAPP(GC_MSG_IC_CARD_INSERT);
                m_sfi = CommonUtils.GetSFI_FromDDF(ctx.buffer, ctx.cmdStart + ICCConstants.GC_HT_CMD_LEN);
                ch_record = 1;
                b_pse_record = true;
                Log.v(TAG, ""+ Integer.valueOf(m_sfi));
                SetReadRecord(ch_record, m_sfi);
                step = ICCConstants.ICC_STEP_READ_RECORD_PES_BACK;
            }
            else if (ctx.buffer[ctx.dataLength - 2] != 0x6a
                    || ctx.buffer[ctx.dataLength - 1] != 0x81) {
                MsgToAPP(GC_MSG_IC_CARD_INSERT);
                Log.v(TAG, "GC_MSG_SMART_CARD_NEAR");
                b_select_by_aidlist = true;
                // m_aid has 16 rows, so DefAidList must have at most 16 entries. Rows are replaced
                // by reference, not copied.
                char[][] aid = ICCConstants.DefAidList;
                int aid_list_len = aid.length;
                for(int i = 0; i < aid_list_len; i++){
                    m_aid[i] = aid[i];
                }
                Max_aid_list = aid_list_len;
                ch_record = 0;
                m_sfi = 1;
                SetSelectFile(m_aid[Aid_idx_backup++]);
                step = ICCConstants.ICC_STEP_READ_RECORD_BACK;
            }
        }

        /**
         * On 9000 the record is parsed for an ADF name, any name found is appended, and the next
         * record is read. An SW1 of 0x6A after the first record moves to the next SFI, up to 9.
         */
        private void handleReadRecordPESBack(ReadContext ctx, int sw) {
            int len = ctx.dataLength;
            Log.v(TAG, "len: " + len);

            if(sw == 0x9000) {
                char[] aidbuf = SmartCardOperation.GetADF_FromRecord(ctx.buffer, ctx.cmdStart + ICCConstants.GC_HT_CMD_LEN);
                if(aidbuf != null){
                    m_aid[Aid_idx] = aidbuf;
                    Aid_idx++;
                    Max_aid_list = Aid_idx;
                }
                ch_record++;
                SetReadRecord(ch_record, m_sfi);
                return;
            }
            else if (ctx.buffer[len - 2] == 0x6a && ch_record > 1) {
                m_sfi = (char)(m_sfi + 1);
                if(m_sfi < 10){
                    ch_record = 1;
                    SetReadRecord(ch_record, m_sfi);
                    return;
                }
            }
            // Reached when the SFIs run out or on any other SW. Selection starts with the next
            // collected AID, and if none was collected nothing is sent.
            if(Aid_idx > 0) {
                SetSelectFile(m_aid[Aid_idx_backup++]);
                step = ICCConstants.ICC_STEP_SELECT_FILE_BACK;
            }
        }

        /**
         * On 9000 with a card number found, GC_MSG_IC_CARD is sent and the chain stops. An SW1 of
         * 0x6A moves to the next SFI; for example, 6A83 at SFI 9 makes m_sfi 10 and calls
         * sendNextAid. Any other SW, including 9000 without a number, reads the next record.
         */
        private void handleReadRecordBack(ReadContext ctx, int sw) {
            int len = ctx.dataLength;
            Log.v(TAG, "len: " + len);
            if (sw == 0x9000) {
                char[] cardNoBuf = SmartCardOperation.GetCardNO_II(ctx.buffer, ctx.cmdStart + ICCConstants.GC_HT_CMD_LEN);
                if(cardNoBuf != null){
                    MsgToAPP(GC_MSG_IC_CARD, cardNoBuf);
                    return;
                }
            }

            if (ctx.buffer[len - 2] == 0x6a) {
                m_sfi = (char)(m_sfi + 1);
                if(m_sfi < 10){
                    ch_record = 1;
                    SetReadRecord(ch_record, m_sfi);
                    return;
                }else {
                    sendNextAid();
                }
            } else {
                ch_record++;
                SetReadRecord(ch_record, m_sfi);
            }
        }

        /**
         * Called on each power-on or power-off reply to clear the AID list counters and
         * ICCNo_From57.
         */
        private void resetAidState() {
            Aid_idx = 0;
            Aid_idx_backup = 0;
            Max_aid_list = 0;
            NfcConstants.ICCNo_From57 = null;
        }

        /**
         * Resets record and SFI to 1. Once every AID has been tried, it reports ICCNo_From57 if
         * set, otherwise a String error. It returns false only in that last case, and callers here
         * ignore the result.
         */
        private boolean sendNextAid(){
            ch_record = 1;
            m_sfi = 1;
            if(Aid_idx_backup >= Max_aid_list){
                if(NfcConstants.ICCNo_From57 != null) {
                    MsgToAPP(GC_MSG_IC_CARD, NfcConstants.ICCNo_From57);
                    ch_record = 1;
                    return true;
                }
                MsgToAppError("NO find card number");
                Log.v(TAG, "NO find");
                return false;
            }
            SetSelectFile(m_aid[Aid_idx_backup++]);
            step = ICCConstants.ICC_STEP_SELECT_FILE_BACK;
            return true;
        }

        /**
         * obj is a String here, unlike the char[] used for magnetic errors.
         */
        private void MsgToAppError(String error){
            if(IccRegHandler != null) {
                Message readiccMsg = IccRegHandler.obtainMessage();
                readiccMsg.what = GC_MSG_CARD_ERROR;
                readiccMsg.obj = error;
                IccRegHandler.sendMessage(readiccMsg);
            }
        }

        /**
         * GC_MSG_MAG_DATA is sent before GC_MSG_MAG_CARD, and the card number only when
         * GetCardNumber finds one. Note that GetCardNumber takes the buffer from its start, not
         * from the payload offset.
         */
        private void processMagneticCardData(ReadContext ctx) {
            if(CommonUtils.checkMagBcc(ctx.buffer, ctx.cmdStart + ICCConstants.GC_HT_CMD_LEN, ctx.dataLength)) {
                MsgToAPP(GC_MSG_MAG_DATA, CommonUtils.GetMagData(ctx.buffer, ctx.cmdStart + ICCConstants.GC_HT_CMD_LEN, ctx.dataLength));
                char[] cNumber = CommonUtils.GetCardNumber(ctx.buffer, ctx.dataLength);
                if(cNumber != null){
                    MsgToAPP(GC_MSG_MAG_CARD, cNumber);
                }
            }else {
                MsgToAPP(GC_MSG_CARD_ERROR, "Mag check error".toCharArray());
            }
        }

        /**
         * Called after a checked reply, so no further resends of the answered command happen.
         */
        private void cancelTimeoutTimer() {
            if (mGcTimer != null) {
                mHandler.removeCallbacks(mGcTimer);
                mGcTimer = null;
            }
        }

        /**
         * Any exception in a cycle returns step to power off and the record to 1, so the next HT
         * reply is parsed as a power-off status.
         */
        private void handleProcessingError() {
            step = ICCConstants.ICC_STEP_ICC_POWER_OFF;
            ch_record = 1;
        }

        /**
         * Removes any pending resend when the loop ends.
         */
        private void cleanupResources() {
            Log.v(TAG, "ICC read thread exiting");
            cancelTimeoutTimer();
        }
    }


    //timeout
    public class GcTimer implements Runnable {
        /**
         * Resends the last frame. WriteICC then posts a new GcTimer, so resends repeat every 2
         * seconds until cancelled. This runs on mHandler's thread, alongside the reader thread.
         */
        @Override
        public void run(){
            Log.v(TAG, "GcTimer timeout, repeat");
            WriteICC(repeat_data, repeat_data_len);
        }
    }
}
