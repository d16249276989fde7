/*
 * Runs a UDP command channel to the camera host. Connect resolves the host and binds a local
 * socket, writeTWCCmd frames and sends commands through that socket, and run waits for a reply.
 * The socket and mReceiverAddress are shared state, so writeTWCCmd can succeed only after run's
 * Connect has set them and before run closes the socket. A reply whose header bytes 6 and 7 match
 * the command header has its 8-byte header stripped and is posted to the Handler as a byte array.
 * Any other reply produces a wrong-data message. bRunning must be true before start() or Connect
 * makes no attempt.
 */
package talrilor.swd.rearcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RearCamTWCCMDThread extends Thread {

    final public int SOURCE_UDP_PORT = 50035;
    final public int TARGET_UDP_PORT = 50035;
    final public int UDP_MODE_SEND = 0x80;
    final public int UDP_MODE_ACK = 0x81;
    final public int UDP_MODE_IMAGE = 0x40;
    final public int UDP_MODE_MESSAGE = 0x41;

    // for keep alive
    public boolean bRunning = false;

    // UI Handler
    Handler mHandler = null;

    // for the UDP connection
    DatagramSocket datagramSocket;
    DatagramPacket packet;
    String strResult = null;

    // retrieve server address
    InetAddress mSenderAddress = null;
    InetAddress mReceiverAddress = null;
    String mstrHostName = RearCamMSG.REARCAM_HOST;

    /**
     * A single receive buffer. DatagramSocket.receive discards any bytes of a longer datagram
     * beyond 2048.
     */
    byte buffer[] = new byte[2048];
    boolean mbBroadcast = false;
    int i = 0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index = 0;
    int miTryCount = 0;
    /**
     * The local bind port. Connect first tries 50035, then overwrites it with the port actually
     * bound; writeTWCCmd always sends to TARGET_UDP_PORT.
     */
    int port = TARGET_UDP_PORT;
    /**
     * The sequence number written into byte 2 of each outgoing command, kept in the range 0 to
     * 255.
     */
    int mPacketIndex = 0;
    int miErrorCount = 0;

    RearCamTWCCMDThread(Handler handler) {
        mHandler = handler;

        mPacketIndex = 0;
    }

    public void PostMessage(int message) {
        Message msg;
        msg = mHandler.obtainMessage(message);
        mHandler.sendMessage(msg);
    }

    public void PostPortMessage(int port) {

        if (mHandler == null)
            return;

        Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);

        Bundle bundle = new Bundle();
        bundle.putInt("port", port);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void PostDataToAPP(byte[] data) {

        if (mHandler == null)
            return;

        Message msg = mHandler.obtainMessage(RearCamMSG.MSG_GET_TWC_DATA);

        Bundle bundle = new Bundle();
        // The handler reads the stripped payload under the key "TWCData".
        bundle.putByteArray("TWCData", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Setter for bRunning;
    public void setRunning(boolean bRunning) {
        this.bRunning = bRunning;
    }

    public int getSocketPort() {

        if (datagramSocket == null)
            return -1;

        return datagramSocket.getLocalPort();
    }
    
    /**
     * Frame layout is an 8-byte header plus the payload, at most 255 bytes so the length fits byte
     * 4. For example, a 10-byte payload gives len 18. Before Connect the null socket raises an
     * exception that is caught, and false is returned. The sequence only advances after a
     * successful send.
     */
    public boolean writeTWCCmd(byte[] cmdData)
    {
        int seq = mPacketIndex;
        byte [] cmd;
        int len = cmdData.length+8;
        if (len>255) return false;

        cmd = new byte[len];
        cmd[0]=0; cmd[1] = 0x0f;
        cmd[2]=(byte)seq;
        cmd[3]=0;
        cmd[4]=(byte)len;
        cmd[5]=0;
        // Bytes 6 and 7 carry the same values that run accepts in replies: UDP_MODE_IMAGE and
        // 0x33.
        cmd[6]=(byte) 0x40;
        cmd[7]=(byte) 0x33;
        System.arraycopy(cmdData, 0, cmd, 8, cmdData.length);
        DatagramPacket packet= new DatagramPacket(cmd, cmd.length, mReceiverAddress, TARGET_UDP_PORT);
        try {
            datagramSocket.send(packet);
            mPacketIndex++;
            // Wraps 255 back to 0, so the byte written at cmd[2] repeats every 256 successful
            // sends.
            if (mPacketIndex == 256 )
                mPacketIndex = 0;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        
        return false;
        
    }

    public boolean Connect() {

        boolean btn = false;

        // Makes up to three rounds while bRunning holds. A failed host lookup waits 50 ms and
        // skips to the next round without touching the socket.
        for (int i = 0; i < 3 && bRunning; i++) {

            try {
                mReceiverAddress = InetAddress.getByName(mstrHostName);
            } catch (UnknownHostException e) {

                e.printStackTrace();

                try {
                    sleep(50);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            try {
                if (this.port == -1)
                    datagramSocket = new DatagramSocket();
                else
                    datagramSocket = new DatagramSocket(this.port);
                // The 1000 ms timeout makes receive in run throw SocketTimeoutException, an
                // IOException, instead of blocking indefinitely.
                datagramSocket.setSoTimeout(1000);
                btn = true;

                PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();

                btn = true;
                break;
            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // fall back to the first free port from 10000 up
            int j;
            // Reached only when binding the stored port failed. Scans ports 10000 to 64999 and
            // keeps the first one that binds, moving on after each SocketException.
            for (j = 10000; j < 65000; j++) {
                try {
                    datagramSocket = new DatagramSocket(j);
                    datagramSocket.setSoTimeout(1000);
                    btn = true;

                    PostPortMessage(datagramSocket.getLocalPort());
                    port = datagramSocket.getLocalPort();

                    btn = true;
                    break;
                } catch (SocketException e1) {
                    e1.printStackTrace();
                }
            }

            // j below 65000 means the scan stopped on a bound port. Reaching 65000 means no port
            // bound, and another round begins.
            if (j < 65000)
                break;

        }

        if (btn == false)
            Log.d("log", "TWCCmd Connection is fail!");
        return btn;

    }

    @Override
    public void run() {

        if (!Connect()) {
            PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
            return;
        }
        PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
        miErrorCount=0;
        while (bRunning) {
            
            Log.d("Steven", "TWC Thread ...");
            

            // The same buffer is reused for every receive, so a valid payload is copied into its
            // own array before posting.
            packet = new DatagramPacket(buffer, buffer.length);
            if (packet != null) {
                try {
                    datagramSocket.receive(packet);
                    Log.d("Steven", "Receive TWC data ...");
                } catch (IOException e) {
                    e.printStackTrace();
                    // A timeout or receive error posts the connect-success code again and retries
                    // without reaching the break below. The thread therefore keeps waiting until a
                    // datagram arrives or bRunning is cleared.
                    PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
                    continue;
                }

                byte[] data = packet.getData();
                if (data != null && data.length <= 2048 && data.length > 0) {


                    // Example: an 18-byte datagram with 0x40 at byte 6 and 0x33 at byte 7 yields a
                    // 10-byte payload. A datagram shorter than 8 bytes, or one with other header
                    // bytes, is reported as wrong data.
                    if (packet.getLength() >= 8 && data[6] == UDP_MODE_IMAGE && data[7] == 0x33) {
                        int dlen = packet.getLength() - 8;
                        byte[] outData = new byte[dlen];
                        System.arraycopy(data, 8, outData, 0, dlen);
                        PostDataToAPP(outData);
                    } else {
                        PostMessage(RearCamMSG.MSG_GET_TWC_WRONG_DATA);
                    }

                }

            }
            
            // Once a datagram has been handled, the loop ends and the socket is closed.
            // writeTWCCmd then returns false, because send on a closed socket throws.
            break;
        }

        if (null != datagramSocket) {
            datagramSocket.close();
        }

    }

    public void setbuffer(byte[] b) {

    }

}
