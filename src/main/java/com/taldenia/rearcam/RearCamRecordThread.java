/*
 * Captures microphone audio as 8000 Hz mono 16-bit PCM and hands each chunk it reads to a
 * RearCamSendAudioDataThread, which the constructor creates and starts. run records until bRunning
 * is cleared, then releases the recorder, stops the sender and waits for it, and closes the UDP
 * socket if one exists. Only Connect opens that socket: it resolves the host, binds the socket,
 * reports the port under MSG_SEND_AUDIO2_PROT and keeps the port for later calls.
 */
package com.taldenia.rearcam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RearCamRecordThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50007;
	public final int TARGET_UDP_PORT = 50007;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;	
	
	public boolean bRunning = false;
	
	Handler mHandler = null;
	
	DatagramSocket  datagramSocket;
	DatagramPacket packet;
	
	String strResult = null;
	
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	
	String mstrHostName = RearCamMSG.REARCAM_HOST;
	boolean mbBroadcast = false;
	
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	
	// Audio
	private int audioSource = MediaRecorder.AudioSource.MIC ;	
    private static int sampleRateInHz = 8000; 
    private static int channelConfig =  AudioFormat.CHANNEL_IN_MONO ;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSizeInBytes = 0;	
    private AudioRecord audioRecord;	
	byte  buftmp = 0x00;
	byte[] buffer = { 0x00,15,0x00,0x00,(byte)0xb0,0x00,0x50,0x34,
			 (byte)0x80,0x3e,(byte)0xB9,0x13,0x76,(byte)0xa8,(byte)0xa9,0x57};
	byte[] audio  = null ;

	boolean go  = false ;
	byte[] tmpBuf = new byte[176]; 	
	byte[] saveBuf = new byte[1048576];
	int total = 0, save = 0;
	
	int port = -1 ;
	RearCamSendAudioDataThread	mRearCamSendAudioDataThread = null;
	
	/**
	 * The sender thread starts here, before this thread runs. Only run's shutdown stops it.
	 */
	RearCamRecordThread(Handler mHandler)
	{
		this.mHandler = mHandler;
		mRearCamSendAudioDataThread = new RearCamSendAudioDataThread(this.mHandler);
		mRearCamSendAudioDataThread.setRunning(true);
		mRearCamSendAudioDataThread.start();
	}
		
	public void PostMessage(int nID)
	{
		Log.d("Message", "SendHB :" + nID);
		Message msg = mHandler.obtainMessage(nID);
		mHandler.sendMessage(msg);
	}
	
	public void PostPortMessage(int port)
	{

		if(mHandler == null)
		{
			return;
		}
		
		Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO2_PROT);
		
		Bundle bundle = new Bundle();
		bundle.putInt("port", port);	
		msg.setData(bundle);
		
		mHandler.sendMessage(msg);
	    		
	}
		
	
	
	public void setRunning(boolean bRunning)
	{
		this.bRunning = bRunning;
		Log.d("robin", "Thread setRunning : Record Audio ...");
	}
	
	public int getSocketPort()
	{
		if(datagramSocket == null)
			return -1;
	
		return datagramSocket.getLocalPort();
	}
	
	
	/**
	 * Copies buf so that later changes by the caller do not reach audio. A null buf throws
	 * NullPointerException.
	 */
	public void setBuffer(byte[] buf){
		
		audio = new byte[buf.length];
		System.arraycopy(buf, 0, audio, 0, audio.length);
		
		go  = true ;

	}
	
	
	public boolean Connect()
	{		
		boolean DSsendRes = false;

			// Runs at most three rounds. A failed lookup or a failed bind each costs a 50 ms
			// pause, and the first successful bind ends the loop with break.
			for(int i = 0 ; i < 3 && bRunning ; i++)
			{
				try
				{
					mReceiverAddress = InetAddress.getByName (mstrHostName);				
				}catch (UnknownHostException e)
				{
					e.printStackTrace();
					try {
						sleep(50);
					} catch (InterruptedException ee) {

						ee.printStackTrace();
					}
					continue;
				}

				try
				{
					// port is -1 only before the first success. After that, the same local port is
					// rebound.
					if(port == -1){
						datagramSocket = new DatagramSocket();

					} else {
						datagramSocket = new DatagramSocket(port);		
					}
					
					datagramSocket.setSoTimeout(500);
					DSsendRes = true;
					PostPortMessage(datagramSocket.getLocalPort());
					port = datagramSocket.getLocalPort();
					break;
				} catch (SocketException e) {

					e.printStackTrace();
					try {
						sleep(50);
					} catch (InterruptedException ee) {

						ee.printStackTrace();
					}
				}
			}
		
		if(DSsendRes)
		{
				return true;
		}
		
		
			Log.d("log", "RecordThread : Connection send audio is fail fail fail fail fail!!");
			return false;
		
	}

	
	/**
	 * Polls every 50 ms. It returns true once the thread is dead, or false after 201 polls, about
	 * 10 s, if the thread is still alive.
	 */
	private boolean WaitForThreadStop(Thread mthread)
	{
		int WaitStopCount = 0;

		while(true)
		{
			try {
				sleep(50);
			} catch (InterruptedException ee) {

				ee.printStackTrace();
			}
			
			
			if(!mthread.isAlive())
			{
				return true;
			}
			
			WaitStopCount++;
			
			if(WaitStopCount > 200)
			{
				return false;
			}
		}
	}
	
	@Override
	public void run()
	{
		mErrorCode = 0; 
		
    	bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    	
    	// Rounds up only when the size is not a multiple of 160; e.g. 1000 becomes 1120.
    	// At 8000 Hz, mono, 16-bit, 160 bytes is 80 samples, or 10 ms.
    	if(bufferSizeInBytes % 160 != 0)
    		bufferSizeInBytes = bufferSizeInBytes + 160 - bufferSizeInBytes % 160 ;
    	
    	
    	audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
		byte [] inBuffer = new byte[bufferSizeInBytes];
		audioRecord.startRecording();
		
		while (bRunning) {
	          int iReadSize = audioRecord.read(inBuffer, 0, bufferSizeInBytes);
	           
  
	          Log.d("robin", "RecordThread : Mic read return length is :  "+ iReadSize);
	          
	          // Zero or negative read results, which AudioRecord uses for errors, send nothing.
	          if (iReadSize > 0) {
	        	  
	        	  Log.d("robin", "Record & Send Audio ");
	        	  
	        	  // Uses a fresh array for each chunk, sized to the bytes actually read, so the
	        	  // sender never sees inBuffer overwritten by the next read.
	        	  byte []  buftmp = new byte [iReadSize];
	        	  System.arraycopy(inBuffer, 0, buftmp, 0, buftmp.length);
	        	  mRearCamSendAudioDataThread.setBuffer(true, buftmp);
	        	  
	          }	
	          
		}
		// Recording stops before the sender is told to stop, so no chunks are handed over during
		// shutdown.
		audioRecord.stop();
		audioRecord.release();
		
      if(mRearCamSendAudioDataThread != null)
		{
			mRearCamSendAudioDataThread.setRunning(false);
			// The result is ignored, so the reference is dropped even if the sender is still alive
			// after the wait.
			WaitForThreadStop(mRearCamSendAudioDataThread);
			mRearCamSendAudioDataThread = null;
			Log.d("robin", "StopListenThread : mRearCamSendAudioDataThread EE ...");
		}
		
		// This is non-null only after a successful Connect.
		if(datagramSocket != null)
			datagramSocket.close();

        }

	public class PostAudio implements Runnable {
		protected byte[] audio = null;
				
		/**
		 * Keeps the caller's array itself, not a copy.
		 */
		public PostAudio(byte[] audio_in) {
			audio = audio_in;
		}
				
		@Override
		public void run() {
			PostAudio mPostAudio = new PostAudio(audio);		
			Log.d("robin", "Post audio in record thread ...");
		}
	}
}
