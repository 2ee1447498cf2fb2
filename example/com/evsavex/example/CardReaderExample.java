package com.evsavex.example;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evsavex.cardsdk.GcCardManager;
import com.evsavex.drv.ShadowI2c;
import com.evsavex.drv.ShadowNfc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's example: an app that reads an IC card's number and an NFC Mifare sector.
 * The card's frames are queued in the reader stand-ins. Run: mvn -B test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {
    private final GcCardManager manager = GcCardManager.getInstance();
    private final List<Integer> received = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void readCards() throws Exception {
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String data = String.valueOf(msg.obj);
                if (msg.what == GcCardManager.GC_MSG_IC_CARD)
                    data = new String((char[]) msg.obj);
                else if (msg.obj instanceof char[])
                    data = hex((char[]) msg.obj);
                System.out.println("message 0x" + Integer.toHexString(msg.what) + " result " + msg.arg1 + " data " + data);
                received.add(msg.what);
            }
        };
        manager.setCardType(GcCardManager.CardType.ALL_CARD);
        manager.RegisterCardHandler(handler);

        // IC card: power on, then the card's answers to the PSE, its record, the AID and the AID's record
        manager.GcSetICCPowerON();
        ShadowI2c.queueFrame(0, 0x80, 0, bytes("3B6800000073C84013009000"));
        waitFor(GcCardManager.GC_MSG_ICC_POWER_ON);
        manager.GcReadIcCard();
        queueIcc("6F15840E315041592E5359532E4444463031A5038801029000");
        queueIcc("700E610C4F07A00000033301018701019000");
        queueIcc("6A83");
        queueIcc("6A82");
        queueIcc("9000");
        queueIcc("700A5A0862220212345678909000");
        waitFor(GcCardManager.GC_MSG_IC_CARD);

        // NFC: a Mifare card enters the field, then sector 1 is read with the default key
        waitFor(GcCardManager.GC_MSG_NFC_WAIT);
        ShadowNfc.queueReply(0, bytes("04A1B2C3"));
        waitFor(GcCardManager.GC_MSG_NFC_READY);
        manager.GcReadMF1((char) 1, (char) GcCardManager.AUTH_TYPE_A);
        ShadowNfc.queueReply(0);
        for (int block = 4; block < 8; block++)
            ShadowNfc.queueReply(0, bytes(String.format("%02X", block * 0x11).repeat(16)));
        waitFor(GcCardManager.GC_MSG_READ_MF);

        manager.GcRelease();
    }

    private static void queueIcc(String answer) {
        ShadowI2c.queueFrame(0, 0x6F, 0, bytes(answer));
    }

    // the app calls GcReadIcc() whenever the reader thread waits, until the message comes
    private void waitFor(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (manager.GetIccReady() && !ShadowI2c.queued.isEmpty())
                manager.GcReadIcc();
            if (received.remove((Integer) what))
                return;
            Thread.sleep(5);
        }
        throw new AssertionError("no message 0x" + Integer.toHexString(what));
    }

    private static String hex(char[] data) {
        StringBuilder sb = new StringBuilder();
        for (char c : data)
            sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }

    private static char[] bytes(String hex) {
        char[] data = new char[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
