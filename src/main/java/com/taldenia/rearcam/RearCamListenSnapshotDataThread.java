/*
 * Receives UDP datagrams on a local socket and forwards the ones marked as snapshot data to the
 * app as byte arrays. run first calls Connect, which opens the socket, reports its local port
 * through mHandler and keeps that port for later runs. It then loops on receive until bRunning is
 * cleared. Any non-null result of PacketUtilities.setPacket goes to mAppHandler under
 * MSG_GET_SNAPSHOT_BUFFER. setRunning(true) must come before start, or Connect makes no attempt
 * and run returns at once.
 */
package com.taldenia.rearcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rearcam.receive.PacketUtilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RearCamListenSnapshotDataThread extends Thread 
{
public int SOURCE_UDP_PORT = 50035;
public final int TARGET_UDP_PORT = 50035;
public final int UDP_MODE_SEND = 0x80;
public final int UDP_MODE_ACK = 0x81;
public final int UDP_MODE_IMAGE = 0x40;
public final int UDP_MODE_MESSAGE = 0x41;
public final int UDP_MODE_RESPONE = 0x42;
public boolean bRunning = false;

Handler mHandler = null;
Handler mAppHandler = null;

String strResult = null;

public int mDeviceCount = 0;

DatagramSocket  datagramSocket;
DatagramPacket packet;
DatagramPacket send_packet;

int i = 0;
String DeviceIP;

byte[] mSendbuffer = new byte[17];
int mSendLen = 17;
int packetSize;


int mErrorCode = 0;
int mSendErrorCode = 0;
boolean mbSending = false;
boolean mbGetFirstPacket = false;
int ImageCount = 0, packetIndex = 0, tmp_packetIndex = 0;

boolean fail_tag = false;
byte[] mPayloadData = new byte[0x80000];
int mPayloadOffset = 0, mJpegHdeaderLength = 589, mLastWidth = 0, mLastHeight = 0 , mLastQP = 0;
int miErrorCount = 0;

boolean bmServiceFindDevice = false;
int packet_index= 0;
public static long FPS_MAX_INTERVAL = 1000 * 1000 * 1000; // 1sec.
long start,now, PostFirstImageTime = 0,StartListenTime = 0;
int port = -1 ;

RearCamListenSnapshotDataThread(Handler mHandler)
{
	this.mHandler = mHandler;
}

public void setAppHandler(Handler mAppHandler)
{
	this.mAppHandler = mAppHandler;	
}

public void PostMessageToAPP(int nID)
{
	if(mAppHandler == null)
	{
		return;
	}
	
	Log.d("Message", "Listen Data:" + nID);
	Message msg = mAppHandler.obtainMessage(nID);
	mAppHandler.sendMessage(msg);
}

public void PostImageToAPP(byte[] imageBuf)
{
	// Without an app handler the image is discarded, not queued, so snapshots received before
	// setAppHandler are lost.
	if(mAppHandler == null)
	{
		Log.d("Message", "Listen Data: Waiting ...");
		return;
	}
	
	Message msg = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_SNAPSHOT_BUFFER);
	

	Bundle bundle = new Bundle();
	bundle.putByteArray("SnapshotBuffer", imageBuf);	
	msg.setData(bundle);
	
	mAppHandler.sendMessage(msg);	
}


/**
 * Sends the bound local port to mHandler under MSG_SEND_CMD1_PROT, with the number stored under
 * the bundle key "port".
 */
public void PostPortMessage(int port) {

	if(mHandler == null)
	{
		return;
	}
	Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
	
	Bundle bundle = new Bundle();
	bundle.putInt("port", port);	
	msg.setData(bundle);
	
	mHandler.sendMessage(msg);
	
}

public void setRunning(boolean bRunning)
{
	this.bRunning = bRunning;
}

public int getSocketPort()
{

	if(datagramSocket == null){
		return -1;
	}
	
	return datagramSocket.getLocalPort();
}


public boolean Connect()
{
	
	boolean DSsendRes = false;
	mErrorCode = 1;
	int DSloopCount = 0;
	DSloopCount = 0;
		// Makes up to three attempts with a 50 ms pause after each failure, and stops early once
		// bRunning is false.
		while((DSloopCount < 3) && (!DSsendRes) && (bRunning))
		{
		try
		{
			// After the first success, port holds the bound port, so later calls rebind that same
			// port instead of taking a new ephemeral one.
			if(port == -1){
				datagramSocket = new DatagramSocket();
				
			} else {
				datagramSocket = new DatagramSocket(port);		
			}

			
			// The 500 ms timeout makes receive in run return regularly, so the loop can notice
			// bRunning going false.
			datagramSocket.setSoTimeout(500);
			DSsendRes = true;
			PostPortMessage(datagramSocket.getLocalPort());
			port = datagramSocket.getLocalPort();
			
		} catch (SocketException e) {

			e.printStackTrace();
			try {
				sleep(50);
			} catch (InterruptedException ee) {
				ee.printStackTrace();
			}
		}
		
		DSloopCount++;
		
		}
		
		Log.d("dana", "===================== RearCamListenSnapshotDataThread Connect is AAAAAAAAAAAAAAA :" + DSsendRes);
		
	if(DSsendRes)
	{
		return true;
	}
	
	Log.d("dana", "RearCamListenSnapshotDataThread Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
	return false;
}

@Override
public void run() {	
	
	byte[] buffer = new byte[2048];
	PacketUtilities mPu = new PacketUtilities();
	mPayloadOffset = 0;
	ImageCount = 0;
	mbGetFirstPacket = false;
	
	boolean DSsendRes = false;
	
	DSsendRes = Connect();
	if(!DSsendRes)
	{
		bRunning = false;
		return;
	}


	
	while(bRunning)
	{
packet = new DatagramPacket(buffer, buffer.length);

	if(packet == null){
		continue;
	}

	try {
		datagramSocket.receive(packet);

	}catch (IOException e) {

		// Receive timeouts arrive here as IOException and simply restart the loop.
		continue;
	}
	
		byte[] bbb = packet.getData();
		int iMSGType = (int)(bbb[7] & 0xff);
		int iImageType = (int)(bbb[8] & 0xff);
	
		// getData returns the whole 2048-byte buffer, and the length test makes sure bytes 7 and 8
		// came from this datagram.
		if((packet.getLength() > 8 && iMSGType == 0x80 && iImageType == 0x02 ))
		{
			byte[] setpakcet = mPu.setPacket(packet.getData(), packet.getLength());
			
			if(setpakcet != null)
			{
			ImageCount++;
			PostImageToAPP(setpakcet);
			}
		}
		packet = null;
	}

	// The socket is closed whenever the receive loop ends.
	if(datagramSocket != null)
		datagramSocket.close();
}

}
