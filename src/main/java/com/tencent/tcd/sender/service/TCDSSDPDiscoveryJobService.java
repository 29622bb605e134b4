package com.tencent.tcd.sender.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.tcd.device.Logger;
import com.tencent.tcd.device.NetworkUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class TCDSSDPDiscoveryJobService extends JobService {
    /**
     * Shared by every instance. Both this and dialResponse must be non-empty when onStartJob runs,
     * or no worker is started.
     */
    private static String ssdpResponse = null;
    private static String dialResponse = null;

    public static void setSsdpResponse(String ssdpRsp) {
        TCDSSDPDiscoveryJobService.ssdpResponse = ssdpRsp;
    }

    public static void setDialResponse(String dialRsp) {
        TCDSSDPDiscoveryJobService.dialResponse = dialRsp;
    }

    public static String getSsdpResponse() {
        return TCDSSDPDiscoveryJobService.ssdpResponse;
    }

    public static String getDialResponse() {
        return TCDSSDPDiscoveryJobService.dialResponse;
    }

    /**
     * Set by the job callbacks and read by the worker thread. It is checked only after receive
     * returns, so setting it does not by itself end a loop that is waiting for a datagram.
     */
    private boolean stopRequested = false;
    private MulticastSocket mSocket = null;
    private DatagramSocket replySocket = null;
    private Handler workerHandler = null;
    private HandlerThread workerThread = null;


    /**
     * Skips the request line, then finds the first header whose name matches key, ignoring case
     * and surrounding spaces. It reports whether that header's value contains the DIAL service
     * URN, and later headers of the same name are not examined; "st:
     * urn:dial-multiscreen-org:service:dial:1" matches key "ST".
     */
    private boolean isDialSearch(String request, String key) {
        Scanner pscan = new Scanner(request);
        pscan.nextLine();
        while (pscan.hasNextLine()) {
            String temp = pscan.nextLine();
            int pos = temp.indexOf(':');
            if (pos == -1) {
                continue;
            }
            String name = temp.substring(0, pos).trim();
            if (key.equalsIgnoreCase(name)) {
                temp = temp.substring(pos + 1).trim();
                return temp.contains("urn:dial-multiscreen-org:service:dial:1");
            }
        }
        return false;
    }

    /**
     * 获取M-SEARCH解析中的ST字段
     */
    private String getSearchTarget(String request) {
        // Unlike isDialSearch, the name is matched case-sensitively and only when the line begins
        // with "ST:", so "st: ssdp:all" yields "". For "ST: ssdp:all" the result is "ssdp:all",
        // and an empty string means no such header.
        Scanner pscan = new Scanner(request);
        pscan.nextLine();
        while (pscan.hasNextLine()) {
            String temp = pscan.nextLine();
            if (!temp.startsWith("ST:")) {
                continue;
            }
            int pos = temp.indexOf("ST:");
            if (pos != -1) {
                return temp.substring(pos + 3).trim();
            }
        }
        return "";
    }

    private Runnable discoveryTask = new Runnable() {
        @Override
        public void run() {
            Logger.keyPoint().log("start ssdp discovery service.");

            stopRequested = false;
            String localIp = NetworkUtil.getLocalIp();
            try {
                // 定义多播地址
                InetSocketAddress socketAddress = new InetSocketAddress("239.255.255.250", 1900);
                mSocket = new MulticastSocket(1900);
                // In java.net, passing true asks to disable loopback of multicast sent from this
                // socket.
                mSocket.setLoopbackMode(true);
                // 加入多播组
                NetworkInterface localInterface = NetworkUtil.getLocalInterface();
                mSocket.joinGroup(socketAddress, localInterface);
                // Datagrams longer than 1024 bytes are cut to that size, and the same packet
                // object is reused for every receive.
                byte[] rec = new byte[1024];

                // 定义收包对象
                DatagramPacket dgram = new DatagramPacket(rec, rec.length);
                // 准备回包对象
                byte[] ssdpData = null;
                DatagramPacket replyPkt = null;
                // Replies leave from this separate socket on an ephemeral port, not from port
                // 1900.
                replySocket = new DatagramSocket();
                while (!stopRequested) {
                    // 等待接包
                    mSocket.receive(dgram);

                    String msg = new String(dgram.getData(), 0, dgram.getLength());
                    if (msg.contains("discover_cast")) {
                        continue;
                    }
                    String sourceIp = dgram.getAddress().getHostAddress();
                    // Requests from any other address, and datagrams other than M-SEARCH such as
                    // NOTIFY announcements, are dropped without reply.
                    if (!localIp.equals(sourceIp) || !msg.startsWith("M-SEARCH")) {
                        continue;
                    }
                    // The DIAL reply is sent unchanged. It is read from the static field on each
                    // request, so a setter call takes effect from the next request.
                    if (isDialSearch(msg, "ST")) {
                        ssdpData = dialResponse.getBytes(StandardCharsets.UTF_8);
                    } else {
                        String st = getSearchTarget(msg);
                        String replyStr = ssdpResponse;
                        // 响应M-SEARCH的ST
                        if (!"".equals(st) && !"upnp:rootdevice".equals(st)) {
                            replyStr = replyStr.replace("upnp:rootdevice", st);
                        }
                        ssdpData = replyStr.getBytes(StandardCharsets.UTF_8);
                    }
                    if (ssdpData != null) {
                        replyPkt = new DatagramPacket(ssdpData, ssdpData.length, dgram.getAddress(), dgram.getPort());
                        replySocket.send(replyPkt);
                    }
                }
            } catch (Exception e) {
                // Also reached when onDestroy closes the sockets during receive, which throws and
                // ends the task.
                if (mSocket != null) {
                    mSocket.close();
                }
                if (replySocket != null) {
                    replySocket.close();
                }
                Logger.withTag("TCDSSDPDiscoveryJobService").log("Exception:" + e.toString());
                e.printStackTrace();
            }
        }
    };

    public boolean onStartJob(JobParameters params) {
        Logger.keyPoint().log("dlnaRsp is $mDLNARsp\ngoogleCastRsp is $mGCastRsp");
        if (!TextUtils.isEmpty(ssdpResponse) && !TextUtils.isEmpty(dialResponse)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);// 获取系统剪贴板
            // Takes the text just after "LOCATION:" (9 characters) up to the next CRLF without
            // trimming, so "LOCATION: abc\r\n" copies " abc".
            ClipData newPlainText = ClipData
                    .newPlainText("Label", ssdpResponse.substring(ssdpResponse.indexOf("LOCATION:") + 9, ssdpResponse.indexOf("\r\n", ssdpResponse.indexOf("LOCATION:") + 9)));
            clipboard.setPrimaryClip(newPlainText);// 把数据集设置（复制）到剪贴板

            workerThread = new HandlerThread("ssdp_service");
            workerThread.start();
            // Bound to the worker's looper, so the blocking receive loop runs there and not on the
            // thread that calls onStartJob.
            workerHandler = new Handler(workerThread.getLooper());
            workerHandler.post(discoveryTask);
        }

        // Returning true keeps the job active after this method returns, because the work
        // continues on the worker thread. With no worker started the job is done at once.
        return workerThread != null;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to reschedule this job.
        stopRequested = true;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.keyPoint().log("stop ssdp discovery service.");
        stopRequested = true;
        if (mSocket != null) {
            mSocket.close();
        }
        if (replySocket != null) {
            replySocket.close();
        }
        mSocket = null;
        replySocket = null;

        if (workerHandler != null) {
            // Drops the task only if it is still queued; a task that is already running is not
            // stopped by this call.
            workerHandler.removeCallbacks(discoveryTask);
        }
        if (workerThread != null) {
            // Quitting ends the worker once the task returns. Closing the sockets above unblocks
            // its receive.
            workerThread.quit();
        }
        workerThread = null;
    }
}
