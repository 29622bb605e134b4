/*
 * Runs LAN discovery end to end. The sender refuses startStream until a user change carries a
 * receiver's discovery info, then schedules job 10001 for TCDSSDPDiscoveryJobService. The test
 * starts that service by hand and checks that the DLNA location lands on the clipboard. It then
 * sends SSDP searches over UDP to this machine's own address on port 1900 and checks each reply.
 * After onDestroy no reply may come and the ssdp_service worker must have ended; stopStream then
 * cancels the job.
 */
package com.tencent.tcd.sender.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;

import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.device.NetworkUtil;
import com.tencent.tcd.sender.TCDEngineSender;
import com.tencent.tcd.sender.TCDSenderListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.engine.SenderEngine;

/**
 * S8: LAN discovery as an app and Android run it. Requests go only to this machine's own address.
 */
@RunWith(RobolectricTestRunner.class)
public class TCDSSDPDiscoveryJobServiceTest {
    private static final String DIAL_ST = "urn:dial-multiscreen-org:service:dial:1";
    /**
     * The ST and USN lines of the DLNA reply both end in upnp:rootdevice; the test below expects
     * both to be swapped for the search target.
     */
    private static final String DLNA = "HTTP/1.1 200 OK\r\nLOCATION:http://recv.local:49152/dmr.xml\r\nST: upnp:rootdevice\r\nUSN: uuid:r::upnp:rootdevice\r\n\r\n";
    private static final String GCAST = "HTTP/1.1 200 OK\r\nLOCATION:http://recv.local:8008/dd.xml\r\nST: " + DIAL_ST + "\r\n\r\n";

    /**
     * The HOST line names the SSDP multicast group, but send delivers each search by unicast.
     */
    private static String search(String st) {
        return "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nST: " + st + "\r\n\r\n";
    }

    private static void send(DatagramSocket socket, InetAddress to, String msg) throws Exception {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to, 1900));
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // A reply longer than 2048 bytes would be cut to fit the buffer.
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void discoveryEventSchedulesJobThatAnswersOwnSearches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        TCDEngineSender sender = TCDEngineSender.getInstance();
        sender.init(app);
        sender.setListener((TCDSenderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TCDSenderListener.class}, (proxy, method, args) -> null));

        // stopStream first clears any job already scheduled; with no discovery info yet,
        // startStream refuses and nothing is scheduled.
        sender.stopStream();
        assertFalse(sender.startStream(app));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        TCDUser receiver = new TCDUser();
        receiver.tcdUId = "r1";
        receiver.discoveryInfo = new JSONObject().put("dlna", DLNA).put("googlecast", GCAST).toString();
        // The receiver appears in both lists of the change, with a dlna and a googlecast entry in
        // its discovery info.
        SenderEngine.postUserChanged(1, Collections.singletonList(receiver), Collections.singletonList(receiver));

        assertTrue(sender.startStream(app));
        JobInfo job = scheduler.getPendingJob(10001);
        assertEquals(TCDSSDPDiscoveryJobService.class.getName(), job.getService().getClassName());

        // Android starts the scheduled job: the service from its manifest declaration, then onStartJob.
        TCDSSDPDiscoveryJobService service = Robolectric.buildService(TCDSSDPDiscoveryJobService.class).create().get();
        // onStartJob returns true, so the job keeps running after the call returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://recv.local:49152/dmr.xml", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both sockets bind port 0 to get a free port, so searches come either from the own
        // address or from loopback.
        InetAddress own = InetAddress.getByName(NetworkUtil.getLocalIp());
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(own, 0));
             DatagramSocket loopback = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // After these waits, receive throws SocketTimeoutException, which the test reads as
            // "no reply".
            socket.setSoTimeout(500);
            loopback.setSoTimeout(300);
            String reply = null;
            // Searches sent before the worker opened port 1900 are lost: repeat until it answers.
            for (int i = 0; i < 20 && reply == null; i++) {
                // At most 20 tries of 500 ms each, about 10 seconds, before the DIAL_ST search
                // must have got the GCAST text back unchanged.
                send(socket, own, search(DIAL_ST));
                try {
                    reply = receive(socket);
                } catch (SocketTimeoutException e) {
                    // not listening yet
                }
            }
            assertEquals(GCAST, reply);

            // The worker answers in arrival order, so the first reply here belongs to the last search.
            send(socket, own, search("ssdp:all") + "discover_cast");
            // This search comes from the loopback address rather than the own address, and it must
            // get no answer.
            send(loopback, own, search("ssdp:all"));
            send(socket, own, search("urn:schemas-upnp-org:device:MediaRenderer:1"));
            // Both upnp:rootdevice parts of the DLNA text become the searched type, so the USN
            // line ends in uuid:r::urn:schemas-upnp-org:device:MediaRenderer:1.
            assertEquals(DLNA.replace("upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1"), receive(socket));
            try {
                fail("answered another address: " + receive(loopback));
            } catch (SocketTimeoutException expected) {
                // requests from other addresses get no answer
            }

            // The same search that was answered earlier must now time out.
            service.onDestroy();
            send(socket, own, search(DIAL_ST));
            try {
                fail("answered after onDestroy: " + receive(socket));
            } catch (SocketTimeoutException expected) {
                // the sockets are closed
            }
        }
        // Waits up to 2 seconds for each thread named ssdp_service to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ssdp_service")) {
                thread.join(2000);
                assertFalse("worker still running", thread.isAlive());
            }
        }

        // stopStream removes job 10001 from the scheduler.
        sender.stopStream();
        assertNull(scheduler.getPendingJob(10001));
    }
}
