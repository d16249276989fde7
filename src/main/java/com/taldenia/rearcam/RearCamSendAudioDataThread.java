/*
 * Streams queued audio to RearCamMSG.REARCAM_HOST over UDP in 176-byte packets. Connect opens the
 * socket, rebinding the port kept from an earlier Connect when there is one, and reports the local
 * port to the Handler as MSG_SEND_AUDIO2_PROT. setBuffer or PostAudio queue chunks; while bSending
 * is true, run takes them in order, puts the previous chunk's leftover bytes in front and cuts the
 * result into 160-byte slices. Each slice follows the 16-byte header, with a rolling sequence byte
 * at index 2 and each 16-bit value byte-swapped. setRunning(false) ends the loop and closes the
 * socket.
 */
package com.taldenia.rearcam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RearCamSendAudioDataThread extends Thread {
	public final int SOURCE_UDP_PORT = 50007;
	public final int TARGET_UDP_PORT = 50007;		
	public final int UDP_MODE_SEND		= 0x80;
	public final int UDP_MODE_ACK		= 0x81;
	public final int UDP_MODE_IMAGE		= 0x40;
	public final int UDP_MODE_MESSAGE	= 0x41;
	
	public volatile boolean bRunning = false;	//is running
	public volatile boolean bSending = false;	// is sending data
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

	
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSizeInBytes = 0;
	private AudioRecord audioRecord;
	
	byte buftmp;	

	/**
	 * 16-byte header copied to the front of every packet; run overwrites index 2 with the sequence
	 * number and sends the rest unchanged.
	 */
	byte[] buffer = new byte[]{00,0x0f,00,00,(byte) 0xb0,00,0x50,0x34,(byte)0x80,0x3e,(byte)0xb9,0x13,0x76,(byte)0xa8,(byte)0xa9,0x57};
	boolean	go = false;
	/**
	 * 0xb0 = 176 bytes: 16 header bytes plus 160 audio bytes, reused for every packet.
	 */
	byte[] tmpBuf = new byte[0xb0];
	byte[] zeroBuf = new byte[0xb0];
	byte[] saveBuf = new byte[1024*1024];
	int total = 0;
	int save = 0;
	Handler mhPostAudio = new Handler();




	RearCamSendAudioDataThread(Handler handler) {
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
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO2_PROT);
		Bundle	bundle = new Bundle();
		bundle.putInt("port", PortNumber);
		msg.setData(bundle);		
		mHandler.sendMessage(msg);
	}	
	
	
	/**
	 * Must be called with true before start(), since Connect's retry loop and run's loop both test
	 * bRunning; false makes run stop after the chunk it is working on.
	 */
	public void setRunning(boolean running) {
		bRunning = running;

		Log.d("Tamsin", "Thread setRunning : Send Audio ...");
		for(int i=0; i <176; i++)	//fill zero buffer
			zeroBuf[i] = 0;
	}
	
	public int getSocketPort() {
		if(datagramSocket == null)
			return -1;
		
		return datagramSocket.getLocalPort();
	}	
	/**
	 * The input is copied, so the caller may reuse its array, and queued, so run() sends each
	 * chunk in turn while bSending is true.
	 */
	public void setBuffer(boolean sending, byte[] in) {
		byte[] copy = new byte[in.length];
		System.arraycopy(in, 0, copy, 0, copy.length);
		go = true;
		if (sending)
			mAudioQueue.offer(copy);
		// set last, so run() never sees the flag before the copy
		bSending = sending;
	}
	
	/**
	 * Sets mQueueSize to how many reads of this length fit in 1920 bytes, e.g. 320 gives 6; a
	 * length of 0 throws ArithmeticException.
	 */
	public void SetMicReaderLength(int length) {
		mMicDataLength = length;
		mQueueSize = 1920 / mMicDataLength;
	}
	
	/**
	 * Tries up to three times while bRunning holds, sleeping 50 ms after a failed host lookup or
	 * socket creation. Returns false when all attempts fail or bRunning is false, and run then
	 * exits without sending anything.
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
				if(port == -1)
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);

				datagramSocket.setSoTimeout(1*500);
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
			Log.d("log", "Send Audio Thread : Connection send audio is fail fail fail fail fail!!");
		
		return bFlag;		
	}	
	
	
	int mMicDataLength = 0;  
	int mQueueSize = 0;
	int port = -1;
	/**
	 * Holds up to 1024*1024 chunks: when the queue is full, setBuffer's offer drops the chunk and
	 * PostAudio's put waits.
	 */
	BlockingQueue<byte[]> mAudioQueue = new ArrayBlockingQueue<byte[]>(1024 * 1024);
    int mRemainLength = 0;
    /**
     * The kept tail is always shorter than mOneLength (160 bytes), so 2048 bytes leaves room.
     */
    byte[] mRemainData = new byte[2048];
	@Override
	public void run() {
		mErrorCode = 0;
		if(Connect() == false)
		{
			return;
		}

		mRemainLength = 0;
		int mOneLength = 0xa0;
		
		
		packet_index = 0;
		buffer[2] = 0;
		while (bRunning) {
			// Neither this branch nor an empty poll waits, so the loop keeps checking until a
			// chunk arrives.
			if(bSending == false)
			{
				continue;
			}
			// the oldest chunk that setBuffer or PostAudio queued
			byte[] audio = mAudioQueue.poll();
			if(audio == null)
			{
				continue;
			}
			
			Log.d("Tamsin", "Send Audio Thread :  running ...");

			byte[] rdata = new byte[0];
			// Example: 60 leftover bytes and a 320-byte chunk give a 380-byte rdata; slices start
			// at 0 and 160, then 320 + 160 > 380, so the last 60 bytes are kept.
			if(mRemainLength > 0)
			{
				rdata = new byte[audio.length + mRemainLength];
				System.arraycopy(mRemainData, 0, rdata, 0, mRemainLength); 
				System.arraycopy(audio, 0, rdata, mRemainLength, audio.length);
			}
			else
			{
				rdata = new byte[audio.length];
				System.arraycopy(audio, 0, rdata, 0, audio.length); 				
			}
			// the leftover is used up; the loop below sets it again when a tail is left
			mRemainLength = 0;

			Log.d("Tamsin", String.format("Send Length %d, %d", mRemainLength,audio.length));
			
			int index = 0;
			for(index = 0; index < rdata.length; )
			{
				
				if(index+mOneLength > rdata.length)
				{
					// keep the incomplete tail for the next round
					mRemainLength = rdata.length-index;
					System.arraycopy(rdata, index, mRemainData, 0, mRemainLength);
					break;
				}
				
				buffer[2] = (byte) (packet_index&0xFF);

				System.arraycopy(zeroBuf, 0, tmpBuf, 0, zeroBuf.length);
				
				System.arraycopy(buffer, 0, tmpBuf, 0, 16);
				System.arraycopy(rdata, index, tmpBuf, 16, 160);


				// swap the byte order of each 16-bit value
				for(int k=16; k<tmpBuf.length; k+=2)
				{
					// k runs over 16..174, so the header stays as built and k+1 never passes the
					// last index, 175.
					buftmp = tmpBuf[k];
					tmpBuf[k] = tmpBuf[k+1];
					tmpBuf[k+1] = buftmp;
				}
				
				Log.d("Tamsin", String.format("Packet index : 0x%x", tmpBuf[2]));
				packet_index++;
				if(packet_index == 256)
					packet_index = 0;
				packet = new DatagramPacket(tmpBuf, tmpBuf.length, mReceiverAddress, TARGET_UDP_PORT);
				index += mOneLength;
				if(packet != null)
				{
					try {
						// A failed send is only printed; that slice is lost and the loop goes on
						// with the next.
						datagramSocket.send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}	
		
		if(datagramSocket != null)
        {
			datagramSocket.close();
        }		
	}


	
	/**
	 * Queues the given array itself, not a copy, so the caller must not reuse it; put blocks while
	 * the queue is full. bSending is set before the put, so run may find the queue empty once and
	 * poll again.
	 */
	public class PostAudio implements Runnable {
		protected byte[] audio = null;
		public PostAudio(byte[] in) {
			audio = in;
		}
		@Override
		public void run() {
			try {			
				bSending = true;
				mAudioQueue.put(audio);
				Log.d("Tamsin", "Record thread ==> put data !!" + mAudioQueue.size()) ;                      
			}catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
	}	
}
