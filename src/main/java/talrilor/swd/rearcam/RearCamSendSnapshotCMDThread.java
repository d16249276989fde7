/*
 * Repeats a 13-byte command to the rear camera host on UDP port 50036 about every 100 ms until
 * stopped. is_preview picks which of two templates goes out. One is video_buffer, whose bytes 8–11
 * callers replace through setbuffer; the other is buffer, whose bytes 8–11 are rewritten to fixed
 * values before every send. Both share one rolling index in byte 2. Connect reports the bound port
 * to the owner's Handler as MSG_SEND_CMD2_PROT, and setRunning(true) must come before start().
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

public class RearCamSendSnapshotCMDThread extends Thread {
	final public int SOURCE_UDP_PORT = 50036;
    final public int TARGET_UDP_PORT = 50036;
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
    String mstrHostName = RearCamMSG.REARCAM_HOST;
    boolean mbBroadcast = false;
    int i=0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index=0;
    int miTryCount = 0;
    int port = -1;
    
    /**
     * True, the default, makes run() send video_buffer; false makes it send buffer.
     */
    boolean is_preview = true;
    
    /**
     * Differs from video_buffer's initial bytes 8–11, and in its last byte, which is 0x01 here and
     * 0x00 there.
     */
    byte buffer[] = { 0x00, 0x0f, 0x00, 0x00, 0x0c, 0x00, 0x40, 0x34,
    				  (byte) 0x80, 0x02, (byte) 0xe0, 0x01, 0x01};
    
    byte video_buffer[] = { 0x00, 0x0f, 0x00, 0x00, 0x0c, 0x00, 0x40, 0x34,
    				  (byte) 0xe0, 0x01, (byte) 0x10, 0x01, 0x00};
    
    RearCamSendSnapshotCMDThread(Handler mhMain){
    	mHandler = mhMain;
    }
    public void PostMessage(int iMessage){
		Log.d("Message","SendHB :" + iMessage);
    	Message msg = mHandler.obtainMessage(iMessage);
    	
    	mHandler.sendMessage(msg);
    	
    }

    public void PostPortMessage(int iPort){
    	if(mHandler == null){
    		return;
    	}
		
    	Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD2_PROT);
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
    
    /**
     * Stores the argument as is_preview, so passing true selects video_buffer in run().
     */
    public void setSnapshot(boolean snapshot){
    	is_preview = snapshot;
    }
    
    /**
     * Copies buf[0..3] into video_buffer bytes 8–11, and the next preview packet carries the
     * change; buf needs at least four bytes or arraycopy throws IndexOutOfBoundsException.
     */
    public void setbuffer(byte[] buf){
    	System.arraycopy(buf, 0, video_buffer, 8, 4);
    }
    
    public boolean getSnapshot(){
    	return is_preview;
    }
    /**
     * Three tries with 50 ms pauses after failures; the first success binds a free port, reports
     * it and keeps it in port, so a later run() rebinds the same port.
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
                if(port == -1){
	                datagramSocket = new DatagramSocket();
                }
	            else{
                   datagramSocket = new DatagramSocket(port);
	            }
				datagramSocket.setSoTimeout(500);
				bRet = true;
				PostPortMessage(datagramSocket.getLocalPort());

				port = datagramSocket.getLocalPort();

				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
    	}
    	if(bRet == false){
			Log.d("log","send Snapshot cmd Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
    	}
    	return bRet;
    }
    @Override
    public void run() {
    	
    	
    	mErrorCode = 0;
    	
    	// Connection failure is reported to the owner before the thread ends.
    	if(Connect() == false){
    		PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
    		return;
    	}
    	
    	while(bRunning){
    		if(is_preview){
    			// Both branches advance the same packet_index, so switching modes keeps the count
    			// running.
    			video_buffer[2] = (byte)packet_index;
            	
        		packet_index++;
        		
        		if(packet_index == 256){
        			packet_index = 0;
        		}
        		
            	if(mErrorCode == 0){
            		
            		packet = new DatagramPacket(video_buffer,video_buffer.length,mReceiverAddress , TARGET_UDP_PORT);
                	if(packet != null) {
            			
            			try {
            				datagramSocket.send(packet);
            			} catch (IOException e) {
            				e.printStackTrace();
            			}
                		
                	}
            	}
    		}
    		else{
    			
    		buffer[2] = (byte)packet_index;
        	
    		packet_index++;
    		
    		if(packet_index == 256){
    			packet_index = 0;
    		}
    		
        	if(mErrorCode == 0){
        		// These four bytes are reset before every send, so buffer always goes out with
        		// these values whatever was written to it elsewhere.
        		buffer[8] = (byte) 0x80;
        		buffer[9] = 0x02;
        		buffer[10] = (byte) 0xe0;
        		buffer[11] = 0x01;
        		packet = new DatagramPacket(buffer,buffer.length,mReceiverAddress , TARGET_UDP_PORT);
            	if(packet != null) {
        			
        			try {
        				datagramSocket.send(packet);
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
            		
            	}
        		
        	}
    		}
    		
        	// One command is sent about every 100 ms in either mode.
        	try {
    			sleep(100);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	
    	}
    	
    	if(datagramSocket != null){
    		datagramSocket.close();
    	}
    	
    }
}
