/*
 * Drives GcCardManager and GcDESFireCard end to end under Robolectric, with ShadowNfc playing the
 * NFC module: each test calls an SDK method, checks the payload of each frame the SDK writes with
 * sent(), and queues the module's reply before the SDK sends its next frame, so the sent/reply
 * order mirrors the SDK's own exchange. Results come back as handler messages taken from
 * AppHandler. The manager is a shared singleton, so each test re-registers a fresh handler and
 * waits for the wait message, and releases everything afterwards. The DESFire tests route card
 * frames through NfcSendAPDU and hand each answer back to the card by hand.
 */
package com.evsavex.cardsdk;

import static com.evsavex.cardsdk.AppHandler.bytes;
import static com.evsavex.cardsdk.AppHandler.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Message;

import com.evsavex.drv.ShadowNfc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    /**
     * The auth types are narrowed to char because the SDK's auth and read methods take the key
     * type as a char.
     */
    private static final char KEY_A = (char) GcCardManager.AUTH_TYPE_A;
    private static final char KEY_B = (char) GcCardManager.AUTH_TYPE_B;
    private static final String DEFAULT_KEY = "FFFFFFFFFFFF";

    /**
     * A singleton that outlives each test, which is why register and release must reset it around
     * every test.
     */
    private final GcCardManager manager = GcCardManager.getInstance();
    private AppHandler app;

    @Before
    public void register() {
        // Both shadow queues are static, so leftover frames or replies from an earlier test would
        // otherwise be read by this one.
        ShadowNfc.written.clear();
        ShadowNfc.queued.clear();
        app = new AppHandler();
        manager.setCardType(GcCardManager.CardType.NFC_CARD);
        manager.RegisterCardHandler(app);
        // Registering with an NFC card type powers the module and starts its reader; the wait
        // message confirms that before any test sends a command.
        app.take(GcCardManager.GC_MSG_NFC_WAIT);
    }

    @After
    public void release() throws InterruptedException {
        manager.GcRelease();
        // The reader thread must finish after release, or it would keep polling ShadowNfc.queued
        // and steal the next test's replies.
        AppHandler.assertThreadEnds("GCAndroidNFC$ReadNfc");
    }

    /** The payload of the next frame the SDK writes to the module. */
    private static String sent() throws InterruptedException {
        char[] frame = ShadowNfc.written.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing sent", frame);
        // A written frame is an 8-byte header whose bytes 6 and 7 hold the payload length, low
        // byte first; for example 02 00 gives a 2-byte payload read from offset 8.
        return hex(Arrays.copyOfRange(frame, 8, 8 + (frame[6] | frame[7] << 8)));
    }

    private static void reply(String payload) {
        // Status 0 in the reply header marks success; an empty payload still makes a valid frame.
        ShadowNfc.queueReply(0, bytes(payload));
    }

    private static void refuse() {
        // Status 1 with no payload is the module's refusal, which the SDK turns into an error
        // result.
        ShadowNfc.queueReply(1);
    }

    private void assertResult(Message msg, boolean isOk) {
        // Handler results travel in arg1 as either the OK or the error result type.
        assertEquals(isOk ? GcCardManager.GC_RESULT_TYPE_OK : GcCardManager.GC_RESULT_TYPE_ERR, msg.arg1);
    }

    private static void assertNothingSent() throws InterruptedException {
        // Waits 200 ms, so a passing call only shows that the SDK wrote nothing within that time.
        assertNull(ShadowNfc.written.poll(200, TimeUnit.MILLISECONDS));
    }

    private static String block(int n) {
        // Gives each block number a distinct 16-byte pattern with no zero bytes, e.g. block(12) is
        // 31 'B's followed by 'C'.
        return String.format("%032X", n).replace('0', 'B');
    }

    @Test
    public void cardWaitReadyResetAndRelease() throws Exception {
        // Registration alone has already switched module power on.
        assertEquals(1, ShadowNfc.power);
        reply("04A1B2C3");
        assertEquals("04A1B2C3", hex((char[]) app.take(GcCardManager.GC_MSG_NFC_READY).obj));

        // After a reset the SDK waits for a card again and reports the UID of the next one.
        manager.GcNfcReset();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_WAIT), true);
        reply("04D5E6F7");
        assertEquals("04D5E6F7", hex((char[]) app.take(GcCardManager.GC_MSG_NFC_READY).obj));

        // Releasing just the NFC side must cut power and end the reader thread too.
        manager.GcNfcRelease();
        assertEquals(0, ShadowNfc.power);
        AppHandler.assertThreadEnds("GCAndroidNFC$ReadNfc");
    }

    @Test
    public void mifareAuthKeepsSectorAndKeyType() throws Exception {
        manager.GcDefaultAuth();
        assertEquals("6000" + DEFAULT_KEY, sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), true);

        // Sector 2 maps to block 08 (sector times 4) and key B to command 61; the refused answer
        // still leaves that choice in place.
        manager.GcUserAuth((char) 2, KEY_B, bytes("A0A1A2A3A4A5"));
        assertEquals("6108A0A1A2A3A4A5", sent());
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), false);

        // The no-argument default auth reuses the last sector and key type, hence 6108 rather than
        // 6000.
        manager.GcDefaultAuth();
        assertEquals("6108" + DEFAULT_KEY, sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), true);
    }

    @Test
    public void sectorReadAfterAuth() throws Exception {
        // Sector 1 starts at block 04, so the auth frame names that block and the reads cover
        // blocks 4 to 7.
        manager.GcReadMF1((char) 1, KEY_A);
        assertEquals("6004" + DEFAULT_KEY, sent());
        reply("");
        // Each block read is 30 plus the block number, and the SDK waits for each reply before
        // asking for the next.
        for (int b = 4; b < 8; b++) {
            assertEquals(String.format("30%02X", b), sent());
            reply(block(b));
        }
        Message msg = app.take(GcCardManager.GC_MSG_READ_MF);
        assertResult(msg, true);
        assertEquals(block(4) + block(5) + block(6) + block(7), hex((char[]) msg.obj));

        // When auth is refused the read stops there and only the auth message comes back.
        manager.GcReadMF1((char) 1, KEY_A);
        sent();
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), false);
        assertNothingSent();
    }

    @Test
    public void sectorWriteWithVerify() throws Exception {
        // 20 bytes of data: block 1 gets the first 16, block 2 the last 4 padded with zeros.
        String data = block(1) + "11223344";
        String second = "11223344" + "000000000000000000000000";
        manager.GcWriteMF1((char) 0, KEY_A, bytes(data), true);
        assertEquals("6000" + DEFAULT_KEY, sent());
        reply("");
        assertEquals("A001" + block(1), sent());
        reply("");
        assertEquals("3001", sent());
        reply(block(1));
        assertEquals("A002" + second, sent());
        reply("");
        assertEquals("3002", sent());
        reply(second);
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), true);

        // The read-back after the write returns another block's content, so the verify fails and
        // the second block is never written.
        manager.GcWriteMF1((char) 0, KEY_A, bytes(block(1)), true);
        sent();
        reply("");
        sent();
        reply("");
        sent();
        reply(block(2));
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();

        // 33 bytes are rejected before any frame is sent, including the auth.
        manager.GcWriteMF1((char) 0, KEY_A, new char[33], true);
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();
    }

    @Test
    public void valueSetGetAddReduce() throws Exception {
        // Value 100 as 64000000 little-endian, its complement 9BFFFFFF, the value again, then
        // block address 04 and its complement FB twice.
        String value100 = "640000009BFFFFFF6400000004FB04FB";
        manager.GcDefaultAuth((char) 1, KEY_A);
        sent();
        reply("");
        app.take(GcCardManager.GC_MSG_NFC_AUTH);

        // No block is given, so the value goes to the first block of the sector authenticated just
        // before, block 04.
        manager.GcSetValue(100);
        assertEquals("A004" + value100, sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_SET_MF1_VALUE), true);

        manager.GcGetValue();
        assertEquals("3004", sent());
        reply(value100);
        Message msg = app.take(GcCardManager.GC_MSG_GET_MF1_VALUE);
        assertResult(msg, true);
        assertEquals(100, msg.obj);

        // Add is sent as C1 with the block and the amount little-endian, then B0 stores the result
        // to the same block.
        manager.GcAddValue(5);
        assertEquals("C10405000000", sent());
        reply("");
        assertEquals("B004", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_MF1_VALUE_ADD), true);

        // The amount 0x01020304 travels little-endian as 04030201, and the operation acts on block
        // 6.
        manager.GcReduceValue(6, 0x01020304);
        assertEquals("C00604030201", sent());
        reply("");
        assertEquals("B006", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_MF1_VALUE_REDUCE), true);

        // Block 5 holds no valid value layout, so the read fails instead of returning a number.
        manager.GcGetValue(5);
        assertEquals("3005", sent());
        reply(block(5));
        assertResult(app.take(GcCardManager.GC_MSG_GET_MF1_VALUE), false);
    }

    @Test
    public void ntagReadAllAndWriteAll() throws Exception {
        // The SDK first asks the tag for its version with 60; the reply picks the NTAG213 layout.
        manager.GcReadMF0ALL();
        assertEquals("60", sent());
        reply("0004040201000F03");
        StringBuilder memory = new StringBuilder();
        // Pages are read four at a time, so each 30 command advances by 4 and returns 16 bytes.
        for (int page = 0; page < 4 * NfcConstants.GC_NTAG213_LOGIC_BLOCKS; page += 4) {
            assertEquals(String.format("30%02X", page), sent());
            reply(block(page));
            memory.append(block(page));
        }
        Message msg = app.take(GcCardManager.GC_MSG_READ_MF);
        assertResult(msg, true);
        assertEquals(NfcConstants.GC_NFC_NTAG_213_TYPE, msg.arg2);
        // The result skips the first 16 bytes (32 hex digits, pages 0 to 3) and is cut to the
        // tag's user memory size.
        assertEquals(memory.substring(32, 32 + 2 * NfcConstants.GC_NTAG213_MAX_BYTES), hex((char[]) msg.obj));

        // A refused version request does not stop the write: 5 bytes go to pages 4 and 5 with A2,
        // the last page padded with zeros.
        manager.GcWriteMF0ALL(bytes("0102030405"));
        assertEquals("60", sent());
        refuse();
        assertEquals("A20401020304", sent());
        reply("");
        assertEquals("A20505000000", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), true);

        // With the version refused, one byte over the Ultralight size is rejected after the
        // version request and before any page write.
        manager.GcWriteMF0ALL(new char[NfcConstants.GC_ULTRALIGHT_MAX_BYTES + 1]);
        sent();
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();
    }

    @Test
    public void cpuCardNumber() throws Exception {
        // The card number is read with RATS, a select by name, reading the record named by the
        // returned SFI, selecting the found AID, then reading records 1 and 2.
        manager.GcReadCPU();
        assertEquals("E050", sent());
        reply("0578807002");
        assertEquals("00A404000E315041592E5359532E444446303100", sent());
        reply("6F15840E315041592E5359532E4444463031A503880102" + "9000");
        // The FCI carries SFI 2 in tag 88, so P2 is 2 shifted left by 3 with 4 added, i.e. 0x14.
        assertEquals("00B2011400", sent());
        reply("700C610A4F08A000000333010101" + "9000");
        assertEquals("00A4040008A00000033301010100", sent());
        reply("9000");
        // Records of SFI 1 use P2 0x0C (1 shifted left by 3, plus 4).
        assertEquals("00B2010C00", sent());
        reply("70039F0801" + "9000");
        assertEquals("00B2020C00", sent());
        // The record's tag 5A holds the number, which the SDK returns as text digits rather than
        // bytes.
        reply("700A5A086222021234567890" + "9000");
        Message msg = app.take(GcCardManager.GC_MSG_READ_CPU);
        assertResult(msg, true);
        assertEquals("6222021234567890", new String((char[]) msg.obj));

        // A select answered with status word 6A82 ends the read with an error.
        manager.GcReadCPU();
        sent();
        reply("0578807002");
        sent();
        reply("6A82");
        assertResult(app.take(GcCardManager.GC_MSG_READ_CPU), false);
    }

    @Test
    public void ratsAndApdu() throws Exception {
        manager.NfcSendRATS();
        assertEquals("E050", sent());
        reply("0578807002");
        assertEquals("0578807002", hex((char[]) app.take(GcCardManager.GC_MSG_RATS_RETURN).obj));

        manager.NfcSendAPDU(bytes("0084000008"));
        assertEquals("0084000008", sent());
        reply("11223344556677889000");
        assertEquals("11223344556677889000", hex((char[]) app.take(GcCardManager.GC_MSG_APDU_RETURN).obj));

        // A 256-byte APDU still goes out as one frame, its length filling both header length
        // bytes.
        String update = "00D60000FB" + "5A".repeat(251);
        manager.NfcSendAPDU(bytes(update));
        assertEquals(update, sent());
    }

    @Test
    public void replyWithWrongCheckEndsOperation() throws Exception {
        manager.NfcSendRATS();
        sent();
        // A well-formed header and payload but a wrong check; the SDK must report an error and
        // drop the reply.
        for (char c : bytes("020004064800020005781234"))
            ShadowNfc.queued.add(c);
        assertResult(app.take(GcCardManager.GC_MSG_ERROR), false);
        assertFalse(app.has(GcCardManager.GC_MSG_RATS_RETURN));
    }

    private static final String DES_KEY = "1122334455667788";
    /**
     * Each card status is recorded as flag, fromHT and hex data, so tests can compare plain
     * strings.
     */
    private final List<String> status = new ArrayList<>();
    /**
     * Remembers which command the card sent, because the card expects that command back with the
     * answer.
     */
    private char lastCmd;
    /**
     * JUnit makes a new instance per test, so each test gets a fresh card with no session.
     */
    private final GcDESFireCard card = new GcDESFireCard(new GcNfcInter() {
        @Override
        public void sendStatus_ToMain(byte flag, boolean fromHT, char[] data) {
            status.add(flag + ":" + fromHT + ":" + (data == null ? "" : hex(data)));
        }

        @Override
        public void sendT_CL_Data(char cmd, char[] data) {
            lastCmd = cmd;
            // Card frames reach the module through the manager's APDU path, so they show up in
            // ShadowNfc.written like any other frame.
            manager.NfcSendAPDU(data);
        }
    });

    @Test
    public void desfireAuthThenGetValue() throws Exception {
        authenticate(DES_KEY + DES_KEY);
        card.MF3_GetValue(1);
        assertEquals("6C01", sent());
        answer("0064000000");
        // The leading 00 status byte is stripped from the data reported with flag 15.
        assertEquals("15:true:64000000", status.remove(0));
    }

    @Test
    public void desfireChangeKeySettingsAndKeys() throws Exception {
        byte[] session = authenticate(DES_KEY + DES_KEY);
        card.MF3_ChangeKeySet((char) 0x0F);
        String frame = sent();
        assertEquals("54", frame.substring(0, 2));
        // The settings byte, its CRC and zero padding make one 8-byte block enciphered with the
        // session key.
        assertEquals("0F" + crc16("0F") + "0000000000", hexOf(receive(session, frame.substring(2))));
        answer("00");
        assertEquals("31:true:", status.remove(0));

        String newKey = "00112233445566778899AABBCCDDEEFF";
        // Changing the authenticated key itself sends the new key, its CRC and padding to 24 bytes
        // with no old key.
        card.MF3_ChangeKey((char) 0, bytes(newKey), null, true);
        frame = sent();
        assertEquals("C400", frame.substring(0, 4));
        assertEquals(newKey + crc16(newKey) + "000000000000", hexOf(receive(session, frame.substring(4))));
        answer("00");
        assertEquals("30:true:", status.remove(0));

        card.MF3_ChangeKey((char) 1, bytes(newKey), bytes(DES_KEY + DES_KEY), false);
        frame = sent();
        assertEquals("C401", frame.substring(0, 4));
        // A different key number also mixes in the old key; only the 24-byte ciphertext length is
        // checked.
        assertEquals(2 * 24, frame.length() - 4);
        answer("00");
        assertEquals("30:true:", status.remove(0));
    }

    @Test
    public void desfireCreateApplicationFormatAndRefusal() throws Exception {
        card.MF3_Create_Application(bytes("A1A2A3"), 0x0F, 0x01);
        assertEquals("CAA1A2A30F01", sent());
        answer("00");
        assertEquals("12:true:", status.remove(0));

        card.MF3_Format();
        assertEquals("FC", sent());
        answer("00");
        assertEquals("11:true:", status.remove(0));

        card.MF3_Create_Application(bytes("A1A2A3"), 0x0F, 0x01);
        sent();
        // A non-zero status ends the command with flag 0 and false, and nothing further is sent.
        answer("AE");
        assertEquals("0:false:", status.remove(0));
        assertNothingSent();
    }

    @Test
    public void desfireWritePlainFileOverFrames() throws Exception {
        card.MF3_Create_AndWriteStdFile(1, bytes(counting(0, 130)), GcDESFireCard.DES_COMMIT_TYPE_NO, 0xEEEE, 130);
        // The file is created with plain mode 00, access EEEE and size 130 as 820000.
        assertEquals("CD0100EEEE820000", sent());
        answer("00");
        // The first frame carries 3D, file, offset, length (8 bytes) and 52 data bytes, 60 in all.
        assertEquals("3D01000000820000" + counting(0, 52), sent());
        answer("AF");
        // Each AF continuation holds 1 + 59 bytes, so 130 bytes take 52, 59 and 19.
        assertEquals("AF" + counting(52, 111), sent());
        answer("AF");
        assertEquals("AF" + counting(111, 130), sent());
        answer("00");
        assertEquals("13:true:", status.remove(0));
    }

    @Test
    public void desfireWriteEncipheredFileAfterDesAnd3desAuth() throws Exception {
        String data = counting(0, 20);
        for (String key : new String[] {DES_KEY + DES_KEY, DES_KEY + "0102030405060708"}) {
            byte[] session = authenticate(key);
            // Mode 03 enciphers the data; access 0x1234 goes little-endian as 3412 and size 32 as
            // 200000.
            card.MF3_Create_AndWriteStdFile(2, bytes(data), GcDESFireCard.DES_COMMIT_TYPE_DES, 0x1234, 32);
            assertEquals("CD02033412" + "200000", sent());
            answer("00");
            String frame = sent();
            assertEquals("3D02000000140000", frame.substring(0, 16));
            assertEquals(2 * 24, frame.length() - 16);
            // 20 data bytes plus 2 CRC bytes are padded with zeros to 24, three cipher blocks.
            assertEquals(data + crc16(data) + "0000", hexOf(receive(session, frame.substring(16))));
            answer("00");
            assertEquals("13:true:", status.remove(0));
        }
    }

    @Test
    public void desfireReadFileOverFrames() throws Exception {
        // Offset 0 and length 80 (0x50) are each sent as three little-endian bytes.
        card.MF3_ReadFile(1, 0, 80);
        assertEquals("BD01000000500000", sent());
        answer("AF" + counting(0, 59));
        assertEquals("AF", sent());
        // The card's AF means more follows; the SDK asks with AF and joins both parts into one
        // result.
        answer("00" + counting(59, 80));
        assertEquals("14:true:" + counting(0, 80), status.remove(0));
    }

    @Test
    public void desfireValueFileAddSubAndCommit() throws Exception {
        card.MF3_Create_AndSetValueFile(3, 100);
        // File 3, plain mode, access 1121, the two limits, value 100 as 64000000, then a final 00.
        assertEquals("CC03001121" + "00000000" + "80969800" + "64000000" + "00", sent());
        answer("00");
        assertEquals("20:true:", status.remove(0));

        card.MF3_AddValue(3, 5);
        // Add and subtract are each followed by a commit (C7) before the status is reported.
        assertEquals("0C0305000000", sent());
        answer("00");
        assertEquals("C7", sent());
        answer("00");
        assertEquals("16:true:", status.remove(0));

        card.MF3_SubValue(3, 0x0102);
        assertEquals("DC0302010000", sent());
        answer("00");
        assertEquals("C7", sent());
        answer("00");
        assertEquals("17:true:", status.remove(0));

        card.MF3_CommitTransaction();
        assertEquals("C7", sent());
        answer("00");
        assertEquals("18:true:", status.remove(0));
    }

    /** Plays the card's side of the legacy authentication with this key; returns the session key. */
    private byte[] authenticate(String keyHex) throws Exception {
        byte[] key = toBytes(keyHex);
        // Selects application 010203, then authenticates key 0 with the given key.
        card.MF3_AuthPsw(bytes("010203"), 0, bytes(keyHex));
        assertEquals("5A010203", sent());
        answer("00");
        assertEquals("0A00", sent());
        byte[] rndB = {1, 2, 3, 4, 5, 6, 7, 8};
        // The card's challenge is rndB enciphered with the key.
        answer("AF" + hexOf(ecb(key, rndB)));

        String second = sent();
        assertEquals("AF", second.substring(0, 2));
        // The SDK answers with rndA and rndB rotated, enciphered in send mode; receive undoes that
        // as the card would.
        byte[] plain = receive(key, second.substring(2));
        assertEquals(hexOf(rotate(rndB)), hexOf(Arrays.copyOfRange(plain, 8, 16)));
        byte[] rndA = Arrays.copyOf(plain, 8);
        answer("00" + hexOf(ecb(key, rotate(rndA))));
        assertEquals("10:true:", status.remove(0));

        // Equal halves mean a single DES key; then the session key reuses the first four bytes of
        // each random.
        boolean isDes = keyHex.substring(0, 16).equals(keyHex.substring(16));
        byte[] session = new byte[16];
        for (int i = 0; i < 4; i++) {
            session[i] = rndA[i];
            session[4 + i] = rndB[i];
            // For 3DES the last bytes use the second halves: rndA[0..3], rndB[0..3], rndA[4..7],
            // rndB[4..7].
            session[8 + i] = rndA[isDes ? i : 4 + i];
            session[12 + i] = rndB[isDes ? i : 4 + i];
        }
        return session;
    }

    /** The app's part: the card's answer comes back as GC_MSG_APDU_RETURN and goes to the DESFire card. */
    private void answer(String answer) {
        reply(answer);
        // The test thread takes the APDU result and passes it to the card itself, with the command
        // remembered by sendT_CL_Data.
        card.recNfcRsp(lastCmd, (char[]) app.take(GcCardManager.GC_MSG_APDU_RETURN).obj);
    }

    /** Enciphers with a 16-byte key: 2-key 3DES, single DES when both halves are equal. */
    private static byte[] ecb(byte[] key, byte[] data) throws Exception {
        byte[] key24 = Arrays.copyOf(key, 24);
        // The 24-byte key is K1 K2 K1; with K1 equal to K2, 3DES encipher-decipher-encipher
        // reduces to single DES.
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    /** The card's reading of what the SDK deciphered in send mode: P(i) = E(C(i)) ^ C(i-1). */
    private static byte[] receive(byte[] key, String hex) throws Exception {
        byte[] data = toBytes(hex);
        byte[] plain = ecb(key, data);
        // Each block after the first is XORed with the previous cipher block; data must be a
        // multiple of 8 bytes for NoPadding.
        for (int i = 8; i < data.length; i++)
            plain[i] ^= data[i - 8];
        return plain;
    }

    /** CRC16 of ISO 14443-A, low byte first. */
    private static String crc16(String hex) {
        // Starts from 0x6363 and shifts right with the reflected polynomial 0x8408, one bit at a
        // time.
        int crc = 0x6363;
        for (char c : bytes(hex)) {
            crc ^= c;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8408 : crc >> 1;
        }
        // The low byte comes first, as the CRC is placed in the frame.
        return String.format("%02X%02X", crc & 0xFF, crc >> 8);
    }

    /**
     * Hex bytes from 'from' up to but excluding 'to', e.g. counting(0, 3) gives 000102.
     */
    private static String counting(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(String.format("%02X", i));
        return sb.toString();
    }

    /**
     * Rotates left by one byte: 01..08 becomes 02..08 01.
     */
    private static byte[] rotate(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = data[(i + 1) % data.length];
        return out;
    }

    private static String hexOf(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++)
            chars[i] = (char) (data[i] & 0xFF);
        return hex(chars);
    }

    private static byte[] toBytes(String hex) {
        char[] chars = bytes(hex);
        byte[] out = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
            out[i] = (byte) chars[i];
        return out;
    }
}
