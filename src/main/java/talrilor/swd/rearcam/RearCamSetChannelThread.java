/*
 * Sends one prepared UDP datagram to a named host on port 50035 and reports the result to a UI
 * Handler. The constructor copies the payload into a fixed buffer. run calls Connect to resolve
 * the host and open a socket, then sends, stamping a rolling sequence number into byte 2 before
 * each attempt. Connect and the send loop act only while bRunning is true, so setRunning(true)
 * must come before start(). The bound local port and the final result code reach the Handler as
 * messages, and the socket is closed when run returns.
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

public class RearCamSetChannelThread extends Thread{
    
    final public int SOURCE_UDP_PORT = 50035;
    final public int TARGET_UDP_PORT = 50035;
    final public int UDP_MODE_SEND = 0x80;
    final public int UDP_MODE_ACK = 0x81;
    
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
    String mstrHostName = null;
    
    /**
     * Fixed at 17 bytes. The constructor's brd_len must not exceed 17 or brdData.length, or the
     * copy loop throws ArrayIndexOutOfBoundsException.
     */
    byte buffer[] = new byte[17];
    boolean mbBroadcast=false;
    int i=0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index = 0;
    int miTryCount = 0;
    /**
     * Starts at -1, so Connect binds an ephemeral port. After a successful bind it holds the port
     * actually used.
     */
    int port=-1;
    
    RearCamSetChannelThread (Handler handler, boolean bBroadcast, String hostname, byte[] brdData, int brd_len) {
        mHandler  = handler;
        mstrHostName = hostname;
        mbBroadcast = bBroadcast;
        
        mSendLen    = brd_len;
        for(i=0;i<mSendLen;i++) buffer[i] = brdData[i];
    }
    
    public void PostMessage(int message) {
        Message msg;
        Log.d("Message", "SetChannel :"+message);
         msg = mHandler.obtainMessage(message);
         mHandler.sendMessage(msg);
    }
    
    
    public void PostPortMessage(int port) {
        
        if(mHandler==null) return;
        
         Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
         
         Bundle bundle=new Bundle();
         // The receiving handler reads the bound port from the Bundle under the key "port".
         bundle.putInt("port", port);
         msg.setData(bundle);
         mHandler.sendMessage(msg);
    }
    
 // Setter for bRunning;
    public void setRunning(boolean bRunning) {
        this.bRunning = bRunning;
    }
    
    public int getSocketPort(){

        if (datagramSocket==null) return -1;

        return datagramSocket.getLocalPort();
    }
    
    public boolean Connect(){
        
        boolean btn=false;
        
        // Makes up to three attempts and stops early if bRunning is cleared. Each failed host
        // lookup or socket creation waits 50 ms before the next attempt, and a lookup failure
        // skips socket creation for that attempt.
        for (int i=0;i<3&&bRunning;i++){
            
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
                if(this.port==-1)
                    datagramSocket = new DatagramSocket();
                else
                    datagramSocket = new DatagramSocket(this.port);
                datagramSocket.setSoTimeout(500);
                btn=true;
               
                datagramSocket.setBroadcast(true);
                
                // The port is posted before the field is updated, but both use the same
                // getLocalPort() value.
                PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
                
                break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
            
            try {
                sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
        }

        return btn;
        
    }
    
    @Override
   public void run() {
        
         mErrorCode = 0;

        if (!Connect())
        {
            PostMessage(RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL);
            return;
        }     

        while( bRunning )
        {

            // insert with current index.
            buffer[2] = (byte)packet_index;
            packet_index++;
            if( packet_index == 256 ) packet_index=0;
            
            if (mErrorCode == 0)
            {
                packet = new DatagramPacket(buffer, mSendLen, mReceiverAddress, TARGET_UDP_PORT);
                if(packet != null)
                {
                    try {
                        Log.d("steven", "Set Channel : send packet"+0);
                        datagramSocket.send(packet);
                        // The first send that raises no exception ends the loop with the OK code.
                        mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_OK;
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        miTryCount++;
                        // Failures are counted across passes. The seventh IOException gives up
                        // with the FAIL code, so at most seven sends are tried, about 100 ms
                        // apart.
                        if (miTryCount>6)
                        {
                            mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL;
                            break;
                        }
                    }
                }
            }
                        
           try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
           
            
        }

        Log.d("steven", "FragementDeviceSetup : PostErrorEmssage"+mErrorCode);
        // If bRunning was cleared before any send succeeded or failed for good, mErrorCode is
        // still 0, and message code 0 is posted.
        PostMessage(mErrorCode);

        if (null!=datagramSocket)
        {
            datagramSocket.close();
        }
        
   }

}
