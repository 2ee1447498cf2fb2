package com.evsavex.cardsdk;

import static com.evsavex.cardsdk.AppHandler.bytes;
import static com.evsavex.cardsdk.AppHandler.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.evsavex.drv.ShadowI2c;
import com.evsavex.drv.ShadowNfc;
import com.evsavex.drv.i2c;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IccJobsTest {
    /**
     * Bytes 1 and 2 are zero, so frame() reads no body after this head.
     */
    private static final String POWER_ON = "AA000062000062000000";
    private static final String SELECT_PSE = "00A404000E315041592E5359532E444446303100";
    private static final String CARD_NO = "6222021234567890";

    private final GcCardManager manager = GcCardManager.getInstance();
    private AppHandler app;

    @Before
    public void register() {
        ShadowI2c.written.clear();
        ShadowI2c.queued.clear();
        app = new AppHandler();
        manager.RegisterIccHandler(app);
    }

    @After
    public void release() throws InterruptedException {
        manager.GcRelease();
        AppHandler.assertThreadEnds("GcCardManager$ReadI2C");
    }

    /** Queues a frame from the reader and has the SDK read it, calling GcReadIcc() while its thread waits. */
    private void feed(int slot, int command, int status, String data) throws InterruptedException {
        // GcReadIcc is called only while GetIccReady reports the reader thread waiting, until the
        // frame has been taken; the test fails after 5 s.
        ShadowI2c.queueFrame(slot, command, status, bytes(data));
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowI2c.queued.isEmpty()) {
            if (System.currentTimeMillis() > end)
                fail("frame not read");
            if (manager.GetIccReady())
                manager.GcReadIcc();
            Thread.sleep(2);
        }
    }

    /** The next whole frame the SDK writes to the reader. */
    private static String frame() throws InterruptedException {
        char[] head = next(10);
        // Bytes 1 and 2 of the 10-byte head give the body length, low byte first; callers use
        // substring(20) to drop the head's 20 hex digits and keep the APDU.
        return hex(head) + hex(next(head[1] | head[2] << 8));
    }

    private static char[] next(int count) throws InterruptedException {
        char[] data = new char[count];
        for (int i = 0; i < count; i++) {
            Character c = ShadowI2c.written.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing written", c);
            data[i] = c;
        }
        return data;
    }

    private void powerOn() throws InterruptedException {
        manager.GcSetICCPowerON();
        assertEquals(POWER_ON, frame());
        feed(0, 0x80, 0, "3B6800000073C84013009000");
        app.take(GcCardManager.GC_MSG_ICC_POWER_ON);
    }

    /** Plays the card: answers each APDU the SDK sends from the map, or with 6A82, until the message comes. */
    private Message playCard(Map<String, String> card, int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!app.has(what)) {
            if (System.currentTimeMillis() > end)
                fail("card read did not end");
            if (ShadowI2c.written.isEmpty()) {
                Thread.sleep(2);
                continue;
            }
            // Any APDU not in the map gets 6A82.
            feed(0, 0x6F, 0, card.getOrDefault(frame().substring(20), "6A82"));
        }
        return app.take(what);
    }

    @Test
    public void powerOnAndPowerOffReport() throws Exception {
        powerOn();
        manager.GcSetICCPowerON();
        assertEquals(POWER_ON, frame());
        // Status 2 on a power-on answer reports no card; an 0x81 frame with status 1 reports
        // power-off.
        feed(0, 0x80, 2, "");
        app.take(GcCardManager.GC_MSG_IC_CARD_NO_INSERT);
        feed(0, 0x81, 1, "");
        app.take(GcCardManager.GC_MSG_ICC_POWER_OFF);
    }

    @Test
    public void cardNumberThroughPse() throws Exception {
        powerOn();
        Map<String, String> card = new HashMap<>();
        card.put(SELECT_PSE, "6F15840E315041592E5359532E4444463031A503880102" + "9000");
        // The PSE answer's 88 01 02 names SFI 2, so record 1 is read with P2 0x14.
        card.put("00B2011400", "700E610C4F07A0000003330101870101" + "9000");
        card.put("00A4040007A000000333010100", "9000");
        card.put("00B2010C00", "700A5A08" + CARD_NO + "9000");
        manager.GcReadIcCard();
        assertEquals(SELECT_PSE, frame().substring(20));
        feed(0, 0x6F, 0, card.get(SELECT_PSE));
        app.take(GcCardManager.GC_MSG_IC_CARD_INSERT);
        assertEquals(CARD_NO, new String((char[]) playCard(card, GcCardManager.GC_MSG_IC_CARD).obj));
        // After the number, nothing more may be written within 200 ms.
        Thread.sleep(200);
        assertTrue("read on after the number", ShadowI2c.written.isEmpty());
        assertFalse(app.has(GcCardManager.GC_MSG_CARD_ERROR));
        String logs = ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.joining()).replace(" ", "");
        // The last ten digits must appear in no log line, either as text or as hex.
        String tail = CARD_NO.substring(6);
        assertFalse("card number logged", logs.contains(tail) || logs.contains(hex(tail.toCharArray())));
    }

    @Test
    public void pseRefusedTriesAidListAndTag57() throws Exception {
        powerOn();
        Map<String, String> card = new HashMap<>();
        // With the PSE refused, this AID is selected and record 1 of SFI 1 carries tag 57; the
        // number is the digits before D.
        card.put("00A4040007A000000003101000", "9000");
        card.put("00B2010C00", "701357116222021234567890D2512201000000000F" + "9000");
        manager.GcReadIcCard();
        playCard(card, GcCardManager.GC_MSG_IC_CARD_INSERT);
        assertEquals(CARD_NO, new String((char[]) playCard(card, GcCardManager.GC_MSG_IC_CARD).obj));
    }

    @Test
    public void noCardNumberAnywhere() throws Exception {
        powerOn();
        manager.GcReadIcCard();
        // Every APDU answered 6A82 must end in GC_MSG_CARD_ERROR.
        playCard(new HashMap<>(), GcCardManager.GC_MSG_CARD_ERROR);
        assertFalse(app.has(GcCardManager.GC_MSG_IC_CARD));
    }

    @Test
    public void customApdu() throws Exception {
        manager.GcSend_APDU(bytes("0084000008"));
        assertEquals("0084000008", frame().substring(20));
        feed(0, 0x6F, 0, "11223344556677889000");
        assertEquals("11223344556677889000", hex((char[]) app.take(GcCardManager.GC_MSG_IC_CUSTOM).obj));

        // A 60-byte APDU must be written whole.
        String update = "00D6000037" + "5A".repeat(55);
        manager.GcSend_APDU(bytes(update));
        assertEquals(update, frame().substring(20));
    }

    @Test
    public void magneticCardSwipe() throws Exception {
        String track = ";" + CARD_NO + "=25122010000?";
        // BCC is the XOR of all track chars. The payload is FE, the track, the BCC, then CR LF.
        char bcc = 0;
        for (char c : track.toCharArray())
            bcc ^= c;
        String data = "FE" + hex(track.toCharArray()) + String.format("%02X", (int) bcc) + "0D0A";
        feed(2, 0x60, 0, data);
        assertEquals(track, new String((char[]) app.take(GcCardManager.GC_MSG_MAG_DATA).obj).trim());
        assertEquals(CARD_NO, new String((char[]) app.take(GcCardManager.GC_MSG_MAG_CARD).obj));

        // Flipping one BCC bit must give GC_MSG_CARD_ERROR and no card number.
        feed(2, 0x60, 0, "FE" + hex(track.toCharArray()) + String.format("%02X", bcc ^ 1) + "0D0A");
        app.take(GcCardManager.GC_MSG_CARD_ERROR);
        assertFalse(app.has(GcCardManager.GC_MSG_MAG_CARD));
    }

    @Test
    public void cardInsertedPowersItOn() throws Exception {
        // An 0xD0 frame with status 1 on slot 0 makes the SDK power the card on.
        feed(0, 0xD0, 1, "");
        assertEquals(POWER_ON, frame());
    }

    @Test
    public void noAnswerRepeatsLastCommand() throws Exception {
        manager.GcSetICCPowerON();
        assertEquals(POWER_ON, frame());
        // Idling Robolectric's main looper shows the repeat comes at 2000 ms and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(ShadowI2c.written.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(POWER_ON, frame());

        manager.GcSend_APDU(bytes("0084000008"));
        String apdu = frame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(apdu, frame());
        // Exactly one repeat is written within those 2000 ms.
        assertTrue("repeated more than once", ShadowI2c.written.isEmpty());
    }

    @Test
    public void releaseClosesBothReaders() throws Exception {
        // GcRelease must power off and close both readers and end both reply threads.
        manager.RegisterNfcHandler(app);
        manager.GcRelease();
        assertEquals(0, ShadowI2c.power);
        assertEquals(0, ShadowNfc.power);
        assertFalse(i2c.getInstance().opened);
        AppHandler.assertThreadEnds("GcCardManager$ReadI2C");
        AppHandler.assertThreadEnds("GCAndroidNFC$ReadNfc");
    }
}
