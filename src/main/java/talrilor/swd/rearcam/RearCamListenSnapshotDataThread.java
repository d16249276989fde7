/*
 * Receives snapshot datagrams on a UDP socket and forwards each finished image to an app handler.
 * run first calls Connect, which opens the socket and reports its local port to the owner's
 * handler. It then loops while bRunning, filtering datagrams by header bytes 7 and 8. Each
 * datagram that passes goes to PacketUtilities.setPacket, and any non-null result is posted as
 * MSG_GET_SNAPSHOT_BUFFER. setRunning(true) must be called before start, because both Connect and
 * the loop exit once bRunning is false.
 */
package talrilor.swd.rearcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rearcam.receive.PacketUtilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RearCamListenSnapshotDataThread extends Thread{

	public      int SOURCE_UDP_PORT = 50035;
	public final int    TARGET_UDP_PORT = 50035;
	public final int    UDP_MODE_SEND = 0x80;
	public final int    UDP_MODE_ACK = 0x81;
	public final int    UDP_MODE_IMAGE = 0x40;
	public final int    UDP_MODE_MESSAGE = 0x41;
	public final int    UDP_MODE_RESPONE = 0x42;
	
	public boolean bRunning = false;
	Handler mHandler = null;
	Handler mAppHandler = null;
	DatagramSocket datagramSocket;
	DatagramPacket packet, send_packet;
	String strResult = null;
	public int mDeviceCount = 0;
	int i = 0;
	long start, now;
	public static long FPS_MAX_INTERVAL = 1000000000;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = mSendbuffer.length;
	int mErrorCode = 0;
	String DeviceIP;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	boolean mbGetFirstPacket = false;
	int ImageCount = 0;
	int packetSize;
	int packetIndex = 0;
	int tmp_packetIndex = 0;

	boolean fail_tag = false;

	byte[] mPayloadData = new byte[512*1024];
	int mPayloadOffset = 0;
	int mJpegHdeaderLength = 589;
	int mLastWidth = 0, mLastHeight = 0, mLastQP=0;
	int miErrorCount = 0;
	boolean bmServiceFindDevice = false;
	
	int packet_index = 0;
	
	long PostFirstImageTime = 0;
	long StartListenTime = 0;
	/**
	 * Local port of the last bound socket, or -1 until Connect succeeds; it is kept so a later
	 * Connect rebinds the same port number.
	 */
	int port = -1;
	
	RearCamListenSnapshotDataThread(Handler handler){
		mHandler = handler;
	}
	
	public void setAppHandler(Handler handler){
		mAppHandler = handler;
	}
	
	/**
	 * Sends a bare what-code to the app handler, and does nothing until setAppHandler has supplied
	 * one.
	 */
	public void PostMessageToAPP(int msg){
		if(mAppHandler == null)
			return;
		
		Log.d("Message", "Listen Data:"+msg);
		Message m = mAppHandler.obtainMessage(msg);
		mAppHandler.sendMessage(m);
	}
	/**
	 * Puts the snapshot under the key "SnapshotBuffer" in a MSG_GET_SNAPSHOT_BUFFER message. While
	 * no app handler is set, the snapshot is logged and dropped, not queued.
	 */
	public void PostImageToAPP(byte[] data){
		if(mAppHandler == null)
		{
			Log.d("Message", "Listen Data: Waiting ...");
			return;
		}
		else
		{
			Message m = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_SNAPSHOT_BUFFER);
			Bundle b = new Bundle();
			b.putByteArray("SnapshotBuffer", data);
			m.setData(b);
			mAppHandler.sendMessage(m);
		}
	}
	
	/**
	 * Reports the bound local port to the owner's handler as MSG_SEND_CMD1_PROT, with the port as
	 * an int under "port".
	 */
	public void PostPortMessage(int port){
    	if(mHandler == null)
    		return;
    			
		Message m = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
		Bundle b = new Bundle();
		b.putInt("port", port);
		m.setData(b);
		mHandler.sendMessage(m);
    }
	
	public void setRunning(boolean bRun){
		bRunning = bRun;
	}
	
	public int getSocketPort(){
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	/**
	 * Makes up to three attempts, 50 ms apart, to open the socket, and stops early once bRunning
	 * is false. The 500 ms receive timeout lets run recheck bRunning at least twice a second.
	 */
	public boolean Connect(){
		
		mErrorCode = 1;
		boolean ok = false;
		for(int i=0;i<3;i++)
		{
			if(bRunning == false)
			{
				ok = false;
				break;
			}
			
			try {
				if(port == -1){
					datagramSocket = new DatagramSocket();
				}else{
					datagramSocket = new DatagramSocket(port);
				}
				datagramSocket.setSoTimeout(500);
				ok = true;
				PostPortMessage(datagramSocket.getLocalPort());
				port = datagramSocket.getLocalPort();
				break;
				
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			
			try {
				sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.d("sharon", "===================== RearCamListenSnapshotDataThread Connect is AAAAAAAAAAAAAAA :"+ok);
		if(ok == false)
			Log.d("sharon", "RearCamListenSnapshotDataThread Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");

		return ok;
	}
	public void run() 
	{
		// Each receive fills at most 2 KB, and a longer datagram is cut to this size.
		byte[] buffer = new byte[2*1024];
		
		PacketUtilities packetUtilities = new PacketUtilities();
		mPayloadOffset = 0;
		ImageCount = 0;
		mbGetFirstPacket = false;
		
		// bRunning is cleared so that callers polling it see the thread has ended.
		if(Connect() == false){
			bRunning = false;
			return;
		}
    
		while(bRunning)
		{
			packet = new DatagramPacket(buffer, buffer.length);
			if(packet != null)
			{
				try {
					// A 500 ms timeout arrives here as an IOException, and the loop goes back so a
					// cleared bRunning is noticed; any other receive error does the same.
					datagramSocket.receive(packet);
				}catch (IOException e) {
					continue;
				}
				
				byte[] dd = packet.getData();
				
				// Bytes 7 and 8 are read before the length check. The 2 KB backing array keeps
				// these indexes valid even for short datagrams, whose leftover bytes are then
				// rejected by the length test.
				int tmp_RSCamIndex = (int)( dd[7] & 0xFF);
				int tmp_RSCamType = (int)( dd[8] & 0xFF);
				
				// only send-mode packets of type 0x02 carry snapshot data
				if(packet.getLength() > 8 && tmp_RSCamIndex == UDP_MODE_SEND && tmp_RSCamType == 0x02){
					// Only qualifying datagrams reach setPacket. A non-null return is a snapshot
					// ready to post, and ImageCount counts those.
					byte[] data = packetUtilities.setPacket( packet.getData(), packet.getLength());
					
					if(data!=null){
						ImageCount++;
						PostImageToAPP(data);
					}
				}
				packet = null;
			}
		} // while(bRunning)
		
		// Runs once the loop ends; a blocked receive returns within 500 ms, so shutdown waits at
		// most about that long.
		if(datagramSocket != null )
		{
			datagramSocket.close();
		}
	}

}
