/*
 * Stand-in, not a real time service: an SNTP server (RFC 4330) on a free UDP port of 127.0.0.1,
 * answering each client request with this machine's clock, for the SDK's SntpClient (pointed here
 * with the system property ddg.ntp.server=127.0.0.1:port).
 */
package com.selnenia.standin.ntp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class NtpServer {
    // Seconds from 1900 (NTP era) to 1970
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private DatagramSocket mSocket;

    public NtpServer start() throws SocketException {
        mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "ntp-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    public void stop() {
        mSocket.close();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSocket.receive(p);
                // answer: leap 0, version of the request, mode 4 (server), stratum 1;
                // the client's transmit time becomes the originate time
                System.arraycopy(buf, 40, buf, 24, 8);
                buf[0] = (byte) ((buf[0] & 0x38) | 4);
                buf[1] = 1;
                long now = System.currentTimeMillis();
                writeTime(buf, 32, now);
                writeTime(buf, 40, now);
                mSocket.send(new DatagramPacket(buf, buf.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad packet: go on until closed
            }
        }
    }

    private static void writeTime(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
