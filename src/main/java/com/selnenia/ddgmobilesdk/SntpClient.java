package com.selnenia.ddgmobilesdk;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP (RFC 4330) client: one request, and the server time of its answer, corrected by half
 * the round trip. The system property "ddg.ntp.server" (host or host:port) replaces the host that
 * callers name, so that a run can point it at this machine.
 */
class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900 (NTP era) to 1970 (Java epoch)
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long mNtpTime;

    boolean requestTime(String host, int timeout) {
        String server = System.getProperty("ddg.ntp.server", host);
        int port = NTP_PORT;
        int colon = server.lastIndexOf(':');
        try (DatagramSocket socket = new DatagramSocket()) {
            if (colon > 0) {
                port = Integer.parseInt(server.substring(colon + 1));
                server = server.substring(0, colon);
            }
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 3 | (3 << 3);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(server), port);

            long requestTicks = SystemClock.elapsedRealtime();
            socket.send(request);
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            long responseTicks = SystemClock.elapsedRealtime();

            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            mNtpTime = transmitTime + (responseTicks - requestTicks) / 2;
            return transmitTime > 0;
        } catch (Exception e) {
            AppLogger.debugLog("SntpClient", "request failed: " + e);
            return false;
        }
    }

    /**
     * Milliseconds since 1970 (UTC) of the last successful request.
     */
    long getNtpTime() {
        return mNtpTime;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
