package com.evsavex.drv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * Stand-in for the native library nfc_jni_v1.3 and the NFC module behind it: a Robolectric
 * shadow of nfc's native members. It records every frame the SDK writes and hands the SDK
 * the bytes that the caller queued.
 */
@Implements(nfc.class)
public class ShadowNfc {
    public static final LinkedBlockingQueue<char[]> written = new LinkedBlockingQueue<>();
    public static final LinkedBlockingQueue<Character> queued = new LinkedBlockingQueue<>();
    public static volatile int power = 0;
    private static int openHandle = 0;
    private static int lastHandle = 0;

    @Implementation
    protected static synchronized int init() {
        openHandle = ++lastHandle;
        return openHandle;
    }

    @Implementation
    protected static char[] jread(int handle, int length) {
        char[] data = new char[length];
        for (int i = 0; i < length; ) {
            synchronized (ShadowNfc.class) {
                if (handle != openHandle)
                    return null;
                Character c = queued.poll();
                if (c != null) {
                    data[i++] = c;
                    continue;
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return data;
    }

    @Implementation
    protected static int jwrite(int handle, char[] data, int length) {
        written.add(Arrays.copyOf(data, length));
        return length;
    }

    @Implementation
    protected static int SetNFCPower(int iPowerFlag) {
        power = iPowerFlag;
        return 0;
    }

    @Implementation
    protected static synchronized int jclose(int handle) {
        openHandle = 0;
        return 0;
    }

    /** Queues a reply frame: header with the status in byte 5, the payload, ~sum check low byte first. */
    public static void queueReply(int status, char... payload) {
        char[] frame = new char[8 + payload.length + 2];
        char[] head = {0x02, 0x00, 0x04, 0x06, 0x48, (char) status, (char) (payload.length & 0xFF), (char) (payload.length >> 8)};
        System.arraycopy(head, 0, frame, 0, 8);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        int check = 0;
        for (int i = 0; i < 8 + payload.length; i++)
            check += frame[i];
        check = ~check & 0xFFFF;
        frame[frame.length - 2] = (char) (check & 0xFF);
        frame[frame.length - 1] = (char) (check >> 8);
        for (char c : frame)
            queued.add(c);
    }
}
