/*
 * Sends a 25-byte heartbeat to the named host on UDP port 50025 about every 100 ms, with a
 * sequence byte at index 2 that wraps at 256. Bytes 11-24 hold seven 16-bit port numbers, low byte
 * first: the constructor writes defaults, each set...Port method overwrites one pair, and Connect
 * writes the socket's own local port into the rx-wakeup pair. The setters change the same array
 * that run sends, so a new value goes out with the next heartbeat. Failures reach the Handler as
 * MSG_CONNECT_FAIL or MSG_SEND_HEART_BIT_FAIL.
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

public class RearCamSendHBThread extends Thread {
	public final int SOURCE_UDP_PORT = 50025;
	public final int TARGET_UDP_PORT = 50025;		
	public final int UDP_MODE_SEND		= 0x80;
	public final int UDP_MODE_ACK		= 0x81;
	public final int UDP_MODE_IMAGE		= 0x40;
	public final int UDP_MODE_MESSAGE	= 0x41;
	
	public volatile boolean bRunning = false;
    Handler	mHandler = null;	   //Store msg handler
	
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	
	String	strResult = null;	
	InetAddress	mSenderAddress = null;
	InetAddress	mReceiverAddress = null;	
	String 		mstrHostName = null;
	boolean mbBroadcast = false;
	
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	
	byte[] buffer = new byte[]{00,0x0f,00,00,(byte) 0x19,00,0x40,0x30,(byte)0x00,0x55,(byte)0xaa,0x00,0x00,0x00,0x00,0x00,0X00,0x00,0x00,0x00,0X00,0x00,0x00,0x00,0x00};

	/**
	 * strName is resolved in Connect; bBroadcast is only stored.
	 */
	RearCamSendHBThread(Handler handler, boolean bBroadcast, String 	strName) {
		super();
		mHandler = handler;
		mstrHostName = strName;
		mbBroadcast = bBroadcast;
		
		// default port numbers, low byte first
		mSendLen = buffer.length;		
		buffer[12] = (byte)0xc3;
		buffer[11] = (byte)0x55;
		buffer[14] = (byte)0xc3;
		buffer[13] = (byte)0x56;
		buffer[16] = (byte)0xc3;
		buffer[15] = (byte)0x57;
		buffer[17] = (byte)0xc3;
		buffer[18] = (byte)0x5f;
		buffer[20] = (byte)0xc3;
		buffer[19] = (byte)0x69;
		buffer[22] = (byte)0xc3;
		buffer[21] = (byte)0x73;
		buffer[24] = (byte)0xc3;
		buffer[23] = (byte)0x74;
	}	
	
	/**
	 * mHandler must not be null here, unlike PostPortMessage, which checks it.
	 */
	public void PostMessage(int what) {
		Log.d("Message", "SendHB :" +what);
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessage(msg);
	}

	public void PostPortMessage(int PortNumber) {
		if(mHandler == null)
		{
			return;
		}
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_RXWAKEUP_PROT);
		Bundle	bundle = new Bundle();
		bundle.putInt("port", PortNumber);
		msg.setData(bundle);		
		mHandler.sendMessage(msg);
	}	
	
	/**
	 * Set true before start(): Connect and run both stop when it is false.
	 */
	public void setRunning(boolean running) {
		bRunning = running;
	}
	
	public int getSocketPort() {
		if(datagramSocket == null)
			return -1;
		
		return datagramSocket.getLocalPort();
	}			
	
	/**
	 * Example: port 4660 (0x1234) sets buffer[11] = 0x34 and buffer[12] = 0x12; bits above the low
	 * 16 are dropped.
	 */
	public void setVideoPort(int port) {
		buffer[12] = (byte) ((port >> 8) & 0xff);
		buffer[11] = (byte) (port & 0xff);
	}	
	public void setAudio1Port(int port) {
		buffer[14] = (byte) ((port >> 8) & 0xff);
		buffer[13] = (byte) (port & 0xff);
	}
	
	public void setAudio2Port(int port) {
		buffer[16] = (byte) ((port >> 8) & 0xff);
		buffer[15] = (byte) (port & 0xff);
	}
	
	public void setTxWakeupPort(int port) {
		buffer[18] = (byte) ((port >> 8) & 0xff);
		buffer[17] = (byte) (port & 0xff);
	}

	public void setRxWakeupPort(int port) {
		buffer[20] = (byte) ((port >> 8) & 0xff);
		buffer[19] = (byte) (port & 0xff);
	}

	public void setCmd1Port(int port) {
		buffer[22] = (byte) ((port >> 8) & 0xff);
		buffer[21] = (byte) (port & 0xff);
	}

	public void setCmd2Port(int port) {
		buffer[24] = (byte) ((port >> 8) & 0xff);
		buffer[23] = (byte) (port & 0xff);
	}	
	
	/**
	 * Up to three attempts while bRunning holds, 50 ms apart after a failure; the socket takes any
	 * free local port, and no earlier port is reused.
	 */
	public boolean	Connect() {
		int i = 0;
		boolean bFlag = false;
		
		for(i=0; i<3 && bRunning; i++)	
		{
			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} 
			catch (UnknownHostException e1) 
			{
				e1.printStackTrace();				
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try 
			{
				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(1*500);
				bFlag = true;
				// Replaces the default in bytes 19-20 with this socket's port.
				setRxWakeupPort(datagramSocket.getLocalPort());	
				bFlag = true;
				break;        
		    } catch (SocketException e) 
		    {
		        e.printStackTrace();
			    Log.d("SendHB", "Create DatagramSocket Fail ");
			    try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}		
		    }
		}
		Log.d("SendHB", "===================== RearCamSendHBThread Connect is CCCCCCCCC :"+bFlag);
		if(bFlag == false)
			Log.d("SendHB", "Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		
		return bFlag;		
	}	
	
	@Override
	public void run() {
		mErrorCode = 0;
		if(Connect() == false)
		{
			PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
			return;
		}
		
		while (bRunning) {		
			

			buffer[2] = (byte) ((packet_index) & 0xff);
			packet_index++;
			if(packet_index == 256)
				packet_index = 0;
			
			if(mErrorCode == 0)
			{
				packet = new DatagramPacket(buffer, mSendLen, mReceiverAddress, TARGET_UDP_PORT);
				if(packet != null)
				{
					try {
						datagramSocket.send(packet);
						// A successful send resets the count of consecutive failures.
						miTryCount = 0;
					} catch (IOException e) {
						e.printStackTrace();
						// Compares before incrementing: failures 1 to 21 only count, and the 22nd
						// and each later one in a row post MSG_SEND_HEART_BIT_FAIL.
						if(miTryCount++ > 20)
						{
							PostMessage(RearCamMSG.MSG_SEND_HEART_BIT_FAIL);
							Log.d("SendHB", "Post MSG_SEND_HEART_BIT_FAIL !! ");
						}
					}
				}
			}
			try {
				// Sets the heartbeat rate; the loop sees setRunning(false) within about 100 ms
				// plus one send.
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}					
		}	
		
		Log.d("SendHB", "RearCamSendHBThread ===> Stop !! ");
		if(datagramSocket != null)
        {
			datagramSocket.close();
        }		
	}
}
