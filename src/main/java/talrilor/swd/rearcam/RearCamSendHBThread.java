/*
 * Sends a 25-byte heartbeat to a given host on UDP port 50025 about every 100 ms until stopped.
 * The packet carries a rolling index in byte 2 and seven two-byte port fields in bytes 11–24. The
 * constructor fills those fields with defaults, the set…Port methods overwrite them, and Connect
 * writes the heartbeat socket's own port into the RX wakeup field. setRunning(true) must come
 * before start(), and failures reach the owner's Handler as MSG_CONNECT_FAIL or
 * MSG_SEND_HEART_BIT_FAIL.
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

public class RearCamSendHBThread extends Thread {
	final public int SOURCE_UDP_PORT = 50025;
    final public int TARGET_UDP_PORT = 50025;
    final public int UDP_MODE_SEND = 0x80;
    final public int UDP_MODE_ACK = 0x81;
    
    final public int UDP_MODE_IMAGE = 0x40;
    final public int UDP_MODE_MESSAGE = 0x41;
    
    public volatile boolean bRunning = false;
    Handler mHandler = null;
    
    String strResult = null;
    
    DatagramPacket packet;
    DatagramSocket datagramSocket;
    InetAddress mSenderAddress= null;
    InetAddress mReceiverAddress= null;
    String mstrHostName = null;
    boolean mbBroadcast = false;
    int i=0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index=0;
    int miTryCount = 0;
    
    /**
     * Heartbeat template sent as it stands apart from byte 2 and the port fields; its length, 25,
     * becomes mSendLen.
     */
    byte buffer[] = { 0x00, 0x0f, 0x00, 0x00, 0x19, 0x00, 0x40, 0x30,
					  0x00, 0x55, (byte) 0xaa, 0x00, 
					  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					  0x00, 0x00, 0x00};
    /**
     * Example of a default: the video bytes 0x55 then 0xc3, read low byte first, give 0xc355,
     * which is port 50005.
     */
    RearCamSendHBThread(Handler mhMain,boolean bBroadcast, String HostAddress){
        mHandler = mhMain;
        mstrHostName = HostAddress;
        mbBroadcast = bBroadcast;
        mSendLen = buffer.length;
        
        //Video setting
        buffer[11] = (byte)0x55;
        buffer[12] = (byte)0xc3;
    
        //Audio1 setting
        buffer[13] = (byte)0x56;
        buffer[14] = (byte)0xc3;
        
    	//Audio2 setting
        buffer[15] = (byte)0x57;
        buffer[16] = (byte)0xc3;
    
        //TX Wakeup setting
        buffer[17] = (byte)0xc3;
        buffer[18] = (byte)0x5f;
        
        //RX Wakeup setting
        buffer[19] = (byte)0x69;
        buffer[20] = (byte)0xc3;

        //CMD1 
        buffer[21] = (byte)0x73;
        buffer[22] = (byte)0xc3;
        
    	//CMD2
        buffer[23] = (byte)0x74;
        buffer[24] = (byte)0xc3;
        
    }
    public void PostMessage(int iMessage){
		Log.d("Message","SendHB :" + iMessage);
    	Message msg = mHandler.obtainMessage(iMessage);
    	
    	mHandler.sendMessage(msg);
    	
    }

    /**
     * Reports a port to the owner under MSG_SEND_RXWAKEUP_PROT, in the Bundle key "port"; without
     * a Handler it does nothing.
     */
    public void PostPortMessage(int iPort){
    	if(mHandler == null){
    		return;
    	}
		
    	Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_RXWAKEUP_PROT);
    	Bundle bundle = new Bundle();
		bundle.putInt("port", iPort);
    	msg.setData(bundle);
    	mHandler.sendMessage(msg);

    }

    public void setRunning(boolean bRun){
    	bRunning = bRun;
    }
    public int getSocketPort(){
    		if(datagramSocket == null){
    			return -1;
    		}else {
    			return datagramSocket.getLocalPort();
    		}
    }
    
    // Port fields are stored little-endian: low byte first, then high byte
    public void setVideoPort(int iPort){
    	// Example: 50007 is 0xc357, so byte 12 gets 0xc3 and byte 11 gets 0x57; any bits above the
    	// low 16 are dropped.
    	buffer[12] = (byte)(iPort >> 8 & 0xff);
    	buffer[11] = (byte)(iPort & 0xff);
    }
    
    public void setAudio1Port(int iPort){
    	buffer[14] = (byte)(iPort >> 8 & 0xff);
    	buffer[13] = (byte)(iPort & 0xff);
    }
    
    public void setAudio2Port(int iPort){
    	buffer[16] = (byte)(iPort >> 8 & 0xff);
    	buffer[15] = (byte)(iPort & 0xff);
    }
    
    public void setTxWakeupPort(int iPort){
    	buffer[18] = (byte)(iPort >> 8 & 0xff);
    	buffer[17] = (byte)(iPort & 0xff);
    }
    
    public void setRxWakeupPort(int iPort){
    	buffer[20] = (byte)(iPort >> 8 & 0xff);
    	buffer[19] = (byte)(iPort & 0xff);
    }
    
    public void setCmd1Port(int iPort){
    	buffer[22] = (byte)(iPort >> 8 & 0xff);
    	buffer[21] = (byte)(iPort & 0xff);
    }
    
    public void setCmd2Port(int iPort){
    	buffer[24] = (byte)(iPort >> 8 & 0xff);
    	buffer[23] = (byte)(iPort & 0xff);
    }
    
    
    
    /**
     * Makes up to three attempts to resolve the host and open a socket on a free port, waiting 50
     * ms after each failure, and stops early once bRunning is false.
     */
    public boolean Connect (){
    	boolean bRet = false;
    	for(int i=0;i<3;i++){
    		if(bRunning == false){
    			break;
    		}
	    	try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
	    	try {
				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(500);
				bRet = true;
				// The socket's own port replaces the RX wakeup default or any earlier
				// setRxWakeupPort value before the first heartbeat goes out.
				setRxWakeupPort(datagramSocket.getLocalPort());
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				Log.d("SendHB", "Create DatagramSocket Fail ");
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
    	}
    	Log.d("SendHB", "===================== RearCamSendHBThread Connect is CCCCCCCCC :"+bRet);
    	if(bRet == false){
			Log.d("SendHB","Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
    	}
    	return bRet;
    }
    
    @Override
    public void run() {
    	
    	
    	mErrorCode = 0;
    	
    	if(Connect() == false){
    		PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
    		return;
    	}

    	while(bRunning){

        	
    		// Each heartbeat carries the current index, which then steps on and wraps from 255 to
    		// 0.
    		buffer[2] = (byte)packet_index;
        	
    		packet_index++;
    		
    		if(packet_index == 256){
    			packet_index = 0;
    		}
    		
        	if(mErrorCode == 0){
        		packet = new DatagramPacket(buffer,mSendLen,mReceiverAddress , TARGET_UDP_PORT);
            	if(packet != null) {
        			try {
        				datagramSocket.send(packet);
						// A successful send resets the failure count, so only consecutive failures
						// are counted.
						miTryCount = 0;
        			} catch (IOException e) {
        				e.printStackTrace();
						// The post-increment compares the old value: failures 1 to 21 in a row are
						// only logged, and the 22nd and every later failure in the same run of
						// failures posts MSG_SEND_HEART_BIT_FAIL.
						if(miTryCount ++ > 20){
							PostMessage(RearCamMSG.MSG_SEND_HEART_BIT_FAIL);
		    				Log.d("SendHB", "Post MSG_SEND_HEART_BIT_FAIL !! ");
						}
        			}
            		
            	}
        		
        	}
	
        	try {
    			// Sets the rate at about ten heartbeats a second; this pause also bounds how long
    			// setRunning(false) takes to end the loop.
    			sleep(100);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	
    	}
    	
    	Log.d("SendHB", "RearCamSendHBThread ===> Stop !! ");
    	
    	if(datagramSocket != null){
    		datagramSocket.close();
    	}
    	
    }
}
