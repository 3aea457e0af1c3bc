/*
 * Tests the device calls against real effects: Syslog datagrams caught on a loopback UDP socket,
 * sent from a child JVM and from this one, the PNCService date, pid and PPP results, and the
 * PNCSystemHash store under /var/tmp/pnchash.
 */
package com.selletor.hexabine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * The calls a Pinclet makes to the device, with the stand-ins of stubs/.
 */
public class DeviceTest {
    /**
     * Blocks for one datagram of at most 1024 bytes and decodes only its received length, so the
     * socket's timeout bounds the wait.
     */
    static String receive(DatagramSocket ds) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        ds.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    @Test
    public void syslogSendsOneDatagram() throws Exception {
        DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        ds.setSoTimeout(10000);
        // The child gets the port through -D and this JVM through the property, so Syslog in both
        // processes sends to ds.
        System.setProperty("syslog.port", "" + ds.getLocalPort());
        Process p = JVMMgrTest.java("-Dsyslog.port=" + ds.getLocalPort(), "com.selletor.hexabine.Syslog", "hello");
        assertEquals(0, p.waitFor());
        assertEquals(p.pid() + " (main):hello", receive(ds));
        Syslog.openlog("robot", 0, 0);
        Syslog.syslog(3, "x");
        // After openlog, the datagram carries the "<3>" priority and the "robot: " ident, which
        // the child's message lacks.
        assertEquals("<3>" + ProcessHandle.current().pid() + " (main):robot: x", receive(ds));
    }

    @Test
    public void deviceCalls() {
        PNCService.setDate(1000000L);
        long t = PNCService.getDate();
        // Any value from 1000000 to 1059999 passes, which allows the date to advance after
        // setDate.
        assertTrue("" + t, t >= 1000000L && t < 1060000L);
        assertEquals(ProcessHandle.current().pid(), PNCService.getPid());
        assertEquals(0, PNCService.pppDialup());
        assertEquals(0, PNCService.pppHangup());
    }

    @Test
    public void hashStore() {
        new File("/var/tmp/pnchash").mkdirs();
        assertEquals(5, PNCSystemHash.insert("k", "hello".getBytes()));
        byte[] b = new byte[3];
        // get copies only as many bytes as the buffer holds, here 3 of the 5, and returns that
        // count; given a larger buffer it returns the stored length instead.
        assertEquals(3, PNCSystemHash.get("k", b));
        assertEquals("hel", new String(b));
        assertEquals(2, PNCSystemHash.overwrite("k", "hi".getBytes()));
        assertEquals(2, PNCSystemHash.getSizeOfValue("k"));
        assertEquals(2, PNCSystemHash.get("k", new byte[8]));
        assertEquals(0, PNCSystemHash.remove("k"));
        assertEquals(-1, PNCSystemHash.get("k", b));
        assertEquals(-1, PNCSystemHash.getSizeOfValue("k"));
    }
}
