package com.evsavex.drv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.LinkedBlockingQueue;

/*
 * Stand-in for the native library i2c_jni and the contact IC / magnetic card reader's
 * controller behind it on I2C: a Robolectric shadow of i2c's native members. It records
 * every byte the SDK writes and hands the SDK the bytes that the caller queued.
 */
@Implements(i2c.class)
public class ShadowI2c {
    public static final LinkedBlockingQueue<Character> written = new LinkedBlockingQueue<>();
    public static final LinkedBlockingQueue<Character> queued = new LinkedBlockingQueue<>();
    public static volatile int power = 0;
    private static int openHandle = 0;
    private static int lastHandle = 0;

    @Implementation
    protected static synchronized int jopen() {
        openHandle = ++lastHandle;
        return openHandle;
    }

    @Implementation
    protected static synchronized int jclose(int handle) {
        openHandle = 0;
        return 0;
    }

    @Implementation
    protected static int jread(int handle) {
        while (true) {
            synchronized (ShadowI2c.class) {
                if (handle != openHandle)
                    return -1;
                Character data = queued.poll();
                if (data != null)
                    return data;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @Implementation
    protected static int jwrite(int handle, int data) {
        written.add((char) data);
        return 1;
    }

    @Implementation
    protected static int SetI2CPower(int iPowerFlag) {
        power = iPowerFlag;
        return 0;
    }

    /** Queues a frame as the reader sends it: 0xAA, length, check, slot, command, status, 0, 0, data. */
    public static void queueFrame(int slot, int command, int status, char... data) {
        char[] frame = new char[10 + data.length];
        frame[0] = 0xAA;
        frame[1] = (char) (data.length & 0xFF);
        frame[2] = (char) (data.length >> 8);
        frame[5] = (char) slot;
        frame[6] = (char) command;
        frame[7] = (char) status;
        System.arraycopy(data, 0, frame, 10, data.length);
        int check = 0;
        for (int i = 5; i < frame.length; i++)
            check += frame[i];
        frame[3] = (char) (check & 0xFF);
        frame[4] = (char) ((check >> 8) & 0xFF);
        for (char c : frame)
            queued.add(c);
    }
}
