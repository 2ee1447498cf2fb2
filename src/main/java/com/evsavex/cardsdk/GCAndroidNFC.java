/*
 * Drives an NFC reader through Mifare Classic (MF1), Ultralight/NTAG (MF0) and contactless
 * CPU-card operations as a state machine fed by replies. Each request stores its parameters, sets
 * mAction through Send and writes one command. The ReadNfc thread checks each reply frame and
 * hands it to OnReply, which picks its case by mAction and either sends the next command or ends
 * the operation with Done. Done resets mAction to NFC_ACTION_READY and posts the result to the
 * registered Handler. RegisterNFCHandler must come first, and only one operation runs at a time,
 * since any new request overwrites mAction and the shared m* fields.
 */
package com.evsavex.cardsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evsavex.drv.nfc;

import java.util.Arrays;

public class GCAndroidNFC {

    private static final String TAG = "[GCAndroidNFC]";

    /**
     * Used by every auth overload that takes no key; Auth copies exactly DEFAULT_KEY.length chars
     * from any key it is given, so a user key needs at least six entries.
     */
    private static final char[] DEFAULT_KEY = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
    private static final char[] RATS_CMD = {0xE0, 0x50};
    private static final char[] GET_VERSION_CMD = {0x60};
    /**
     * Next sends this with page mIndex*4 for MF0 reads and with a block number for MF1 reads and
     * read-backs; OnReply keeps at most 16 chars of each reply.
     */
    private static final char MF_READ = 0x30;
    private static final char MF1_WRITE = 0xA0;
    private static final char MF0_WRITE = 0xA2;
    /**
     * Increment and decrement only take effect once OnReply follows them with MF1_TRANSFER to the
     * same block.
     */
    private static final char MF1_INCREMENT = 0xC1;
    private static final char MF1_DECREMENT = 0xC0;
    private static final char MF1_TRANSFER = 0xB0;

    // by GC_NFC_*_TYPE: storage byte of the GET_VERSION answer, blocks to read, user bytes
    private static final char[] NTAG_STORAGE = {0x00, 0x0F, 0x11, 0x13};
    /**
     * Indexed by mNfcType like NTAG_STORAGE; entry 0 (Ultralight) is never picked by a GET_VERSION
     * match, because that loop starts at type 1.
     */
    private static final int[] LOGIC_BLOCKS = {NfcConstants.GC_ULTRALIGHT_LOGIC_BLOCKS, NfcConstants.GC_NTAG213_LOGIC_BLOCKS,
            NfcConstants.GC_NTAG215_LOGIC_BLOCKS, NfcConstants.GC_NTAG216_LOGIC_BLOCKS};
    /**
     * User bytes per type: the upper limit for GCWriteMF0ALL data and the exact length a full MF0
     * read returns, counted from page 4.
     */
    private static final int[] MAX_BYTES = {NfcConstants.GC_ULTRALIGHT_MAX_BYTES, NfcConstants.GC_NTAG213_MAX_BYTES,
            NfcConstants.GC_NTAG215_MAX_BYTES, NfcConstants.GC_NTAG216_MAX_BYTES};

    private nfc mNfc = nfc.getInstance();
    private Handler mHandler = null;
    /**
     * Volatile because free() clears it on a caller thread while ReadNfc tests it on its own
     * thread, once per frame.
     */
    private volatile boolean isRunning = false;

    /**
     * Says what the next reply belongs to: Send sets it before writing, and Done resets it. WAIT
     * is the start value and is set again by GcNfcReset; it makes the next reply count as a card
     * in the field.
     */
    private int mAction = NfcConstants.NFC_ACTION_WAIT;
    /**
     * Operation that an AUTH or GET_VERSION reply starts; when it is NFC_ACTION_AUTH itself, the
     * auth reply is only reported.
     */
    private int mNextAction;
    private int mStep;
    /**
     * Set by Auth and WriteMF1; the overloads without a sector or key type reuse the last values,
     * and FirstDataBlock reads mSector.
     */
    private char mSector = 0;
    private char mKeyType = GcCardManager.AUTH_TYPE_A;
    private int mNfcType = NfcConstants.GC_NFC_DEFAULT_TYPE;

    // blocks (pages) mFirst.. of a multi-block operation, mIndex the current one
    private int mFirst, mCount, mIndex;
    /**
     * isReadBack is true while the read-back of block mIndex is pending: with isVerify each MF1
     * block is written, then read, before mIndex moves on.
     */
    private boolean isVerify, isReadBack;
    private char[] mWriteData;
    /**
     * For reads, the bytes collected so far. For writes, mWriteData zero-padded to whole blocks or
     * pages.
     */
    private char[] mData;
    private char mBlock, mSfi, mRecord;

    /**
     * Powers and opens the reader, starts the reply thread and reports GC_MSG_NFC_WAIT. mAction is
     * still NFC_ACTION_WAIT, so the first reply is reported as GC_MSG_NFC_READY with its payload.
     */
    public void RegisterNFCHandler(Handler handler){
        mHandler = handler;
        mNfc.setPower(1);
        mNfc.open();
        isRunning = true;
        new ReadNfc().start();
        MsgToAPP(GcCardManager.GC_MSG_NFC_WAIT, true, null, 0);
    }

    /**
     * Power-cycles the reader and drops any operation under way, so the next reply again counts as
     * a card entering the field.
     */
    public synchronized void GcNfcReset(){
        mNfc.setPower(0);
        mNfc.setPower(1);
        mAction = NfcConstants.NFC_ACTION_WAIT;
        MsgToAPP(GcCardManager.GC_MSG_NFC_WAIT, true, null, 0);
    }

    /**
     * isRunning is cleared before power-off, so the read loop exits after its current read instead
     * of starting another.
     */
    public void free(){
        isRunning = false;
        mNfc.setPower(0);
        mNfc.close();
    }

    public void GCDefaultAuth(){
        GCUserAuth(mSector, mKeyType, DEFAULT_KEY);
    }

    public void GCDefaultAuth(char keyType){
        GCUserAuth(mSector, keyType, DEFAULT_KEY);
    }

    public void GCDefaultAuth(char nSector, char keyType){
        GCUserAuth(nSector, keyType, DEFAULT_KEY);
    }

    /**
     * Uses the sector and key type of the last Auth or WriteMF1.
     */
    public void GCUserAuth(char[] key){
        GCUserAuth(mSector, mKeyType, key);
    }

    /**
     * Only authenticates: with mNextAction set to AUTH, OnReply reports GC_MSG_NFC_AUTH instead of
     * starting an operation.
     */
    public void GCUserAuth(char nSector, char keyType, char[] key){
        Auth(nSector, keyType, key, NfcConstants.NFC_ACTION_AUTH);
    }

    /**
     * No auth is sent, so this relies on an earlier successful auth of mSector.
     */
    public synchronized void GCReadMF1(){
        Begin(NfcConstants.NFC_ACTION_READ_MF1);
    }

    public void GCReadMF1(char nSector, char keyType){
        Auth(nSector, keyType, DEFAULT_KEY, NfcConstants.NFC_ACTION_READ_MF1);
    }

    /**
     * No auth and no verify: it writes into mSector under whatever auth is already in place.
     */
    public void GCWriteMF1(char[] data){
        WriteMF1(mSector, mKeyType, data, false, false);
    }

    public void GCWriteMF1(char nSector, char keyType, char[] data){
        WriteMF1(nSector, keyType, data, false, true);
    }

    /**
     * With isVerify, each block is read back after it is written and compared, and any mismatch
     * ends the write with ERR.
     */
    public void GCWriteMF1(char nSector, char keyType, char[] data, boolean isVerify){
        WriteMF1(nSector, keyType, data, isVerify, true);
    }

    public void GCSetValue(int value){
        GCSetValue(FirstDataBlock(), value);
    }

    /**
     * Stores the value in value-block form with a plain block write, using the block's own number
     * as the address byte; the reply is reported as GC_MSG_SET_MF1_VALUE.
     */
    public synchronized void GCSetValue(int block, int value){
        char[] cmd = new char[2 + NfcConstants.MF1_DATA_LEN];
        cmd[0] = MF1_WRITE;
        cmd[1] = (char) block;
        System.arraycopy(ValueBlock(value, (char) block), 0, cmd, 2, NfcConstants.MF1_DATA_LEN);
        Send(NfcConstants.NFC_ACTION_SET_VALUE, cmd);
    }

    public void GCGetValue(){
        GCGetValue(FirstDataBlock());
    }

    /**
     * OnReply accepts the read only if the block is in valid value-block form.
     */
    public synchronized void GCGetValue(int block){
        Send(NfcConstants.NFC_ACTION_GET_VALUE, new char[]{MF_READ, (char) block});
    }

    public void GCAddValue(int value){
        GCAddValue(FirstDataBlock(), value);
    }

    /**
     * Increment, then transfer; one GC_MSG_MF1_VALUE_ADD reports the result of both.
     */
    public void GCAddValue(int block, int value){
        ChangeValue(NfcConstants.NFC_ACTION_ADD_VALUE, MF1_INCREMENT, block, value);
    }

    public void GCReduceValue(int value){
        GCReduceValue(FirstDataBlock(), value);
    }

    public void GCReduceValue(int block, int value){
        ChangeValue(NfcConstants.NFC_ACTION_REDUCE_VALUE, MF1_DECREMENT, block, value);
    }

    /**
     * Asks for the version first, so that OnReply can size the read by tag type; the result
     * message carries that type in arg2.
     */
    public synchronized void GCReadMF0ALL(){
        mNextAction = NfcConstants.NFC_ACTION_READ_MF0;
        Send(NfcConstants.NFC_ACTION_GET_VERSION, GET_VERSION_CMD);
    }

    /**
     * Same version probe as the read; MF0 writes are never read back, since isVerify is cleared
     * here.
     */
    public synchronized void GCWriteMF0ALL(char[] data){
        mWriteData = data;
        isVerify = false;
        mNextAction = NfcConstants.NFC_ACTION_WRITE_MF0;
        Send(NfcConstants.NFC_ACTION_GET_VERSION, GET_VERSION_CMD);
    }

    /**
     * Clearing ICCNo_From57 keeps a value left over from an earlier read from being reported when
     * the record loop ends.
     */
    public synchronized void GCReadCPU(){
        NfcConstants.ICCNo_From57 = null;
        mStep = NfcConstants.ICC_STEP_RATS;
        Send(NfcConstants.NFC_ACTION_READ_CPU, RATS_CMD);
    }

    public synchronized void SendRATS(){
        Send(NfcConstants.NFC_ACTION_SEND_RATS, RATS_CMD);
    }

    public synchronized void SendAPDU(char[] data){
        Send(NfcConstants.NFC_ACTION_SEND_APDU, data);
    }

    /**
     * Command is key type, the sector's first block (sector 3 gives block 12), then six key bytes;
     * the reply goes to the AUTH case, which starts nextAction.
     */
    private synchronized void Auth(char nSector, char keyType, char[] key, int nextAction){
        mSector = nSector;
        mKeyType = keyType;
        mNextAction = nextAction;
        char[] cmd = new char[2 + DEFAULT_KEY.length];
        cmd[0] = keyType;
        cmd[1] = (char) (nSector * 4);
        System.arraycopy(key, 0, cmd, 2, DEFAULT_KEY.length);
        Send(NfcConstants.NFC_ACTION_AUTH, cmd);
    }

    private synchronized void WriteMF1(char nSector, char keyType, char[] data, boolean isVerify, boolean isAuth){
        mSector = nSector;
        mWriteData = data;
        this.isVerify = isVerify;
        // Data blocks are 1–2 in sector 0 and 4n to 4n+2 in sector n, so the limit is two blocks
        // for sector 0 and three for any other; the trailer 4n+3 is never written. mSector must
        // already be set, because FirstDataBlock reads it.
        if(data.length > (mSector * 4 + 3 - FirstDataBlock()) * NfcConstants.MF1_DATA_LEN){
            Log.e(TAG, "Data longer than the sector's data blocks: " + data.length);
            // Nothing is sent; the failure is reported at once.
            Done(GcCardManager.GC_MSG_WRITE_MF, false, null);
        }else if(isAuth){
            Auth(nSector, keyType, DEFAULT_KEY, NfcConstants.NFC_ACTION_WRITE_MF1);
        }else {
            Begin(NfcConstants.NFC_ACTION_WRITE_MF1);
        }
    }

    /**
     * The value goes out as four little-endian bytes (300 gives 2C 01 00 00); mIndex 0 marks that
     * the transfer has not yet been sent.
     */
    private synchronized void ChangeValue(int action, char cmd, int block, int value){
        mBlock = (char) block;
        mIndex = 0;
        Send(action, new char[]{cmd, mBlock, (char) (value & 0xFF), (char) ((value >> 8) & 0xFF),
                (char) ((value >> 16) & 0xFF), (char) ((value >> 24) & 0xFF)});
    }

    // first data block of the current sector: block 0 of sector 0 holds the manufacturer data
    private int FirstDataBlock(){
        // Sector 2 gives block 8.
        return (mSector == 0) ? 1 : mSector * 4;
    }

    /**
     * Layout: value, inverted value, value, then address, inverted address, address, inverted
     * address. For value 5 at address 4 the bytes are 05 00 00 00 FA FF FF FF 05 00 00 00 04 FB 04
     * FB.
     */
    private static char[] ValueBlock(int value, char addr){
        char[] block = new char[NfcConstants.MF1_DATA_LEN];
        for(int i = 0; i < 4; i++){
            block[i] = block[i + 8] = (char) ((value >> (8 * i)) & 0xFF);
            block[i + 4] = (char) (~block[i] & 0xFF);
        }
        block[12] = block[14] = addr;
        block[13] = block[15] = (char) (~addr & 0xFF);
        return block;
    }

    /**
     * Sets the block range and buffer for a multi-block operation and sends its first command.
     * mIndex and isReadBack are reset, so nothing from an earlier run carries over.
     */
    private void Begin(int action){
        mAction = action;
        mIndex = 0;
        isReadBack = false;
        switch(action){
            case NfcConstants.NFC_ACTION_READ_MF1:
                // All four blocks of the sector, trailer included; sector 1 reads blocks 4 to 7.
                mFirst = mSector * 4;
                mCount = 4;
                mData = new char[mCount * NfcConstants.MF1_DATA_LEN];
                break;
            case NfcConstants.NFC_ACTION_WRITE_MF1:
                mFirst = FirstDataBlock();
                // Rounded up to whole blocks, so one byte past a full block adds a block; copyOf
                // pads the last block with zero chars.
                mCount = (mWriteData.length + NfcConstants.MF1_DATA_LEN - 1) / NfcConstants.MF1_DATA_LEN;
                mData = Arrays.copyOf(mWriteData, mCount * NfcConstants.MF1_DATA_LEN);
                break;
            case NfcConstants.NFC_ACTION_READ_MF0:
                mFirst = 0;
                // One logic block is four pages, read by a single MF_READ.
                mCount = LOGIC_BLOCKS[mNfcType];
                mData = new char[mCount * 4 * NfcConstants.MF0_DATA_LEN];
                break;
            case NfcConstants.NFC_ACTION_WRITE_MF0:
                if(mWriteData.length > MAX_BYTES[mNfcType]){
                    Log.e(TAG, "Data longer than the tag's user memory: " + mWriteData.length);
                    Done(GcCardManager.GC_MSG_WRITE_MF, false, null);
                    return;
                }
                // User memory starts at page 4, so writes begin there, and a full read later drops
                // pages 0 to 3.
                mFirst = 4;
                mCount = (mWriteData.length + NfcConstants.MF0_DATA_LEN - 1) / NfcConstants.MF0_DATA_LEN;
                mData = Arrays.copyOf(mWriteData, mCount * NfcConstants.MF0_DATA_LEN);
                break;
        }
        Next();
    }

    // sends the command for block mIndex, or ends the operation after its last block
    private void Next(){
        char block = (char) (mFirst + mIndex);
        // Once past the last block, reads report GC_MSG_READ_MF with the data and writes report
        // GC_MSG_WRITE_MF with none. An empty write ends here at once with OK.
        if(mIndex >= mCount){
            if(mAction == NfcConstants.NFC_ACTION_READ_MF1){
                Done(GcCardManager.GC_MSG_READ_MF, true, mData);
            }else if(mAction == NfcConstants.NFC_ACTION_READ_MF0){
                // Returns MAX_BYTES of the type starting at page 4, with mNfcType in arg2.
                Done(GcCardManager.GC_MSG_READ_MF, true,
                        Arrays.copyOfRange(mData, 4 * NfcConstants.MF0_DATA_LEN, 4 * NfcConstants.MF0_DATA_LEN + MAX_BYTES[mNfcType]), mNfcType);
            }else {
                Done(GcCardManager.GC_MSG_WRITE_MF, true, null);
            }
        }else if(mAction == NfcConstants.NFC_ACTION_READ_MF0){
            // Logic block 3 starts at page 12.
            Send(mAction, new char[]{MF_READ, (char) (mIndex * 4)});
        }else if(mAction == NfcConstants.NFC_ACTION_WRITE_MF0){
            Send(mAction, BlockCmd(MF0_WRITE, block, mIndex * NfcConstants.MF0_DATA_LEN, NfcConstants.MF0_DATA_LEN));
        }else if(mAction == NfcConstants.NFC_ACTION_WRITE_MF1 && !isReadBack){
            Send(mAction, BlockCmd(MF1_WRITE, block, mIndex * NfcConstants.MF1_DATA_LEN, NfcConstants.MF1_DATA_LEN));
        }else {
            Send(mAction, new char[]{MF_READ, block});
        }
    }

    /**
     * Command byte, block or page number, then len chars of mData from offset.
     */
    private char[] BlockCmd(char cmd, char block, int offset, int len){
        char[] buf = new char[2 + len];
        buf[0] = cmd;
        buf[1] = block;
        System.arraycopy(mData, offset, buf, 2, len);
        return buf;
    }

    /**
     * READ RECORD: P2 = SFI << 3 | 4 picks record number P1 in that SFI, so SFI 2 gives 0x14 and
     * SFI 1 gives 0x0C. Le 0 asks for the whole record.
     */
    private void ReadRecord(char record, char sfi){
        Send(NfcConstants.NFC_ACTION_READ_CPU, new char[]{0x00, 0xB2, record, (char) ((sfi << 3) | 0x04), 0x00});
    }

    /**
     * mAction is set before the write so the reply finds the right case. Callers hold this
     * object's lock, which OnReply also needs, so the reply is handled only after the request
     * returns.
     */
    private void Send(int action, char[] cmd){
        mAction = action;
        CR1502Operation.getInstance().CR1502_writeCPU(cmd);
    }

    /**
     * Runs on the ReadNfc thread for each frame whose checksum matches; isOk is header status byte
     * 5 being zero.
     */
    private synchronized void OnReply(boolean isOk, char[] data){
        switch(mAction){
            case NfcConstants.NFC_ACTION_WAIT:
                Done(GcCardManager.GC_MSG_NFC_READY, true, data);
                break;
            case NfcConstants.NFC_ACTION_AUTH:
                // An operation behind an auth starts only if the auth succeeded. A failed auth
                // reports GC_MSG_NFC_AUTH with ERR instead of the operation's own message.
                if(isOk && mNextAction != NfcConstants.NFC_ACTION_AUTH){
                    Begin(mNextAction);
                }else {
                    Done(GcCardManager.GC_MSG_NFC_AUTH, isOk, null);
                }
                break;
            case NfcConstants.NFC_ACTION_GET_VERSION:
                // A failed or short GET_VERSION answer leaves the default type, and the operation
                // still starts.
                mNfcType = NfcConstants.GC_NFC_DEFAULT_TYPE;
                for(int type = 1; type < NTAG_STORAGE.length; type++){
                    if(isOk && data.length > 6 && data[6] == NTAG_STORAGE[type])
                        mNfcType = type;
                }
                Begin(mNextAction);
                break;
            case NfcConstants.NFC_ACTION_READ_MF1:
            case NfcConstants.NFC_ACTION_READ_MF0:
                if(!isOk){
                    Done(GcCardManager.GC_MSG_READ_MF, false, null);
                    break;
                }
                // At most 16 chars per reply, stored at mIndex*16; a shorter reply leaves zeros.
                System.arraycopy(data, 0, mData, mIndex * 16, Math.min(16, data.length));
                mIndex++;
                Next();
                break;
            case NfcConstants.NFC_ACTION_WRITE_MF1:
            case NfcConstants.NFC_ACTION_WRITE_MF0:
                // Read-back reply: its first MF1_DATA_LEN chars, zero-padded by copyOf when the
                // reply is shorter, must equal what was written to block mIndex.
                if(isOk && isReadBack){
                    int offset = mIndex * NfcConstants.MF1_DATA_LEN;
                    isOk = Arrays.equals(Arrays.copyOf(data, NfcConstants.MF1_DATA_LEN),
                            Arrays.copyOfRange(mData, offset, offset + NfcConstants.MF1_DATA_LEN));
                }
                if(!isOk){
                    Done(GcCardManager.GC_MSG_WRITE_MF, false, null);
                    break;
                }
                // With verify, a successful write becomes a read of the same block; without
                // verify, or once the read-back passes, mIndex advances.
                if(isVerify && !isReadBack){
                    isReadBack = true;
                }else {
                    isReadBack = false;
                    mIndex++;
                }
                Next();
                break;
            case NfcConstants.NFC_ACTION_SET_VALUE:
                Done(GcCardManager.GC_MSG_SET_MF1_VALUE, isOk, null);
                break;
            case NfcConstants.NFC_ACTION_GET_VALUE:
                int value = 0;
                // Value is little-endian from bytes 0 to 3. The block counts only if rebuilding it
                // from that value and address byte 12 gives the same chars, so a block not in
                // value form is an error and obj is null.
                if(isOk && data.length >= NfcConstants.MF1_DATA_LEN){
                    value = data[0] | (data[1] << 8) | (data[2] << 16) | (data[3] << 24);
                    isOk = Arrays.equals(Arrays.copyOf(data, NfcConstants.MF1_DATA_LEN), ValueBlock(value, data[12]));
                }else {
                    isOk = false;
                }
                Done(GcCardManager.GC_MSG_GET_MF1_VALUE, isOk, isOk ? value : null);
                break;
            case NfcConstants.NFC_ACTION_ADD_VALUE:
            case NfcConstants.NFC_ACTION_REDUCE_VALUE:
                // The first reply (mIndex 0) answers the increment or decrement; on success, the
                // transfer follows. The transfer's reply, or a failed first step, ends the
                // operation.
                if(isOk && mIndex == 0){
                    mIndex = 1;
                    Send(mAction, new char[]{MF1_TRANSFER, mBlock});
                }else {
                    Done((mAction == NfcConstants.NFC_ACTION_ADD_VALUE) ? GcCardManager.GC_MSG_MF1_VALUE_ADD
                            : GcCardManager.GC_MSG_MF1_VALUE_REDUCE, isOk, null);
                }
                break;
            case NfcConstants.NFC_ACTION_READ_CPU:
                ReadCPUStep(isOk, data);
                break;
            case NfcConstants.NFC_ACTION_SEND_RATS:
                Done(GcCardManager.GC_MSG_RATS_RETURN, isOk, data);
                break;
            case NfcConstants.NFC_ACTION_SEND_APDU:
                Done(GcCardManager.GC_MSG_APDU_RETURN, isOk, data);
                break;
            default:
                // Covers READY and any action without a case, such as a stray frame between
                // operations.
                Log.v(TAG, "Reply with no operation under way");
        }
    }

    /**
     * Card-number read as a chain of steps keyed by mStep, each run on the reply to the previous
     * one: RATS, select PSE, read its first record for the AID, select the AID, then read records
     * 1, 2 and so on of SFI 1 until one yields a number. mAction is left as NFC_ACTION_READ_CPU
     * throughout.
     */
    private void ReadCPUStep(boolean isOk, char[] data){
        int len = data.length;
        // A reply shorter than two chars never counts as 90 00.
        boolean isSwOk = (len >= 2) && data[len - 2] == 0x90 && data[len - 1] == 0x00;
        // the ATS has no status word; a record read ends on the card's refusal
        if(!isOk || (!isSwOk && mStep != NfcConstants.ICC_STEP_RATS && mStep != NfcConstants.ICC_STEP_READ_RECORD_BACK)){
            Done(GcCardManager.GC_MSG_READ_CPU, false, null);
            return;
        }
        switch(mStep){
            case NfcConstants.ICC_STEP_RATS:
                mStep = NfcConstants.ICC_STEP_SELECT_PSE_BACK;
                SmartCardOperation.setSelectFile(ICCConstants.PSE);
                break;
            case NfcConstants.ICC_STEP_SELECT_PSE_BACK:
                mSfi = CommonUtils.GetSFI_FromDDF(data, 0);
                mStep = NfcConstants.ICC_STEP_READ_RECORD_PES_BACK;
                ReadRecord((char) 1, mSfi);
                break;
            case NfcConstants.ICC_STEP_READ_RECORD_PES_BACK:
                char[] aid = SmartCardOperation.GetADF_FromRecord(data, 0);
                if(aid == null){
                    Done(GcCardManager.GC_MSG_READ_CPU, false, null);
                    break;
                }
                mStep = NfcConstants.ICC_STEP_SELECT_FILE_BACK;
                SmartCardOperation.setSelectFile(aid);
                break;
            case NfcConstants.ICC_STEP_SELECT_FILE_BACK:
                mRecord = 1;
                mStep = NfcConstants.ICC_STEP_READ_RECORD_BACK;
                ReadRecord(mRecord, (char) 1);
                break;
            case NfcConstants.ICC_STEP_READ_RECORD_BACK:
                // A number ends the loop with OK; 90 00 without a number reads the next record.
                // Any other status word ends the loop with ICCNo_From57, which is OK only if that
                // is set.
                char[] cardNo = isSwOk ? SmartCardOperation.GetCardNO_II(data, 0) : null;
                if(cardNo != null){
                    Done(GcCardManager.GC_MSG_READ_CPU, true, cardNo);
                }else if(isSwOk){
                    mRecord++;
                    ReadRecord(mRecord, (char) 1);
                }else {
                    Done(GcCardManager.GC_MSG_READ_CPU, NfcConstants.ICCNo_From57 != null, NfcConstants.ICCNo_From57);
                }
                break;
        }
    }

    // ends the operation under way
    private void Done(int what, boolean isOk, Object obj){
        Done(what, isOk, obj, 0);
    }

    /**
     * Called directly only by the MF0 read, to pass the tag type in arg2.
     */
    private void Done(int what, boolean isOk, Object obj, int arg2){
        mAction = NfcConstants.NFC_ACTION_READY;
        MsgToAPP(what, isOk, obj, arg2);
    }

    /**
     * arg1 is GC_RESULT_TYPE_OK or GC_RESULT_TYPE_ERR; with no handler registered, the result is
     * dropped.
     */
    private void MsgToAPP(int what, boolean isOk, Object obj, int arg2){
        if(mHandler != null){
            Message msg = mHandler.obtainMessage(what, isOk ? GcCardManager.GC_RESULT_TYPE_OK : GcCardManager.GC_RESULT_TYPE_ERR, arg2, obj);
            mHandler.sendMessage(msg);
        }
    }

    private class ReadNfc extends Thread {
        @Override
        public void run(){
            while(isRunning){
                // Header bytes 6 and 7 give the payload length, low byte first, followed by the
                // payload and a two-char checksum; a null read just tries again.
                char[] head = mNfc.read(NfcConstants.NFC_CMD_HEAD_LEN);
                if(head == null)
                    continue;
                // With head[6] 0x10 and head[7] 0x00 the length is 16, so 18 chars are read.
                int len = head[6] | (head[7] << 8);
                char[] rest = mNfc.read(len + 2);
                if(rest == null)
                    continue;
                // The sum of all header and payload chars, inverted and cut to 16 bits, must equal
                // the trailer read low byte first; a sum of 0x0123 needs trailer bytes DC FE.
                int check = 0;
                for(int i = 0; i < head.length; i++)
                    check += head[i];
                for(int i = 0; i < len; i++)
                    check += rest[i];
                if(((~check) & 0xFFFF) != (rest[len] | (rest[len + 1] << 8))){
                    Log.e(TAG, "Reply check error");
                    // Locks like OnReply, because Done writes mAction. An error is reported only
                    // while mAction is above NFC_ACTION_READY; otherwise a bad frame is only
                    // logged.
                    synchronized(GCAndroidNFC.this){
                        if(mAction > NfcConstants.NFC_ACTION_READY)
                            Done(GcCardManager.GC_MSG_ERROR, false, null);
                    }
                    continue;
                }
                if(NfcConstants.bOpenDebug)
                    Log.d(TAG, "read:" + CommonUtils.byte2hex(rest, len));
                try {
                    // The payload is passed without its two checksum chars.
                    OnReply(head[5] == 0x00, Arrays.copyOf(rest, len));
                } catch (Exception e) {
                    Log.e(TAG, "Processing error", e);
                    Done(GcCardManager.GC_MSG_ERROR, false, null);
                }
            }
            Log.v(TAG, "NFC read thread exiting");
        }
    }
}
