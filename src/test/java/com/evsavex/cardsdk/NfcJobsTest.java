package com.evsavex.cardsdk;

import static com.evsavex.cardsdk.AppHandler.bytes;
import static com.evsavex.cardsdk.AppHandler.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    private static final char KEY_A = (char) GcCardManager.AUTH_TYPE_A;
    private static final char KEY_B = (char) GcCardManager.AUTH_TYPE_B;
    private static final String DEFAULT_KEY = "FFFFFFFFFFFF";

    private final GcCardManager manager = GcCardManager.getInstance();
    private AppHandler app;

    @Before
    public void register() {
        ShadowNfc.written.clear();
        ShadowNfc.queued.clear();
        app = new AppHandler();
        manager.setCardType(GcCardManager.CardType.NFC_CARD);
        manager.RegisterCardHandler(app);
        app.take(GcCardManager.GC_MSG_NFC_WAIT);
    }

    @After
    public void release() throws InterruptedException {
        manager.GcRelease();
        AppHandler.assertThreadEnds("GCAndroidNFC$ReadNfc");
    }

    /** The payload of the next frame the SDK writes to the module. */
    private static String sent() throws InterruptedException {
        char[] frame = ShadowNfc.written.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing sent", frame);
        return hex(Arrays.copyOfRange(frame, 8, 8 + (frame[6] | frame[7] << 8)));
    }

    private static void reply(String payload) {
        ShadowNfc.queueReply(0, bytes(payload));
    }

    private static void refuse() {
        ShadowNfc.queueReply(1);
    }

    private void assertResult(Message msg, boolean isOk) {
        assertEquals(isOk ? GcCardManager.GC_RESULT_TYPE_OK : GcCardManager.GC_RESULT_TYPE_ERR, msg.arg1);
    }

    private static void assertNothingSent() throws InterruptedException {
        assertNull(ShadowNfc.written.poll(200, TimeUnit.MILLISECONDS));
    }

    private static String block(int n) {
        return String.format("%032X", n).replace('0', 'B');
    }

    @Test
    public void cardWaitReadyResetAndRelease() throws Exception {
        assertEquals(1, ShadowNfc.power);
        reply("04A1B2C3");
        assertEquals("04A1B2C3", hex((char[]) app.take(GcCardManager.GC_MSG_NFC_READY).obj));

        manager.GcNfcReset();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_WAIT), true);
        reply("04D5E6F7");
        assertEquals("04D5E6F7", hex((char[]) app.take(GcCardManager.GC_MSG_NFC_READY).obj));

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

        manager.GcUserAuth((char) 2, KEY_B, bytes("A0A1A2A3A4A5"));
        assertEquals("6108A0A1A2A3A4A5", sent());
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), false);

        manager.GcDefaultAuth();
        assertEquals("6108" + DEFAULT_KEY, sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), true);
    }

    @Test
    public void sectorReadAfterAuth() throws Exception {
        manager.GcReadMF1((char) 1, KEY_A);
        assertEquals("6004" + DEFAULT_KEY, sent());
        reply("");
        for (int b = 4; b < 8; b++) {
            assertEquals(String.format("30%02X", b), sent());
            reply(block(b));
        }
        Message msg = app.take(GcCardManager.GC_MSG_READ_MF);
        assertResult(msg, true);
        assertEquals(block(4) + block(5) + block(6) + block(7), hex((char[]) msg.obj));

        manager.GcReadMF1((char) 1, KEY_A);
        sent();
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_NFC_AUTH), false);
        assertNothingSent();
    }

    @Test
    public void sectorWriteWithVerify() throws Exception {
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

        manager.GcWriteMF1((char) 0, KEY_A, bytes(block(1)), true);
        sent();
        reply("");
        sent();
        reply("");
        sent();
        reply(block(2));
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();

        manager.GcWriteMF1((char) 0, KEY_A, new char[33], true);
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();
    }

    @Test
    public void valueSetGetAddReduce() throws Exception {
        String value100 = "640000009BFFFFFF6400000004FB04FB";
        manager.GcDefaultAuth((char) 1, KEY_A);
        sent();
        reply("");
        app.take(GcCardManager.GC_MSG_NFC_AUTH);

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

        manager.GcAddValue(5);
        assertEquals("C10405000000", sent());
        reply("");
        assertEquals("B004", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_MF1_VALUE_ADD), true);

        manager.GcReduceValue(6, 0x01020304);
        assertEquals("C00604030201", sent());
        reply("");
        assertEquals("B006", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_MF1_VALUE_REDUCE), true);

        manager.GcGetValue(5);
        assertEquals("3005", sent());
        reply(block(5));
        assertResult(app.take(GcCardManager.GC_MSG_GET_MF1_VALUE), false);
    }

    @Test
    public void ntagReadAllAndWriteAll() throws Exception {
        manager.GcReadMF0ALL();
        assertEquals("60", sent());
        reply("0004040201000F03");
        StringBuilder memory = new StringBuilder();
        for (int page = 0; page < 4 * NfcConstants.GC_NTAG213_LOGIC_BLOCKS; page += 4) {
            assertEquals(String.format("30%02X", page), sent());
            reply(block(page));
            memory.append(block(page));
        }
        Message msg = app.take(GcCardManager.GC_MSG_READ_MF);
        assertResult(msg, true);
        assertEquals(NfcConstants.GC_NFC_NTAG_213_TYPE, msg.arg2);
        assertEquals(memory.substring(32, 32 + 2 * NfcConstants.GC_NTAG213_MAX_BYTES), hex((char[]) msg.obj));

        manager.GcWriteMF0ALL(bytes("0102030405"));
        assertEquals("60", sent());
        refuse();
        assertEquals("A20401020304", sent());
        reply("");
        assertEquals("A20505000000", sent());
        reply("");
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), true);

        manager.GcWriteMF0ALL(new char[NfcConstants.GC_ULTRALIGHT_MAX_BYTES + 1]);
        sent();
        refuse();
        assertResult(app.take(GcCardManager.GC_MSG_WRITE_MF), false);
        assertNothingSent();
    }

    @Test
    public void cpuCardNumber() throws Exception {
        manager.GcReadCPU();
        assertEquals("E050", sent());
        reply("0578807002");
        assertEquals("00A404000E315041592E5359532E444446303100", sent());
        reply("6F15840E315041592E5359532E4444463031A503880102" + "9000");
        assertEquals("00B2011400", sent());
        reply("700C610A4F08A000000333010101" + "9000");
        assertEquals("00A4040008A00000033301010100", sent());
        reply("9000");
        assertEquals("00B2010C00", sent());
        reply("70039F0801" + "9000");
        assertEquals("00B2020C00", sent());
        reply("700A5A086222021234567890" + "9000");
        Message msg = app.take(GcCardManager.GC_MSG_READ_CPU);
        assertResult(msg, true);
        assertEquals("6222021234567890", new String((char[]) msg.obj));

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
    }

    @Test
    public void replyWithWrongCheckEndsOperation() throws Exception {
        manager.NfcSendRATS();
        sent();
        for (char c : bytes("020004064800020005781234"))
            ShadowNfc.queued.add(c);
        assertResult(app.take(GcCardManager.GC_MSG_ERROR), false);
        assertFalse(app.has(GcCardManager.GC_MSG_RATS_RETURN));
    }

    @Test
    public void desfireAuthThenGetValue() throws Exception {
        byte[] key = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        List<String> status = new ArrayList<>();
        char[] lastCmd = new char[1];
        GcDESFireCard card = new GcDESFireCard(new GcNfcInter() {
            @Override
            public void sendStatus_ToMain(byte flag, boolean fromHT, char[] data) {
                status.add(flag + ":" + fromHT + ":" + (data == null ? "" : hex(data)));
            }

            @Override
            public void sendT_CL_Data(char cmd, char[] data) {
                lastCmd[0] = cmd;
                manager.NfcSendAPDU(data);
            }
        });
        char[] psw = new char[16];
        for (int i = 0; i < 16; i++)
            psw[i] = (char) (key[i % 8] & 0xFF);

        card.MF3_AuthPsw(bytes("010203"), 0, psw);
        assertEquals("5A010203", sent());
        exchange(card, lastCmd, "00");
        assertEquals("0A00", sent());
        byte[] rndB = {1, 2, 3, 4, 5, 6, 7, 8};
        exchange(card, lastCmd, "AF" + hexOf(des(key, rndB)));

        byte[] second = toBytes(sent());
        assertEquals(17, second.length);
        assertEquals((byte) 0xAF, second[0]);
        byte[] d1 = Arrays.copyOfRange(second, 1, 9);
        byte[] rndA = des(key, d1);
        byte[] p2 = des(key, Arrays.copyOfRange(second, 9, 17));
        for (int i = 0; i < 8; i++)
            p2[i] ^= d1[i];
        assertEquals(hexOf(rotate(rndB)), hexOf(p2));
        exchange(card, lastCmd, "00" + hexOf(des(key, rotate(rndA))));
        assertEquals("10:true:", status.get(0));

        card.MF3_GetValue(1);
        assertEquals("6C01", sent());
        exchange(card, lastCmd, "0064000000");
        assertEquals("15:true:64000000", status.get(1));
    }

    /** The app's part: the card's answer comes back as GC_MSG_APDU_RETURN and goes to the DESFire card. */
    private void exchange(GcDESFireCard card, char[] lastCmd, String answer) {
        reply(answer);
        card.recNfcRsp(lastCmd[0], (char[]) app.take(GcCardManager.GC_MSG_APDU_RETURN).obj);
    }

    private static byte[] des(byte[] key, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(block);
    }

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
