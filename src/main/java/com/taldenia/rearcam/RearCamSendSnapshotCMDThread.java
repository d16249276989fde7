/*
 * Sends one of two 13-byte commands to RearCamMSG.REARCAM_HOST on UDP port 50036 about every 100
 * ms until setRunning(false). While is_preview is true, its default, the packet is video_buffer,
 * whose bytes 8-11 setbuffer can replace; setSnapshot(false) switches to buffer, with bytes 8-11
 * reset to fixed values each time. Both commands take their index-2 sequence byte from one
 * counter, so the count carries across a switch. Connect reports its local port as
 * MSG_SEND_CMD2_PROT and keeps it for a later Connect.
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

public class RearCamSendSnapshotCMDThread extends Thread {
	public final int SOURCE_UDP_PORT = 50036;
	public final int TARGET_UDP_PORT = 50036;
	public final int UDP_MODE_SEND		= 0x80;
	public final int UDP_MODE_ACK		= 0x81;
	public final int UDP_MODE_IMAGE		= 0x40;
	public final int UDP_MODE_MESSAGE	= 0x41;
	
	public volatile boolean bRunning = false;	//is running
    Handler	mHandler = null;	   //Store msg handler
	
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	
	String	strResult = null;	
	InetAddress	mSenderAddress = null;
	InetAddress	mReceiverAddress = null;	
	String 		mstrHostName = RearCamMSG.REARCAM_HOST;
	boolean mbBroadcast = false;

	
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	/**
	 * -1 means bind any free port; Connect replaces it with the bound port.
	 */
	int port = -1;
	
	boolean is_preview = true;
	byte[] buffer = new byte[]{00,(byte)0x0f,00,00,0x0c,00,0x40,0x34,(byte)0x80,0x02,(byte)0xe0,0x01,0x01};
	byte[] video_buffer = new byte[]{00,(byte)0x0f,00,00,0x0c,00,0x40,0x34,(byte)0xe0,0x01,(byte)0x10,0x01,0x00};

	RearCamSendSnapshotCMDThread(Handler handler) {
		super();
		mHandler = handler;
	}	
	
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
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD2_PROT);
		Bundle	bundle = new Bundle();
		bundle.putInt("port", PortNumber);
		msg.setData(bundle);		
		mHandler.sendMessage(msg);
	}	
	
	public void setRunning(boolean running) {
		bRunning = running;
	}

	
	public int getSocketPort() {
		if(datagramSocket == null)
			return -1;
		
		return datagramSocket.getLocalPort();
	}			

	public void setSnapshot(boolean is_preview_r)
	{
		this.is_preview = is_preview_r;
	}

	// copies four bytes into the video command at offset 8
	public void setbuffer(byte[] buf)
	{
		
		// buf needs at least four bytes or arraycopy throws; run reads video_buffer on every pass,
		// so the change goes out with the next preview send.
		System.arraycopy(buf, 0, video_buffer, 8, 4);
	}


	public boolean getSnapshot()
	{
		return is_preview;
	}
	
	public boolean	Connect() {
		int i = 0;
		boolean bFlag = false;
		
		// Three attempts at most, 50 ms apart after a failure, and none once bRunning is false;
		// run posts MSG_CONNECT_FAIL when this returns false.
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
				if(port == -1)
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);

				datagramSocket.setSoTimeout(500);
				bFlag = true;
				PostPortMessage(datagramSocket.getLocalPort());	
				port = datagramSocket.getLocalPort();	
				bFlag = true;
				break;        
		    } catch (SocketException e) 
		    {
		        e.printStackTrace();
			    try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}		
		    }
		}
		
		if(bFlag == false)
			Log.d("log", "send Snapshot cmd Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		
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
			// Checked on every pass, so setSnapshot takes effect within one 100 ms cycle.
			if(is_preview)
			{
				video_buffer[2] = (byte) ((packet_index) & 0xff);
				packet_index++;
				// Wraps 255 to 0, matching the single sequence byte.
				if(packet_index == 256)
					packet_index = 0;
				if(mErrorCode == 0)
				{
					packet = new DatagramPacket(video_buffer, video_buffer.length, mReceiverAddress, TARGET_UDP_PORT);
					if(packet != null)
					{
						try {
							datagramSocket.send(packet);
						} catch (IOException e) {
							// A failed send is only printed and the loop keeps going.
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				buffer[2] = (byte) ((packet_index) & 0xff);
				packet_index++;
				if(packet_index == 256)
					packet_index = 0;
				if(mErrorCode == 0)
				{
					// Bytes 8-11 are written before each send; no method here changes them
					// otherwise.
					buffer[8] = (byte)0x80;
					buffer[9] = 0x02;
					buffer[10] = (byte)0xe0;
					buffer[11] = 0x01;
					packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
					if(packet != null)
					{
						try {
							datagramSocket.send(packet);
						} catch (IOException e) {
							e.printStackTrace();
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

		if(datagramSocket != null)
        {
			datagramSocket.close();
        }		
	}

}
