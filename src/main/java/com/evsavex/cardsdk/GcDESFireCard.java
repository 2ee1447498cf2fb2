/*
 * Drives a contactless smart card through an NFC link, one command exchange at a time. Each public
 * MF3_ method builds a command frame and hands it to GcNfcInter with a command code. The card's
 * reply comes back later through recNfcRsp, which switches on that code. Depending on the reply,
 * it either sends the next frame of a multi-step exchange (authentication, chained write or read,
 * commit after credit or debit) or reports a MF3_STEP_RET_ code through sendStatus_ToMain. The
 * key, random numbers, session key, pending buffers and counters live in fields shared across
 * calls. Authentication must succeed first, because key changes, key-setting changes and encrypted
 * writes use the session key it derives.
 */
package com.evsavex.cardsdk;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replies are matched only by command code and by shared fields, so one instance can follow only
 * one exchange at a time; starting a second request before the first is reported overwrites the
 * pending state.
 */
public class GcDESFireCard {
    private static final String TAG = "[GC DES]";

    /**
     * Step codes passed to sendStatus_ToMain. ERR reports a card reply with a failing status.
     * SET_ERR reports a request that was refused before anything was sent, because of a bad
     * argument or a frame that could not be built.
     */
    public static final byte MF3_STEP_RET_ERR = 0;
    public static final byte MF3_STEP_RET_SET_ERR = 1;
    public static final byte MF3_STEP_RET_AUTH = 10;
    public static final byte MF3_STEP_RET_FORMAT = 11;
    public static final byte MF3_STEP_RET_CREATE_APP = 12;
    public static final byte MF3_STEP_RET_WRITE_FILE = 13;
    public static final byte MF3_STEP_RET_READ_FILE = 14;
    public static final byte MF3_STEP_RET_GET_VALUE = 15;
    public static final byte MF3_STEP_RET_ADD_VALUE = 16;
    public static final byte MF3_STEP_RET_SUB_VALUE = 17;
    public static final byte MF3_STEP_RET_COMMIT_TRAN = 18;
    public static final byte MF3_STEP_RET_CREATE_VALUE_FILE = 20;
    public static final byte MF3_STEP_RET_CHANGE_KEY = 30;
    public static final byte MF3_STEP_RET_CHANGE_KEY_SET = 31;


    /**
     * Set to null by close(); after that, send and sendStatusToMain silently drop everything.
     */
    private GcNfcInter mGcNfcInter;

    /**
     * Command codes: each one is both the first byte of its frame and the code that
     * disposeIccT_CL_Right switches on when the reply arrives.
     */
    private final char MF_DES_RATS_SUCC = 0x00;
    private final char MF_DES_AUTH_FILE_CMD = 0x01;
    private final char MF_DES_AUTH_CMD = 0x0A;
    /**
     * This code is not a card command byte. It only tags the second authentication frame (which
     * itself starts with 0xAF) so that its reply is routed to GetRsp_RndAFromAuth.
     */
    private final char NFC_STEP_SECOND_AUTH = 0x0B;
    private final char MF_DES_FORMAT_CMD = 0xFC;
    private final char MF_DES_CHANGE_KEY_SET_CMD = 0x54;
    private final char MF_DES_GET_KEY_SET_CMD = 0x45;
    private final char MF_DES_CHANGE_KEY_CMD = 0xC4;
    private final char MF_DES_GET_KEY_VERSION_CMD = 0x64;
    private final char MF_DES_CREATE_APP_CMD = 0xCA;
    private final char MF_DES_DELETE_APP_CMD = 0xDA;
    private final char MF_DES_GET_APP_IDS_CMD = 0x6A;
    private final char MF_DES_SELECT_APP_CMD = 0x5A;
    private final char MF_DES_GET_FILE_IDS_CMD = 0x6F;
    private final char MF_DES_CREATE_STD_FILE_CMD = 0xCD;
    private final char MF_DES_CREATE_BACKUP_FILE_CMD = 0xCB;
    private final char MF_DES_CREATE_VALUE_FILE_CMD = 0xCC;
    private final char MF_DES_CREATE_LINEAR_RECORD_FILE_CMD = 0xC1;
    private final char MF_DES_CREATE_CYCLIC_RECORD_FILE_CMD = 0xC0;
    private final char MF_DES_DELECT_FILE_CMD = 0xDF;
    private final char MF_DES_READ_DATA_CMD = 0xBD;
    private final char MF_DES_WRITE_DATA_CMD = 0x3D;
    private final char MF_DES_GET_VALUE_CMD = 0x6C;
    private final char MF_DES_CREDIT_VALUE_CMD = 0x0C;
    private final char MF_DES_DEBIT_VALUE_CMD = 0xDC;
    private final char MF_DES_LIM_CRE_VALUE_CMD = 0x1C;
    private final char MF_DES_WRITE_RECORD_CMD = 0x3B;
    private final char MF_DES_READ_RECORD_CMD = 0xBB;
    private final char MF_DES_CLEAR_RECORD_CMD = 0xEB;
    private final char MF_DES_COMMIT_TRAN_CMD = 0xC7;
    private final char MF_DES_ABORT_TRAN_CMD = 0xA7;
    /**
     * File-number limits: standard-file create, read, write and delete need numbers below 16;
     * value, record and backup-file helpers, get value, credit and debit need numbers below 8.
     */
    private final char MFDES_FILE_MAX_NUM = 16;
    private final char MFDES_BACK_FILE_MAX = 8;

    /**
     * Communication setting placed in file-create frames; with DES_COMMIT_TYPE_DES, nextStep also
     * enciphers the pending write data with the session key.
     */
    public final static byte DES_COMMIT_TYPE_NO = 0x00;
    public final static byte DES_COMMIT_TYPE_DES_MAC = 0x01;
    public final static byte DES_COMMIT_TYPE_DES = 0x03;

    private final char MFDES_COMMIT_OPTION_PLAIN = 0x00;
    private final char MFDES_COMMIT_OPTION_MAC = 0x01;
    private final char MFDES_COMMIT_OPTION_ENC = 0x03;

    private final char MF_DES_KEY_SET_CONF_CHANGE = 0x08;
    private final char MF_DES_KEY_SET_CREATE_APP_FILE = 0x04;
    private final char MF_DES_KEY_SET_GET_IDS = 0x02;
    private final char MF_DES_KEY_SET_KEY_CHANGE = 0x01;

    /**
     * The only status treated as success. 0xAF, the "more frames" status, is handled separately in
     * the authentication, write and read paths.
     */
    private final char DES_RSP_SUCCESS = 0x00;

    /**
     * Upper bound on the length of one write frame. The first frame carries 8 header chars plus at
     * most 52 data chars; each continuation frame carries 0xAF plus at most 59 data chars.
     */
    private final char DES_CMD_MAX_LEN = 60;

    /**
     * Every CRC call in this class uses option 0, the ISO14443A preset 0x6363 and the reflected
     * polynomial 0x8408.
     */
    private final char PH_TOOLS_CRC16_PRESET_ISO14443A = 0x6363;
    private final char PH_TOOLS_CRC16_PRESET_ISO14443B = 0xFFFF;
    private final char PH_TOOLS_CRC16_PRESET_FELICA = 0x0000;
    private final char PH_TOOLS_CRC16_POLY_ISO14443 = 0x8408;
    private final char PH_TOOLS_CRC8_PRESET_EPC = 0xFF;
    private final char PH_TOOLS_CRC8_PRESET_UID = 0xFD;
    private final char PH_TOOLS_CRC8_POLY_EPCUID = 0x1D;
    private final char PH_TOOLS_CRC16_PRESET_EPCUID = 0xFFFF;
    private final char PH_TOOLS_CRC16_POLY_EPCUID = 0x1021;
    private final char PH_TOOLS_CRC5_PRESET_I18000P3 = 0x9;
    private final char PH_TOOLS_CRC5_POLY_I18000P3 = 0x9;
    private final char PH_TOOLS_CRC16_PRESET_I18000P3 = 0xFFFF;
    private final char PH_TOOLS_CRC16_POLY_I18000P3 = 0x8408;
    private final char PH_TOOLS_CRC16_POLY_FELICA = 0x1021;
    private final char PH_TOOLS_PARITY_OPTION_EVEN = 0x00;
    private final char PH_TOOLS_PARITY_OPTION_ODD = 0x01;
    private final char PH_TOOLS_CRC16_POLY_PN7462AU_TESTOS = 0x1021;
    private final byte PH_TOOLS_CRC_OPTION_DEFAULT = 0x00;
    private final char PH_TOOLS_CRC_OPTION_OUPUT_INVERTED = 0x01;
    private final char PH_TOOLS_CRC_OPTION_MSB_FIRST = 0x02;
    private final char PH_TOOLS_CRC_OPTION_BITWISE = 0x04;
    private final char PH_TOOLS_CRC_OPTION_MASK = 0x07;

    /**
     * ECB modes are used because the block chaining is done by hand in des3_cbc_decrypt and
     * des_cbc_decrypt.
     */
    private static final String KEY_ALGORITHM_3DES = "DESede";
    private static final String CIPHER_ALGORIGHM_3DES = "DESede/ECB/NoPadding";
    private static final String KEY_ALGORITHM_DES = "DES";
    private static final String CIPHER_ALGORIGHM_DES = "DES/ECB/NoPadding";

    /**
     * Set during authentication: true unless the two 8-char halves of the 16-char key are equal,
     * in which case single DES is used.
     */
    private boolean bIsDes3;
    /**
     * Key number sent in the authenticate frame once the application select succeeds.
     */
    private int mPswNo = 0;
    /**
     * Private copy of the 16-char key given to MF3_AuthPsw, used for both authentication steps.
     */
    private char[] mPassword;
    /**
     * RndA that this side generated, kept so the card's rotated echo of it can be checked.
     */
    private char[] mRandKey = new char[8];
    /**
     * Deciphered RndB from the card; together with mRandKey it forms the session key.
     */
    private char[] randomB = new char[8];
    /**
     * Step code to report when a commit or get value completes; set by the public method that
     * starts the exchange.
     */
    private byte mCurOperate;

    private int mFileNo;
    private int mAccessRig;
    private byte mCrypto;
    /**
     * Data waiting to be written; it may be replaced by its enciphered form. mWriteCount is the
     * index of the next char still to send.
     */
    private char[] mWaitWriteData;
    /**
     * Session key built after a successful authentication; key changes, key-setting changes and
     * encrypted writes depend on it.
     */
    private char[] tranNewPsw = new char[16];
    private int mWriteCount;
    /**
     * Buffer filled by chained read replies; mReadCount chars are filled so far, out of mReadSize
     * requested.
     */
    private char[] mWaitReadData;
    private int mReadCount;
    private int mReadSize;

    /**
     * Starts in single-DES mode; the real mode is decided from the key during each authentication.
     */
    public GcDESFireCard(GcNfcInter mGcNfcInter) {
        this.bIsDes3 = false;
        this.mGcNfcInter = mGcNfcInter;
    }

    private void send(char m_cmd, char[] m_data) {
        if (mGcNfcInter != null)
            mGcNfcInter.sendT_CL_Data(m_cmd, m_data);
    }

    private void sendStatusToMain(byte m_cmd, boolean m_bResult, char[] m_data) {
        if (mGcNfcInter != null)
            mGcNfcInter.sendStatus_ToMain(m_cmd, m_bResult, m_data);
    }

    /**
     * Dispatches a card reply. On success, the first authentication step reports nothing, because
     * it has already sent the second frame. The second step reports AUTH as true or false. Both
     * authentication cases return early, so they never also report ERR. Every other command
     * reports ERR when its handler returns false.
     */
    private boolean disposeIccT_CL_Right(char m_cmd, char[] m_data, int m_iLenth) {
        boolean bRet = true;
        switch (m_cmd) {
            case MF_DES_AUTH_CMD:
                bRet = GetRndBFromAuth(m_data, m_iLenth);
                if (bRet)
                    return bRet;
                sendStatusToMain(MF3_STEP_RET_AUTH, false, null);
                return bRet;
            case NFC_STEP_SECOND_AUTH:
                bRet = GetRsp_RndAFromAuth(m_data, m_iLenth);
                if (bRet) {
                    sendStatusToMain(MF3_STEP_RET_AUTH, true, null);
                    return bRet;
                }
                sendStatusToMain(MF3_STEP_RET_AUTH, false, null);
                return bRet;
            case MF_DES_WRITE_DATA_CMD:
                bRet = checkRsp_WriteCmdStatus(m_data, m_iLenth);
                break;
            case MF_DES_READ_DATA_CMD:
                bRet = checkRsp_ReadCmdStatus(m_data, m_iLenth);
                break;
            default:
                bRet = checkRspCmdStatus(m_cmd, m_data, m_iLenth);
                break;
        }
        if (!bRet)
            sendStatusToMain(MF3_STEP_RET_ERR, false, null);
        return bRet;
    }

    /**
     * Handles the reply to a write frame. Status 0 means all data has arrived and WRITE_FILE is
     * reported. Status 0xAF asks for the next chunk. Example with 100 data chars: the first frame
     * held 52, so this sends 0xAF plus 48 and mWriteCount reaches 100; the next status 0 then
     * reports success.
     */
    private boolean checkRsp_WriteCmdStatus(char[] m_data, int m_iLenth) {

        if (m_iLenth <= 0)
            return false;

        if (m_data[0] == DES_RSP_SUCCESS) {
            sendStatusToMain(MF3_STEP_RET_WRITE_FILE, true, null);
            return true;
        } else if (m_data[0] == 0xAF)    //继续写
        {
            // If mWriteCount equals the length, nothing remains, and a further 0xAF gets a frame
            // holding only the 0xAF byte.
            if (mWriteCount > mWaitWriteData.length) {
                return false;
            }
            int iResNum = mWaitWriteData.length - mWriteCount;
            if (iResNum + 1 > DES_CMD_MAX_LEN)
                iResNum = DES_CMD_MAX_LEN - 1;
            char[] buff = new char[iResNum + 1];
            buff[0] = 0xAF;
            System.arraycopy(mWaitWriteData, mWriteCount, buff, 1, iResNum);
            mWriteCount += iResNum;
            send(MF_DES_WRITE_DATA_CMD, buff);
            return true;
        }
        return false;
    }

    /**
     * Gathers a chained read. Each reply's payload (reply minus its status byte) is appended,
     * clipped so no more than mReadSize chars are stored. Example with mReadSize 80: a 60-char
     * 0xAF reply stores 59 and requests more; a 22-char status-0 reply stores 21, reaching 80, and
     * READ_FILE is reported with the buffer.
     */
    private boolean checkRsp_ReadCmdStatus(char[] m_data, int m_iLenth) {

        if (m_iLenth <= 0 || mWaitReadData == null)
            return false;
        if (m_data[0] != DES_RSP_SUCCESS && m_data[0] != 0xaf)
            return false;

        // Once the buffer is full, or when the length is 0, the reply is not copied and the read
        // is reported as complete even if the status was 0xAF.
        if (mReadCount < mReadSize) {

            int iResNum = m_iLenth;
            if (iResNum + mReadCount - 1 > mReadSize) {
                iResNum = mReadSize - mReadCount + 1;
            }

            System.arraycopy(m_data, 1, mWaitReadData, mReadCount, iResNum - 1);
            mReadCount += iResNum - 1;

            if (m_data[0] == 0xAF) {
                char[] buff = new char[1];
                buff[0] = 0xAF;
                send(MF_DES_READ_DATA_CMD, buff);
                return true;
            }

        }
        sendStatusToMain(MF3_STEP_RET_READ_FILE, true, mWaitReadData);
        return true;

    }

    /**
     * On success, the status byte is stripped and any payload is passed on to nextStep; a non-zero
     * status returns false so the caller reports ERR.
     */
    private boolean checkRspCmdStatus(char m_cmd, char[] m_data, int m_iLenth) {

        if (m_iLenth <= 0)
            return false;

        if (m_data[0] == DES_RSP_SUCCESS) {
            if (m_iLenth > 1) {
                char[] buff = new char[m_iLenth - 1];
                System.arraycopy(m_data, 1, buff, 0, m_iLenth - 1);
                nextStep(m_cmd, buff);
            } else {
                nextStep(m_cmd, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the follow-up once a command succeeds. This may mean reporting a step, sending the
     * next command of a sequence, or starting the chained write of pending data.
     */
    private void nextStep(char m_cmd, char[] m_data
    ) {
        switch (m_cmd) {
            case MF_DES_CHANGE_KEY_SET_CMD:
                sendStatusToMain(MF3_STEP_RET_CHANGE_KEY_SET, true, null);
                break;
            case MF_DES_CHANGE_KEY_CMD:
                sendStatusToMain(MF3_STEP_RET_CHANGE_KEY, true, null);
                break;
            // A successful select automatically starts authentication with the key number stored
            // by MF3_AuthPsw.
            case MF_DES_SELECT_APP_CMD:
                send(MF_DES_AUTH_CMD, MfDes_Auth_Fun((char) mPswNo));
                break;
            case MF_DES_FORMAT_CMD:
                sendStatusToMain(MF3_STEP_RET_FORMAT, true, null);
                break;
            case MF_DES_CREATE_APP_CMD:
                sendStatusToMain(MF3_STEP_RET_CREATE_APP, true, null);
                break;
            case MF_DES_CREATE_STD_FILE_CMD:
                if (mWaitWriteData == null)
                    sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
                else {
                    // The length field is taken from the plain data before any encryption. When
                    // encrypting, the chars actually sent also include the CRC and the padding.
                    char[] buf = MfDes_WriteData_Fun((char) mFileNo, 0, mWaitWriteData.length);
                    if (mCrypto == DES_COMMIT_TYPE_DES)
                        mWaitWriteData = writeEncData(mWaitWriteData, (char) mWaitWriteData.length, tranNewPsw);
                    // The first frame holds the 8-char write header plus as much data as fits in
                    // DES_CMD_MAX_LEN. mWriteCount becomes the number of chars sent, and the rest
                    // follows through checkRsp_WriteCmdStatus.
                    mWriteCount = mWaitWriteData.length;
                    if (buf != null) {
                        if (mWriteCount + buf.length > DES_CMD_MAX_LEN) {
                            mWriteCount = DES_CMD_MAX_LEN - buf.length;
                        }
                        char[] tran = new char[buf.length + mWriteCount];
                        System.arraycopy(buf, 0, tran, 0, buf.length);
                        System.arraycopy(mWaitWriteData, 0, tran, buf.length, mWriteCount);
                        send(MF_DES_WRITE_DATA_CMD, tran);
                    } else
                        sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
                }
                break;
            case MF_DES_CREATE_VALUE_FILE_CMD:
                sendStatusToMain(MF3_STEP_RET_CREATE_VALUE_FILE, true, null);
                break;
            // Reports ADD_VALUE, SUB_VALUE or COMMIT_TRAN, depending on which public method
            // started the sequence.
            case MF_DES_COMMIT_TRAN_CMD:
                sendStatusToMain(mCurOperate, true, null);
                break;
            case MF_DES_GET_VALUE_CMD:
                Log.d(TAG, "MF_DES_GET_VALUE_CMD:" + mCurOperate);
                // The payload passed to main is the reply minus its status byte, that is, the
                // value bytes the card returned.
                sendStatusToMain(mCurOperate, true, m_data);
                break;
            // Credit and debit are followed automatically by a commit; their step is reported only
            // when the commit succeeds.
            case MF_DES_CREDIT_VALUE_CMD:
                send(MF_DES_COMMIT_TRAN_CMD, MfDes_Commit_Tran_Fun());
                break;
            case MF_DES_DEBIT_VALUE_CMD:
                send(MF_DES_COMMIT_TRAN_CMD, MfDes_Commit_Tran_Fun());
                break;


        }
    }

    /**
     * Compares len chars of a from a_start with b from b_start; len 0 returns true.
     */
    private boolean memcmp(char[] a, int a_start, char[] b, int b_start, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i + a_start] != b[b_start + i])
                return false;
        }
        return true;
    }

    /**
     * Handles the card's first authentication reply: status 0xAF plus 8 enciphered RndB bytes (9
     * chars in all). It deciphers RndB and builds RndA followed by RndB rotated left one byte
     * (b0..b7 becomes b1..b7,b0). That block is chained-processed with the same key, and 0xAF plus
     * the 16 result chars are sent as the second step.
     */
    private boolean GetRndBFromAuth(char[] m_data, int m_ilength) {
        // random challenge (RndA) for the mutual authentication
        char[] RndAData = new char[8];
        byte[] rndBytes = new byte[8];
        new SecureRandom().nextBytes(rndBytes);
        for (int i = 0; i < 8; i++)
            RndAData[i] = (char) (rndBytes[i] & 0xFF);

        char[] pathdata = new char[16];
        char[] RndBlock = new char[8];
        char[] cipher;

        // Any other length or status fails the first step, and the caller reports AUTH as false.
        if (m_data[0] == 0xaf && m_ilength == 9) {
            bIsDes3 = true;

            // both key halves equal: single DES
            if (memcmp(mPassword, 0, mPassword, 8, 8))
                bIsDes3 = false;

            System.arraycopy(m_data, 1, RndBlock, 0, 8);

            // A single 8-char block with a zero chaining value is just the block cipher in decrypt
            // mode.
            if (bIsDes3) {
                cipher = des3_cbc_decrypt(RndBlock, 8, mPassword, 16, null);
            } else
                cipher = des_cbc_decrypt(RndBlock, 8, mPassword, 8, null);

            if (cipher == null) {
                Log.d(TAG, "[DES]RandB is null!");
                return false;
            }

            // RndA and RndB are kept because GetRsp_RndAFromAuth needs both: RndA to check the
            // card's answer, and both to build the session key.
            System.arraycopy(cipher, 0, randomB, 0, 8);
            System.arraycopy(RndAData, 0, mRandKey, 0, 8);
            System.arraycopy(RndAData, 0, pathdata, 0, 8);
            System.arraycopy(cipher, 1, pathdata, 8, 7);
            pathdata[15] = cipher[0];
            if (bIsDes3)
                cipher = des3_cbc_decrypt(pathdata, 16, mPassword, 16, null);
            else
                cipher = des_cbc_decrypt(pathdata, 16, mPassword, 8, null);

            char[] buf = new char[16 + 1];
            buf[0] = 0xAF;
            System.arraycopy(cipher, 0, buf, 1, 16);

            send(NFC_STEP_SECOND_AUTH, buf);
            return true;

        } else {
            Log.d(TAG, "[DES]Get Auth RandB is error!");
            return false;
        }
    }

    /**
     * Handles the final authentication reply: status 0 plus 8 enciphered chars. After deciphering,
     * the block is rotated right one byte (last byte to the front), which should give back the
     * stored RndA. Any mismatch or bad length fails authentication, and tranNewPsw keeps its
     * previous contents.
     */
    private boolean GetRsp_RndAFromAuth(char[] m_data, int m_ilength) {
        char[] cipher;
        char[] recRandKey = new char[8];

        if (m_data[0] == DES_RSP_SUCCESS && m_ilength == 9) {
            System.arraycopy(m_data, 1, recRandKey, 0, 8);
            if (bIsDes3)
                cipher = des3_cbc_decrypt(recRandKey, 8, mPassword, 16, null);
            else
                cipher = des_cbc_decrypt(recRandKey, 8, mPassword, 8, null);

            if (cipher == null)
                return false;
            System.arraycopy(cipher, 0, recRandKey, 1, 7);
            recRandKey[0] = cipher[7];

            if (!memcmp(recRandKey, 0, mRandKey, 0, 8)) {
                Log.d(TAG, "[DES]Auth RandA is error!" + byte2hex(recRandKey, 8));
                Log.d(TAG, "[DES]Auth RandA:" + byte2hex(mRandKey, 8));
                return false;
            } else {
                Log.d(TAG, "[DES]Auth is OK!");
                // Session key: RndA[0..3] then RndB[0..3]. For 3DES, RndA[4..7] and RndB[4..7] are
                // added. For single DES, the first 8 chars are copied into the upper half, so both
                // halves are equal.
                System.arraycopy(mRandKey, 0, tranNewPsw, 0, 4);
                System.arraycopy(randomB, 0, tranNewPsw, 4, 4);
                if (!bIsDes3)
                    System.arraycopy(tranNewPsw, 0, tranNewPsw, 8, 8);
                else {
                    System.arraycopy(mRandKey, 4, tranNewPsw, 8, 4);
                    System.arraycopy(randomB, 4, tranNewPsw, 12, 4);
                }
            }

            return true;
        } else {
            Log.d(TAG, "[DES]Auth Rand key is error!");
            return false;
        }
    }

    private char[] MfDes_Format_Fun()
    {
        char[] buf = new char[1];
        buf[0] = MF_DES_FORMAT_CMD;
        return buf;
    }

    /**
     * Frame: authenticate command followed by the key number.
     */
    private char[] MfDes_Auth_Fun(char m_index)
    {
        char[] buf = new char[1 + 1];
        buf[0] = MF_DES_AUTH_CMD;
        buf[1] = m_index;
        return buf;
    }

    private char[] MfDes_GetKeySet_Fun()
    {
        char[] buf = new char[1];
        buf[0] = MF_DES_GET_KEY_SET_CMD;
        return buf;
    }

    /**
     * Builds the key-settings frame. The block is the settings byte, then the CRC16 of that byte
     * (low byte first), then zeros to 8 chars. It is chained-processed with the 16-char session
     * key and placed after the command byte. With equal key halves, 3DES reduces to single DES, so
     * the same call serves both session types.
     */
    private char[] MfDes_ChangeKeySet_Fun(char m_KeySetNO, char[] curkey)
    {
        char[] buf = new char[9];
        char[] basebuf = new char[4];
        char[] txdata = new char[64];

        for (int i = 0; i < 64; i++)
            txdata[i] = 0;
        int offset = 0;
        basebuf[0] = m_KeySetNO;
        buf[0] = MF_DES_CHANGE_KEY_SET_CMD;
        int crc16 = phTools_CalculateCrc16(PH_TOOLS_CRC_OPTION_DEFAULT,
                PH_TOOLS_CRC16_PRESET_ISO14443A,
                PH_TOOLS_CRC16_POLY_ISO14443,
                basebuf, 1);
        int i;
        for (i = 0; i < 1; i++) {
            txdata[offset++] = basebuf[i];
        }

        txdata[offset++] = (char) (crc16 & 0xFF);
        txdata[offset++] = (char) (crc16 >> 8);
        char[] cipherTxt = des3_cbc_decrypt(txdata, 8, curkey, 16, null);
        if (cipherTxt == null)
            return null;
        System.arraycopy(cipherTxt, 0, buf, 1, 8);
        return buf;
    }

    /**
     * Builds the change-key frame for the key used in the session. The layout is command, key
     * number, then 24 processed chars: the 16 new-key chars, their CRC16 low byte first, and zero
     * fill. A null new key is filled with 0xFF; a shorter key is zero-padded to 16.
     */
    private char[] MfDes_ChangeMainKey_Fun(char m_KeyNO, char[] m_newkey, char[] m_curkey)
    {
        char[] buf = new char[2 + 24];
        char[] basebuf = new char[24];
        int offset = 0;
        buf[offset] = MF_DES_CHANGE_KEY_CMD;
        buf[offset + 1] = m_KeyNO;
        if (m_newkey == null) {
            for (int i = 0; i < 16; i++)
                basebuf[i] = 0xff;
        } else if (m_newkey.length >= 16) {
            System.arraycopy(m_newkey, 0, basebuf, 0, 16);
        } else {
            System.arraycopy(m_newkey, 0, basebuf, 0, m_newkey.length);
        }
        int crc16 = phTools_CalculateCrc16(PH_TOOLS_CRC_OPTION_DEFAULT,
                PH_TOOLS_CRC16_PRESET_ISO14443A,
                PH_TOOLS_CRC16_POLY_ISO14443, basebuf, 16);
        basebuf[16] = (char) (crc16 & 0xFF);
        basebuf[16 + 1] = (char) (crc16 >> 8);
        offset = 16 + 1 + 1 + 8;
        char[] cipherTxt = des3_cbc_decrypt(basebuf, offset, m_curkey, 16, null);
        if (cipherTxt == null)
            return null;
        System.arraycopy(cipherTxt, 0, buf, 2, 24);
        return buf;
    }

    /**
     * Builds the change-key frame for a key other than the session key. The first 16 chars are new
     * XOR old. Then come the CRC16 of that XOR, the CRC16 of the new key alone (each low byte
     * first), and 4 zeros, giving 24 chars that are processed with the session key. Both keys need
     * at least 16 chars.
     */
    private char[] MfDes_ChangeOtherKey_Fun(char m_KeyNO,
                                            char[] m_newkey,
                                            char[] m_oldkey,
                                            char[] m_curkey)
    {
        char[] buf = new char[2 + 24];
        char[] basebuf = new char[16];
        char[] txdata = new char[64];
        int offset = 0;
        buf[offset++] = MF_DES_CHANGE_KEY_CMD;
        buf[offset++] = m_KeyNO;
        int i;
        for (i = 0; i < 16; i++) {
            basebuf[i] = (char) (m_newkey[i] ^ m_oldkey[i]);
        }

        int crc16_old = phTools_CalculateCrc16(PH_TOOLS_CRC_OPTION_DEFAULT,
                PH_TOOLS_CRC16_PRESET_ISO14443A,
                PH_TOOLS_CRC16_POLY_ISO14443, basebuf, 16);
        int crc16_new = phTools_CalculateCrc16(PH_TOOLS_CRC_OPTION_DEFAULT,
                PH_TOOLS_CRC16_PRESET_ISO14443A,
                PH_TOOLS_CRC16_POLY_ISO14443, m_newkey, 16);

        System.arraycopy(basebuf, 0, txdata, 0, 16);
        offset = 16;
        txdata[offset++] = (char) (crc16_old & 0xFF);
        txdata[offset++] = (char) (crc16_old >> 8);

        txdata[offset++] = (char) (crc16_new & 0xFF);
        txdata[offset++] = (char) (crc16_new >> 8);

        offset = offset + 4;
        char[] cipherTxt = des3_cbc_decrypt(txdata, offset, m_curkey, 16, null);
        if (cipherTxt == null)
            return null;
        System.arraycopy(cipherTxt, 0, buf, 2, 24);
        return buf;
    }

    private char[] MfDes_GetKeyVer_Fun(char m_keyNO)
    {
        char[] buf = new char[1 + 1];
        buf[0] = MF_DES_GET_KEY_VERSION_CMD;
        buf[1] = m_keyNO;
        return buf;
    }

    /**
     * Uses the first 3 chars as the application id; any further chars are ignored, and fewer than
     * 3 gives null.
     */
    private char[] MfDes_SelectApp_Fun(char[] m_AppNO)
    {
        char[] buf = new char[1 + 3];
        if (m_AppNO != null && m_AppNO.length >= 3) {
            buf[0] = MF_DES_SELECT_APP_CMD;
            System.arraycopy(m_AppNO, 0, buf, 1, 3);
            return buf;
        } else
            return null;
    }

    private char[] MfDes_GetAppIds_Fun()
    {
        char[] buf = new char[1];
        buf[0] = MF_DES_GET_APP_IDS_CMD;
        return buf;
    }

    /**
     * Frame: command, 3-char application id, then the two key-setting bytes; null if the id is
     * shorter than 3 chars.
     */
    public char[] MfDes_CreateApp_Fun(char[] m_AppId,
                                      char m_KeySetting1,
                                      char m_KeySetting2)
    {
        char[] buf = new char[1 + 3 + 1 + 1];
        if (m_AppId != null && m_AppId.length >= 3) {
            buf[0] = MF_DES_CREATE_APP_CMD;
            System.arraycopy(m_AppId, 0, buf, 1, 3);
            buf[4] = m_KeySetting1;
            buf[5] = m_KeySetting2;
            return buf;
        } else
            return null;
    }

    /**
     * Returns an 8-char frame: command, file number, communication setting, access rights (2
     * bytes), then file size (3 bytes), all little-endian. Example: size 0x012345 gives 45 23 01.
     * Returns null for file numbers of 16 or more.
     */
    private char[] MfDes_CreateStdFile_Fun(char m_fileNO,
                                           char m_Config,
                                           int m_AccessRig,
                                           int m_FileSize)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_FILE_MAX_NUM) {
            return null;
        }

        buf[0] = MF_DES_CREATE_STD_FILE_CMD;
        buf[1] = m_fileNO;
        buf[2] = m_Config;
        buf[3] = (char) (m_AccessRig & 0xff);
        buf[4] = (char) (m_AccessRig >> 8 & 0xff);
        buf[5] = (char) (m_FileSize & 0xff);
        buf[6] = (char) (m_FileSize >> 8 & 0xff);
        buf[7] = (char) (m_FileSize >> 16 & 0xff);
        return buf;
    }

    private char[] MfDes_CreateBackUpFile_Fun(char m_fileNO,
                                              char m_Config,
                                              int m_AccessRig,
                                              int m_FileSize)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return buf;
        }

        buf[0] = MF_DES_CREATE_BACKUP_FILE_CMD;
        buf[1] = m_fileNO;
        buf[2] = m_Config;
        buf[3] = (char) (m_AccessRig & 0xff);
        buf[4] = (char) (m_AccessRig >> 8 & 0xff);
        buf[5] = (char) (m_FileSize & 0xff);
        buf[6] = (char) (m_FileSize >> 8 & 0xff);
        buf[7] = (char) (m_FileSize >> 16 & 0xff);
        return buf;
    }

    /**
     * Returns an 18-char frame: command, file number, setting, 2 access-rights bytes, then lower
     * limit, upper limit and initial value at 4 little-endian bytes each, then a flag byte.
     * Example: initial value 1000 gives E8 03 00 00, and -1 gives FF FF FF FF.
     */
    private char[] MfDes_CreateValueFile_Fun(char m_fileNO,
                                             char m_Config,
                                             int m_AccessRig,
                                             int m_uLowVal,
                                             int m_uUpVal,
                                             int m_iInitVal,
                                             boolean m_bEnable)
    {
        char[] buf = new char[1 + 17];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_CREATE_VALUE_FILE_CMD;
        buf[1] = m_fileNO;
        buf[2] = m_Config;
        buf[3] = (char) (m_AccessRig & 0xff);
        buf[4] = (char) (m_AccessRig >> 8);
        buf[5] = (char) (m_uLowVal & 0xff);
        buf[6] = (char) (m_uLowVal >> 8 & 0xff);
        buf[7] = (char) (m_uLowVal >> 16 & 0xff);
        buf[8] = (char) (m_uLowVal >> 24 & 0xff);
        buf[9] = (char) (m_uUpVal & 0xff);
        buf[10] = (char) (m_uUpVal >> 8 & 0xff);
        buf[11] = (char) (m_uUpVal >> 16 & 0xff);
        buf[12] = (char) (m_uUpVal >> 24 & 0xff);
        buf[13] = (char) (m_iInitVal & 0xff);
        buf[14] = (char) (m_iInitVal >> 8 & 0xff);
        buf[15] = (char) (m_iInitVal >> 16 & 0xff);
        buf[16] = (char) (m_iInitVal >> 24 & 0xff);

        if (m_bEnable)
            buf[17] = 0x01;
        else
            buf[17] = 0x00;
        return buf;
    }

    /**
     * Record size and record count are each sent as 3 little-endian bytes after the 2
     * access-rights bytes.
     */
    private char[] MfDes_CreateLinearRecordFile_Fun(char m_fileNO,
                                                    char m_Config,
                                                    int m_AccessRig,
                                                    int m_RecordSize,
                                                    int m_RecordNum)
    {
        char[] buf = new char[1 + 10];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_CREATE_LINEAR_RECORD_FILE_CMD;
        buf[1] = m_fileNO;
        buf[2] = m_Config;
        buf[3] = (char) (m_AccessRig & 0xff);
        buf[4] = (char) (m_AccessRig >> 8 & 0xff);
        buf[5] = (char) (m_RecordSize & 0xff);
        buf[6] = (char) (m_RecordSize >> 8 & 0xff);
        buf[7] = (char) (m_RecordSize >> 16 & 0xff);
        buf[8] = (char) (m_RecordNum & 0xff);
        buf[9] = (char) (m_RecordNum >> 8 & 0xff);
        buf[10] = (char) (m_RecordNum >> 16 & 0xff);
        return buf;
    }

    private char[] MfDes_CreateCyclicRecordFile_Fun(char m_fileNO,
                                                    char m_Config,
                                                    int m_AccessRig,
                                                    int m_RecordSize,
                                                    int m_RecordNum)
    {
        char[] buf = new char[1 + 10];
        // Besides the file-number limit, a cyclic record file needs at least 2 records, otherwise
        // null is returned.
        if (m_fileNO >= MFDES_BACK_FILE_MAX || m_RecordNum < 2) {
            return null;
        }
        buf[0] = MF_DES_CREATE_CYCLIC_RECORD_FILE_CMD;
        buf[1] = m_fileNO;
        buf[2] = m_Config;
        buf[3] = (char) (m_AccessRig & 0xff);
        buf[4] = (char) (m_AccessRig >> 8 & 0xff);
        buf[5] = (char) (m_RecordSize & 0xff);
        buf[6] = (char) (m_RecordSize >> 8 & 0xff);
        buf[7] = (char) (m_RecordSize >> 16 & 0xff);
        buf[8] = (char) (m_RecordNum & 0xff);
        buf[9] = (char) (m_RecordNum >> 8 & 0xff);
        buf[10] = (char) (m_RecordNum >> 16 & 0xff);
        return buf;
    }

    private char[] MfDes_DeleteFile_Fun(char m_fileNO)
    {
        char[] buf = new char[1 + 1];
        if (m_fileNO >= MFDES_FILE_MAX_NUM) {
            return null;
        }
        buf[0] = MF_DES_DELECT_FILE_CMD;
        buf[1] = m_fileNO;
        return buf;
    }


    /**
     * Offset and length are each packed as 3 little-endian bytes, so only their low 24 bits reach
     * the card.
     */
    private char[] MfDes_ReadData_Fun(char m_fileNO, int offset, int len)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_FILE_MAX_NUM) {
            return null;
        }
        buf[0] = MF_DES_READ_DATA_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (offset & 0xFF);
        buf[3] = (char) (offset >> 8 & 0xFF);
        buf[4] = (char) (offset >> 16 & 0xFF);
        buf[5] = (char) (len & 0xFF);
        buf[6] = (char) (len >> 8 & 0xFF);
        buf[7] = (char) (len >> 16 & 0xFF);
        return buf;
    }

    /**
     * Enciphers write data: the data is followed by its CRC16 (low byte first), zero-padded to a
     * multiple of 8, and chained-processed with the session key. Example: 10 data chars plus 2 CRC
     * chars give 12, padded to 16. pathdata has 10 spare chars, so the padding always fits.
     */
    private char[] writeEncData(char[] srcData, char m_dataLen, char[] curkey) {
        int offset = 0;
        int iCrc = 0;
        char[] pathdata = new char[m_dataLen + 2 + 8];
        char[] Buff = new char[24];

        System.arraycopy(curkey, 0, Buff, 0, 16);
        System.arraycopy(srcData, 0, pathdata, 0, m_dataLen);

        offset = m_dataLen;
        iCrc = phTools_CalculateCrc16(PH_TOOLS_CRC_OPTION_DEFAULT,
                PH_TOOLS_CRC16_PRESET_ISO14443A,
                PH_TOOLS_CRC16_POLY_ISO14443, pathdata, offset);
        pathdata[offset++] = (char) (iCrc & 0xff);
        pathdata[offset++] = (char) (iCrc >> 8 & 0xff);
        if ((offset % 8) > 0)
            offset += 8 - (offset % 8);
        return des3_cbc_decrypt(pathdata, offset, Buff, 16, null);
    }


    /**
     * Same layout as the read frame: file number, then 3-byte offset and 3-byte length,
     * little-endian.
     */
    private char[] MfDes_WriteData_Fun(char m_fileNO, int offset, int len)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_FILE_MAX_NUM) {
            return null;
        }
        buf[0] = MF_DES_WRITE_DATA_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (offset & 0xFF);
        buf[3] = (char) (offset >> 8 & 0xFF);
        buf[4] = (char) (offset >> 16 & 0xFF);
        buf[5] = (char) (len & 0xFF);
        buf[6] = (char) (len >> 8 & 0xFF);
        buf[7] = (char) (len >> 16 & 0xFF);
        return buf;
    }

    private char[] MfDes_GetValue_Fun(char m_fileNO)
    {
        char[] buf = new char[2];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_GET_VALUE_CMD;
        buf[1] = m_fileNO;
        return buf;
    }

    /**
     * The amount is sent as 4 little-endian bytes; a negative int goes out in two's-complement
     * form.
     */
    private char[] MfDes_CreditValue_Fun(char m_fileNO, int value, boolean bEnableFunc)
    {
        char[] buf = new char[6];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_CREDIT_VALUE_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (value & 0xFF);
        buf[3] = (char) (value >> 8 & 0xFF);
        buf[4] = (char) (value >> 16 & 0xFF);
        buf[5] = (char) (value >> 24 & 0xFF);
        return buf;
    }

    private char[] MfDes_DebitValue_Fun(char m_fileNO, int value, boolean bEnableFunc)
    {
        char[] buf = new char[6];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_DEBIT_VALUE_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (value & 0xFF);
        buf[3] = (char) (value >> 8 & 0xFF);
        buf[4] = (char) (value >> 16 & 0xFF);
        buf[5] = (char) (value >> 24 & 0xFF);
        return buf;
    }

    private char[] MfDes_WriteRecord_Fun(char m_fileNO, int offset, int len)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_WRITE_RECORD_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (offset & 0xFF);
        buf[3] = (char) (offset >> 8 & 0xFF);
        buf[4] = (char) (offset >> 16 & 0xFF);
        buf[5] = (char) (len & 0xFF);
        buf[6] = (char) (len >> 8 & 0xFF);
        buf[7] = (char) (len >> 16 & 0xFF);
        return buf;
    }

    private char[] MfDes_ReadRecord_Fun(char m_fileNO, int offset, int len)
    {
        char[] buf = new char[1 + 7];
        if (m_fileNO >= MFDES_BACK_FILE_MAX) {
            return null;
        }
        buf[0] = MF_DES_READ_RECORD_CMD;
        buf[1] = m_fileNO;
        buf[2] = (char) (offset & 0xFF);
        buf[3] = (char) (offset >> 8 & 0xFF);
        buf[4] = (char) (offset >> 16 & 0xFF);
        buf[5] = (char) (len & 0xFF);
        buf[6] = (char) (len >> 8 & 0xFF);
        buf[7] = (char) (len >> 16 & 0xFF);
        return buf;
    }

    private char[] MfDes_Commit_Tran_Fun()
    {
        char[] buf = new char[1];
        buf[0] = MF_DES_COMMIT_TRAN_CMD;
        return buf;
    }


    private char[] MfDes_Abort_Tran_Fun()
    {
        char[] buf = new char[1];
        buf[0] = MF_DES_ABORT_TRAN_CMD;
        return buf;
    }

    /**
     * Computes a CRC16. Any option bit inside the 0x07 mask makes it return 0 at once, so only the
     * byte-wise, LSB-first path runs. For each of len chars, the char is XORed into the CRC, then
     * 8 right shifts are done, XORing the polynomial after any shift that drops a set bit. Callers
     * store the result low byte first.
     */
    private char phTools_CalculateCrc16(byte m_ucOptions, char m_uiPreset, char m_uiPoly, char[] m_pucData, int len) {
        char uiCrc;
        int ucData_id, ucNbBits;

        if ((m_ucOptions & PH_TOOLS_CRC_OPTION_MASK) != PH_TOOLS_CRC_OPTION_DEFAULT) {
            return 0;
        }

        uiCrc = m_uiPreset;
        ucData_id = 0;

        while (len != 0) {
            if ((m_ucOptions & PH_TOOLS_CRC_OPTION_BITWISE) != 0) {
                if (len < 8) {
                    ucNbBits = len;
                    len = 0;
                } else {
                    ucNbBits = 8;
                    len -= 8;
                }
            } else {
                ucNbBits = 8;
                --len;
            }

            if ((m_ucOptions & PH_TOOLS_CRC_OPTION_MSB_FIRST) != 0) {
                uiCrc = (char) (uiCrc ^ (m_pucData[ucData_id++] << 8));
                for (byte ucBit_id = 0; ucBit_id < ucNbBits; ucBit_id++) {
                    if ((uiCrc & 0x8000) != 0) {
                        uiCrc <<= 1;
                        uiCrc = (char) (uiCrc ^ m_uiPoly);
                    } else {
                        uiCrc <<= 1;
                    }
                }
            } else {
                uiCrc ^= m_pucData[ucData_id++];
                for (byte ucBit_id = 0; ucBit_id < ucNbBits; ucBit_id++) {
                    if ((uiCrc & 0x0001) != 0) {
                        uiCrc >>= 1;
                        uiCrc = (char) (uiCrc ^ m_uiPoly);
                    } else {
                        uiCrc >>= 1;
                    }
                }
            }
        }

        if ((m_ucOptions & PH_TOOLS_CRC_OPTION_OUPUT_INVERTED) != 0) {
            uiCrc = (char) (uiCrc ^ 0xffff);
        }

        return uiCrc;
    }

    /**
     * Chains blocks by hand: each 8-char block is XORed with the previous output (zero for the
     * first block when ivec is null), then run through DESede in decrypt mode. The output becomes
     * the next chaining value. The output length is iLen rounded up to a multiple of 8. A supplied
     * ivec is overwritten with the last output block.
     */
    private char[] des3_cbc_decrypt(char[] data, int iLen, char[] Key, int KeyLen, byte[] ivec) {
        int cryptlen = iLen;
        if ((cryptlen % 8) > 0) {
            cryptlen += 8 - (cryptlen % 8);
        }
        byte[] encryptbuf = new byte[cryptlen];
        byte[] ivtmp = ivec;
        if (ivtmp == null) {
            ivtmp = new byte[8];
        }

        // If the cipher throws, the stack trace is printed and every block from the failing one
        // onward is left as zeros in the result.
        try {
            int in_len;
            byte[] keycode = CharTurnByte(Key, 0, KeyLen);
            SecretKeySpec secretKey = new SecretKeySpec(keycode, KEY_ALGORITHM_3DES);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORIGHM_3DES);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] curbuf;
            for (int i = 0; i < iLen; i += 8) {
                in_len = iLen - i;
                if (in_len < 8)
                    curbuf = CharTurnByte(data, i, in_len);
                else
                    curbuf = CharTurnByte(data, i, 8);

                for (int j = 0; j < curbuf.length; j++) {
                    curbuf[j] ^= ivtmp[j];
                }
                byte[] encryptcur = cipher.doFinal(curbuf);
                System.arraycopy(encryptcur, 0, encryptbuf, i, encryptcur.length);
                System.arraycopy(encryptcur, 0, ivtmp, 0, encryptcur.length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ByteTurnChar(encryptbuf, cryptlen);
    }

    /**
     * Same hand-made chaining as des3_cbc_decrypt, using single DES with an 8-char key.
     */
    private char[] des_cbc_decrypt(char[] data, int iLen, char[] Key, int KeyLen, byte[] ivec) {
        int cryptlen = iLen;
        if ((cryptlen % 8) > 0) {
            cryptlen += 8 - (cryptlen % 8);
        }
        byte[] encryptbuf = new byte[cryptlen];
        byte[] ivtmp = ivec;
        if (ivtmp == null) {
            ivtmp = new byte[8];
        }

        try {
            int in_len;
            byte[] keycode = CharTurnByte(Key, 0, KeyLen);
            SecretKeySpec secretKey = new SecretKeySpec(keycode, KEY_ALGORITHM_DES);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORIGHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] curbuf;
            for (int i = 0; i < iLen; i += 8) {
                in_len = iLen - i;
                if (in_len < 8)
                    curbuf = CharTurnByte(data, i, in_len);
                else
                    curbuf = CharTurnByte(data, i, 8);

                for (int j = 0; j < curbuf.length; j++) {
                    curbuf[j] ^= ivtmp[j];
                }
                byte[] encryptcur = cipher.doFinal(curbuf);
                System.arraycopy(encryptcur, 0, encryptbuf, i, encryptcur.length);
                System.arraycopy(encryptcur, 0, ivtmp, 0, encryptcur.length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ByteTurnChar(encryptbuf, cryptlen);
    }

    /**
     * Keeps the low 8 bits of each char and clips len at the end of src; a null src returns null.
     */
    private byte[] CharTurnByte(char[] src, int start, int len) {
        int xlen = len;
        if (src == null)
            return null;
        if (xlen + start > src.length)
            xlen = src.length - start;
        byte[] dest = new byte[xlen];
        for (int i = 0; i < xlen; i++)
            dest[i] = (byte) (src[i + start] & 0xFF);
        return dest;
    }

    /**
     * Turns signed bytes back into chars in the range 0..255 by masking with 0xFF.
     */
    private char[] ByteTurnChar(byte[] src, int len) {
        int xlen = len;
        if (src == null)
            return null;
        if (xlen > src.length)
            xlen = src.length;

        char[] dest = new char[xlen];
        for (int i = 0; i < xlen; i++)
            dest[i] = (char) (src[i] & 0xFF);
        return dest;
    }

    /**
     * Formats values as lowercase two-digit hex, each preceded by a space; for example, {0x0A,
     * 0xFF} gives " 0a ff".
     */
    private static String byte2hex(char[] buffer, int len) {
        String h = "";
        for (int i = 0; i < len; i++) {
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }

        return h;
    }

    public void close() {
        mGcNfcInter = null;
    }

    /**
     * Entry point for card replies. data must be non-empty, because its first element is read as
     * the card status.
     */
    public void recNfcRsp(char cmd, char[] data) {
        Log.d(TAG, "rec rsp:" + (int) cmd + " data:" + (int) data[0] + " len:" + data.length);
        disposeIccT_CL_Right(cmd, data, data.length);
    }

    /**
     * Authenticates with a 16-char key; any other length is refused with SET_ERR. Only the
     * select-application frame is sent here, using the first 3 chars of p_CardID. When the select
     * succeeds, nextStep sends the authenticate frame for p_PswNo, and the result arrives as the
     * AUTH step.
     */
    public void MF3_AuthPsw(char[] p_CardID, int p_PswNo, char[] p_Psw) {
        if (p_Psw.length != 16) {
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
            return;
        }
        mPswNo = p_PswNo;

        mPassword = new char[p_Psw.length];
        System.arraycopy(p_Psw, 0, mPassword, 0, p_Psw.length);
        char[] buf = MfDes_SelectApp_Fun(p_CardID);
        if (buf != null)
            send(MF_DES_SELECT_APP_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Needs tranNewPsw from an earlier successful authentication. bMainKey selects the layout for
     * the session's own key, which does not use p_OldKey. Otherwise the XOR layout is used, which
     * needs both keys.
     */
    public void MF3_ChangeKey(char m_KeyNO, char[] p_NewKey, char[] p_OldKey, boolean bMainKey) {
        char[] buf;
        if (bMainKey)
            buf = MfDes_ChangeMainKey_Fun(m_KeyNO, p_NewKey, tranNewPsw);
        else
            buf = MfDes_ChangeOtherKey_Fun(m_KeyNO, p_NewKey, p_OldKey, tranNewPsw);
        if (buf != null)
            send(MF_DES_CHANGE_KEY_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * The settings byte is processed with the session key, so this must also follow a successful
     * authentication.
     */
    public void MF3_ChangeKeySet(char m_SetNO) {
        char[] buf;
        buf = MfDes_ChangeKeySet_Fun(m_SetNO, tranNewPsw);
        if (buf != null)
            send(MF_DES_CHANGE_KEY_SET_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    public void MF3_Create_Application(char[] p_AppId,
                                        int m_KeySetting1,
                                        int m_KeySetting2) {
        char[] buf = MfDes_CreateApp_Fun(p_AppId, (char) m_KeySetting1, (char) m_KeySetting2);
        if (buf != null)
            send(MF_DES_CREATE_APP_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Creates a standard file and then writes p_dataBuf to it. The data is copied before the
     * create frame is sent, and the write starts only when the create succeeds. With crypto equal
     * to DES_COMMIT_TYPE_DES, the data is enciphered with the session key before sending. The
     * fields are updated even when the frame is refused.
     */
    public void MF3_Create_AndWriteStdFile(int fileNO,
                                           char[] p_dataBuf,
                                           byte crypto,
                                           int accessRights,
                                           int file_size) {
        char[] buf;
        buf = MfDes_CreateStdFile_Fun((char) fileNO, (char) (crypto & 0xff), accessRights, file_size);
        mFileNo = fileNO;
        mAccessRig = accessRights;
        mCrypto = crypto;
        mWaitWriteData = new char[p_dataBuf.length];
        System.arraycopy(p_dataBuf, 0, mWaitWriteData, 0, p_dataBuf.length);

        if (buf != null)
            send(MF_DES_CREATE_STD_FILE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    public void MF3_Create_AndSetValueFile(int fileNO, int setVal) {
        char[] buf;
        // Uses plain communication, access rights 0x2111 (sent as 11 21), limits 0 to 10000000,
        // and the limited-credit flag off.
        buf = MfDes_CreateValueFile_Fun((char) fileNO, (char) DES_COMMIT_TYPE_NO, 0x2111, 0, 10000000, setVal, false);
        mFileNo = fileNO;
        if (buf != null)
            send(MF_DES_CREATE_VALUE_FILE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    public void MF3_Create_AndSetValueFile(int fileNO,
                                           byte crypto,
                                           int accessRights,
                                           int lowerlimit,
                                           int Upperlimit,
                                           int setVal) {
        char[] buf;
        buf = MfDes_CreateValueFile_Fun((char) fileNO, (char) (crypto & 0xff), accessRights, lowerlimit, Upperlimit, setVal, false);
        mFileNo = fileNO;
        if (buf != null)
            send(MF_DES_CREATE_VALUE_FILE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Resets the read state and allocates exactly len chars, so each new read discards the
     * previous buffer. With len 0, the first reply is reported immediately with an empty array.
     */
    public void MF3_ReadFile(int fileNO, int offset, int len) {
        char[] buf;
        mFileNo = fileNO;
        mReadSize = len;
        mReadCount = 0;
        mWaitReadData = null;
        buf = MfDes_ReadData_Fun((char) fileNO, offset, len);
        if (buf != null) {
            mWaitReadData = new char[mReadSize];
            send(MF_DES_READ_DATA_CMD, buf);
        } else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Sent without any argument check; a success reply reports the FORMAT step.
     */
    public void MF3_Format() {
        send(MF_DES_FORMAT_CMD, MfDes_Format_Fun());
    }

    /**
     * The step code is set before sending so that nextStep reports GET_VALUE together with the
     * returned value bytes.
     */
    public void MF3_GetValue(int p_fileNO) {
        char[] buf;
        mCurOperate = MF3_STEP_RET_GET_VALUE;
        buf = MfDes_GetValue_Fun((char) p_fileNO);
        if (buf != null)
            send(MF_DES_GET_VALUE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Credits the value file and then, through nextStep, commits automatically; ADD_VALUE is
     * reported only after the commit succeeds.
     */
    public void MF3_AddValue(int p_fileNO, int value) {
        char[] buf;
        mCurOperate = MF3_STEP_RET_ADD_VALUE;
        mFileNo = p_fileNO;
        buf = MfDes_CreditValue_Fun((char) p_fileNO, value, false);
        if (buf != null)
            send(MF_DES_CREDIT_VALUE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Debit counterpart of MF3_AddValue: the commit follows automatically, and SUB_VALUE is
     * reported after it succeeds.
     */
    public void MF3_SubValue(int p_fileNO, int value) {
        char[] buf;
        mCurOperate = MF3_STEP_RET_SUB_VALUE;
        mFileNo = p_fileNO;
        buf = MfDes_DebitValue_Fun((char) p_fileNO, value, false);
        if (buf != null)
            send(MF_DES_DEBIT_VALUE_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }

    /**
     * Explicit commit; its success is reported as COMMIT_TRAN through mCurOperate.
     */
    public void MF3_CommitTransaction() {
        mCurOperate = MF3_STEP_RET_COMMIT_TRAN;
        char[] buf = MfDes_Commit_Tran_Fun();
        if (buf != null)
            send(MF_DES_COMMIT_TRAN_CMD, buf);
        else
            sendStatusToMain(MF3_STEP_RET_SET_ERR, false, null);
    }


}
