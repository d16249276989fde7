/*
 * Keeps a UDP socket for command traffic with the rear camera host. writeTWCCmd sends framed
 * commands from any caller, using the datagramSocket and mReceiverAddress that Connect sets. run
 * waits for one reply frame and hands its payload to the Handler. Callers set bRunning true and
 * start the thread; run binds through Connect, posts connect success or failure, then blocks on
 * receive until a datagram arrives. After one datagram the loop ends and the socket is closed, so
 * later writeTWCCmd sends throw and return false.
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

public class RearCamTWCCMDThread extends Thread {
	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;
	
	public final int UDP_MODE_SEND    = 0x80;
	public final int UDP_MODE_ACK     = 0x81;
	public final int UDP_MODE_IMAGE   = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;

	public boolean bRunning = false;
	Handler mHandler = null;
	String  strResult = null;
	
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	DatagramSocket  datagramSocket;
	DatagramPacket packet;
	
	String mstrHostName = RearCamMSG.REARCAM_HOST;
	boolean mbBroadcast = false;
	
	byte[] buffer;
	
	int copyIndex = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	/**
	 * Starts at TARGET_UDP_PORT, so Connect first binds local 50035; commands always go to
	 * TARGET_UDP_PORT.
	 */
	int port = TARGET_UDP_PORT;
	
	/**
	 * Packet index for outgoing commands; it advances only after a successful send.
	 */
	int mPacketIndex = 0;
	int miErrorCount = 0;
	
	RearCamTWCCMDThread(Handler h) {
		// 2048-byte receive buffer, matching the length limit checked in run.
		buffer = new byte[2048];
		mHandler = h;		
		mPacketIndex = 0;
	}
	
	public void PostMessage(int iMsg) {
		Message msg = mHandler.obtainMessage(iMsg);
		mHandler.sendMessage(msg);
	}
	
	public void PostPortMessage(int iPort) {
		if(mHandler==null)
			return;
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
		Bundle bundle = new Bundle();
		bundle.putInt("port", iPort);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Delivers a received payload under the key "TWCData" with what set to MSG_GET_TWC_DATA. run
	 * passes a fresh copy, so later reuse of the receive buffer cannot change it.
	 */
	public void PostDataToAPP(byte[] data) {
		if(mHandler==null)
			return;
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_GET_TWC_DATA);
		Bundle bundle = new Bundle();
		bundle.putByteArray("TWCData", data);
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
	 * Prepends an 8-byte header with the total length in byte 4. A 10-byte payload gives 18.
	 * Totals over 255 (payloads over 247 bytes), which byte 4 cannot hold, return false unsent.
	 * Before Connect succeeds, the send fails and returns false.
	 */
	public boolean writeTWCCmd(byte[] cmdData) {
		int nLen = 0;
		int iTempPacketIndex = mPacketIndex;
		boolean result = false;
		nLen = cmdData.length + 8;
		if(nLen > 255)
			return result;
		// This local array shadows the receive buffer field, so sending never overwrites bytes
		// that run is reading.
		byte[] buffer = new byte[nLen];
		buffer[0] = 0x00;
		buffer[1] = 0x0f;
		buffer[2] = (byte)iTempPacketIndex;
		buffer[3] = 0x00;
		buffer[4] = (byte)nLen;
		buffer[5] = 0x00;
		// Bytes 6 and 7 (0x40, 0x33) are the same marker that run requires on incoming frames.
		buffer[6] = UDP_MODE_IMAGE;
		buffer[7] = 0x33;
		System.arraycopy(cmdData, 0, buffer, 8, cmdData.length);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
		try {
			datagramSocket.send(packet);
			// The index wraps from 255 to 0 to fit byte 2; a failed send leaves it unchanged, so
			// the next command reuses it.
			mPacketIndex++;
			if(mPacketIndex==256)
				mPacketIndex = 0;
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public void setbuffer(byte[] s) {
	}
	
	/**
	 * Makes up to three attempts and returns false at once when bRunning is false. Unlike the
	 * set-channel thread, it sets no broadcast flag.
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
		    	// The first call tries 50035; after any success, port holds the bound port, so a
		    	// later call rebinds that same port.
		    	if(port==-1)
		    		datagramSocket = new DatagramSocket();
		    	else
		    		datagramSocket = new DatagramSocket(port);
		    	// Receives time out after 1000 ms, which paces the retry loop in run.
		    	datagramSocket.setSoTimeout(1000);
		    	result = true;
		    	PostPortMessage(datagramSocket.getLocalPort());
		    	port = datagramSocket.getLocalPort();
		    	result = true;
		    	break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				//Fall back to the first free port from 10000 on
				for(int ii=10000; ii<65000; ii++) {
					try {
						datagramSocket = new DatagramSocket(ii);
						datagramSocket.setSoTimeout(1000);
						result = true;
						PostPortMessage(datagramSocket.getLocalPort());
						port = datagramSocket.getLocalPort();
						result = true;
						break;
					} catch (SocketException e1) {
						e1.printStackTrace();
						continue;
					}
				}
				// A port found in the scan ends the outer loop; if none binds, the outer loop
				// tries resolving and binding again.
				if(result)
					break;
			}
		}
		if(result==false) {
			Log.d("log", "TWCCmd Connection is fail!");
		}
		return result;
	}
	
	public void run() {
		if(Connect()==false) {
			PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
			return;
		}
		PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
		miErrorCount = 0;
		while(bRunning) {
			/******* Read data ***********/
			Log.d("Jordan", "TWC Thread ...");
			packet = new DatagramPacket(buffer, buffer.length);
            if(packet != null) {
            	try {
					// Blocks for up to the 1000 ms timeout.
					datagramSocket.receive(packet);
					Log.d("Jordan", "Receive TWC data ...");
				} catch (IOException e) {
					e.printStackTrace();
					// A timeout is an IOException, so while no reply arrives
					// MSG_TWC_CONNECT_SUCCESS is posted again about once per second.
					PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
					continue;
				}
            	byte[] tempData = packet.getData();
            	int iPacketLen = packet.getLength();
            	// An empty datagram fails this check and posts nothing.
            	if(tempData != null && iPacketLen <= tempData.length && iPacketLen <= 2048 && iPacketLen > 0) {
            		// A frame needs at least the 8-byte header, with 0x40 and 0x33 at bytes 6 and
            		// 7. For example, a 20-byte frame yields a 12-byte payload.
            		if(iPacketLen >= 8 && tempData[6] == 0x40 && tempData[7] == 0x33) {
	            		byte[] temp = new byte[packet.getLength() - 8];
	                	System.arraycopy(tempData, 8, temp, 0, temp.length);
	                	PostDataToAPP(temp);
            		} else {
            			PostMessage(RearCamMSG.MSG_GET_TWC_WRONG_DATA);
            		}
            	}
            	// Leaves the loop after the first datagram, valid or not, so run handles one reply
            	// and then closes the socket.
            	break;
            }
		}
		
		//Close the socket
		if(datagramSocket != null)
			datagramSocket.close();
	}

}
