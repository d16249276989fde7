/*
 * Sends one channel-setting UDP command to a named host on port 50035 from a background thread and
 * reports the outcome to a Handler. The caller passes the command bytes to the constructor, calls
 * setRunning(true), then start(). run binds a socket through Connect, stamps a rolling index into
 * byte 2 and sends until one send succeeds or the retries run out. It then posts the result code
 * and closes the socket. The bound local port is posted as well, so the Handler side can learn it.
 */
package com.taldenia.rearcam;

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

public class RearCamSetChannelThread extends Thread {
	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;
	
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK  = 0x81;

	public boolean bRunning = false;
	Handler mHandler = null;
	String strResult = null;
	
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	
	String mstrHostName = null;
	/**
	 * Holds at most 17 command bytes; byte 2 is overwritten with the packet index before each
	 * send.
	 */
	byte[] buffer = new byte[17];
	boolean mbBroadcast = false;
	
	int copyIndex = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	int port = -1;
	
	/**
	 * Copies the first len bytes of buf; len must not exceed 17 or buf.length, or the copy throws
	 * ArrayIndexOutOfBoundsException. bBroadcast is only stored.
	 */
	RearCamSetChannelThread(Handler h, boolean bBroadcast, String strHostName, byte[] buf, int len) {
		mHandler = h;
		mstrHostName = strHostName;
		mbBroadcast = bBroadcast;
		mSendLen = len;
		for(copyIndex=0; copyIndex<mSendLen; copyIndex++) {
			buffer[copyIndex] = buf[copyIndex];
		}
	}
	
	/**
	 * mHandler must be non-null here; the message carries only the code as its what value.
	 */
	public void PostMessage(int iMsg) {
		Log.d("Message", "SetChannel :" +iMsg);
		Message msg = mHandler.obtainMessage(iMsg);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Reports the bound local port under the key "port" with what set to MSG_SEND_CMD1_PROT; a
	 * null handler drops it.
	 */
	public void PostPortMessage(int iPort) {
		if(mHandler==null)
			return;
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
		Bundle bundle = new Bundle();
		bundle.putInt("port", iPort);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	public void setRunning(boolean bEnable) {
		bRunning = bEnable;
	}
	
	public int getSocketPort() {
		if(datagramSocket==null)
			return -1;
		return datagramSocket.getLocalPort();
	}
	
	/**
	 * Makes up to three attempts to resolve the host and bind, sleeping 50 ms after each failure.
	 * Returns false at once if bRunning is false, so setRunning(true) must come before start().
	 */
	public boolean Connect() {
		boolean result = false;
		for(int i=0; i<3; i++){
			if(bRunning==false) {
				break;
			}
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
		    	// The first bind takes any free port because port starts at -1; after a success,
		    	// port holds that bound port and is reused.
		    	if(port==-1)
		    		datagramSocket = new DatagramSocket();
		    	else
		    		datagramSocket = new DatagramSocket(port);
		    	// The timeout only affects receives; broadcast is enabled so a broadcast host
		    	// address can be sent to.
		    	datagramSocket.setSoTimeout(500);
		    	result = true;
		    	datagramSocket.setBroadcast(true);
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
		return result;
	}
	
	public void run() {
		mErrorCode = 0;
		if(Connect()==false) {
			PostMessage(RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL);
			return;
		}
		//Send udp data to the receiver address
		while(bRunning) {
			//Set the message index
			buffer[2] = (byte) packet_index;
			
			packet_index++;
			if(packet_index==256)
				packet_index=0;
			
			if(mErrorCode == 0) {
				packet = new DatagramPacket(buffer, mSendLen, mReceiverAddress, TARGET_UDP_PORT);
				if(packet!=null) {
					//Send the packet
					try{
						Log.d("jordan", "Set Channel : send packet" + 0);
						datagramSocket.send(packet);
						// The first successful send ends the loop; no acknowledgement is awaited.
						mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_OK;
						break;
					}catch(IOException e) {
						e.printStackTrace();
						// Post-increment compares the old count: failures 1 to 6 see 0 to 5 and
						// retry after 100 ms, and the seventh sees 6 and gives up.
						if(miTryCount++ > 5) {
							mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL;
							break;
						}
					}
				}
			}
			
			//Sleep for 100 millisecond
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/*send the result code to the handler*/
		Log.d("jordan", "FragementDeviceSetup : PostErrorEmssage" + mErrorCode);
		// If setRunning(false) ended the loop before any send succeeded, mErrorCode is still 0 and
		// 0 is posted.
		PostMessage(mErrorCode);
		
		//Close the socket
		if(datagramSocket != null)
			datagramSocket.close();
	}
}
