/*
 * Captures 8 kHz mono 16-bit PCM from the microphone and hands each chunk to a
 * RearCamSendAudioDataThread, which the constructor creates and starts. run loops while bRunning,
 * so setRunning(true) is needed before start. setRunning(false) ends the loop, after which run
 * stops and releases the recorder. It then stops the sender, waits for it to exit, and closes any
 * socket Connect opened. Connect resolves the camera host and binds a UDP socket, reporting its
 * port as MSG_SEND_AUDIO2_PROT.
 */
package talrilor.swd.rearcam;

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

	public final int TARGET_UDP_PORT = 50007;
	public final int SOURCE_UDP_PORT = 50007;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;

	public boolean bRunning = false;
	Handler mHandler = null;
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	String strResult = null;
	int i = 0;

	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = RearCamMSG.REARCAM_HOST;
	boolean mbBroadcast = false;
	int mSendLen = 0;
	int mErrorCode = 0;

	int packet_index = 0;

	int miTryCount = 0;

	private AudioRecord audioRecord = null;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private static int sampleRateInHz = 8000; // unit is Hz
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO; 
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSizeInBytes = 0;
	byte buftmp = 0;
	byte[] buffer = { 0x00, 0x0F, 0x00, 0x00, (byte) 0xB0, 0x00, 0x50, 0x34,
			(byte) 0x80, 0x3E, (byte) 0xB9, 0x13, 0x76, (byte) 0xA8,
			(byte) 0xA9, 0x57 };
	byte[] audio = null;

	boolean go = false;
	byte[] tmpBuf = new byte[176];
	byte[] saveBuf = new byte[1024 * 1024];
	int total = 0;
	int save = 0;

	/**
	 * Copies the caller's array so later changes to it do not reach audio, then raises go.
	 */
	public void setBuffer(byte[] buffer) {

		audio = new byte[buffer.length];
		System.arraycopy(buffer, 0, audio, 0, audio.length);

		go = true;
	}

	public class PostAudio implements Runnable {
		public PostAudio(byte[] buffer) {
			audio = buffer;
		}

		protected byte[] audio = null;

		@Override
		public void run() {
			new PostAudio(audio);
			Log.d("Steven", "Post audio in record thread ...");
		}
	}

	/**
	 * Sends a bare what-code to the handler given at construction.
	 */
	public void PostMessage(int msg){
		Log.d("Message", "SendHB :"+msg);
		Message m = mHandler.obtainMessage(msg);
		mHandler.sendMessage(m);
	}
	
	/**
	 * Reports the bound local port as MSG_SEND_AUDIO2_PROT, with an int under "port"; it does
	 * nothing without a handler.
	 */
	public void PostPortMessage(int port){
		if(mHandler == null)
			return;

		Message m = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO2_PROT);
		Bundle b = new Bundle();
		b.putInt("port", port);
		m.setData(b);
		mHandler.sendMessage(m);
	}
	
	public void setRunning(boolean bRun){
		bRunning = bRun;
		Log.d("Steven", "Thread setRunning : Record Audio ...");
	}
	
	public int getSocketPort(){
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	
	RearCamSendAudioDataThread mRearCamSendAudioDataThread = null;
	int port = -1;
	/**
	 * Starts the sender thread right away, so it is already running before this thread's run
	 * begins; run's shutdown is what stops it.
	 */
	RearCamRecordThread(Handler handler) {

		mHandler = handler;
		mRearCamSendAudioDataThread = new RearCamSendAudioDataThread(mHandler);
		mRearCamSendAudioDataThread.setRunning(true);
		mRearCamSendAudioDataThread.start();
	}
	/**
	 * Makes up to three attempts, 50 ms apart. Each attempt first resolves REARCAM_HOST into
	 * mReceiverAddress and retries on an unknown host. It then opens a UDP socket with a 500 ms
	 * timeout, reusing the port from an earlier success. It returns false at once when bRunning is
	 * false.
	 */
	public boolean Connect(){

		boolean ok = false;
		for(int i=0;i<3;i++)
		{
			if(bRunning == false)
			{
				ok = false;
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
				if(port == -1){
					datagramSocket = new DatagramSocket();
				}else{
					datagramSocket = new DatagramSocket(port);
				}
				datagramSocket.setSoTimeout(500);
				ok = true;
				PostPortMessage(datagramSocket.getLocalPort());
				port = datagramSocket.getLocalPort();
				ok = true;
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
		
		if(ok == false)
			Log.d("log", "RecordThread : Connection send audio is fail fail fail fail fail!!");
		return ok;
	}
	/**
	 * Polls every 50 ms for at most 201 checks, about 10 s. It returns true once the thread has
	 * died and false if it is still alive at the end. The sleep comes before each check, so even a
	 * thread that has already stopped costs 50 ms.
	 */
	private boolean WaitForThreadStop(Thread task) {
		int i;
		i = 0;
		while (i <= 200) {
			try {
				sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (task.isAlive() == false) {
				return true;
			}
			i++;
		}

		return false;
	}
	public void run() {

		mErrorCode = 0;

		// Rounds the minimum size up to a multiple of 160 bytes, which at 8000 Hz 16-bit mono is
		// 80 samples or 10 ms. For example, 650 leaves a remainder of 10, so 150 is added to give
		// 800.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		if (bufferSizeInBytes % 160 != 0) {
			bufferSizeInBytes += 160 - bufferSizeInBytes % 160;
		}
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);

		byte[] buffer = new byte[bufferSizeInBytes];
		audioRecord.startRecording();

		while (bRunning) {
			// read blocks until audio is available; a zero or negative result, which signals an
			// error, is skipped.
			int bb = audioRecord.read(buffer, 0, bufferSizeInBytes);
			
			Log.d("Steven", "RecordThread : Mic read return length is :  " + bb);
			if(bb > 0){
				Log.d("Steven", "Record & Send Audio ");
				
				// A fresh array of exactly bb bytes is handed over, so the next read into buffer
				// cannot overwrite data the sender still holds.
				byte[] data = new byte[bb];
				System.arraycopy(buffer, 0, data, 0, bb);
				mRearCamSendAudioDataThread.setBuffer(true, data);
			}
		}
		// Releases the recorder before stopping the sender, which then gets up to about 10 s to
		// exit.
		audioRecord.stop();
		audioRecord.release();
		
		if (mRearCamSendAudioDataThread != null) {
			mRearCamSendAudioDataThread.setRunning(false);

			WaitForThreadStop(mRearCamSendAudioDataThread);

			mRearCamSendAudioDataThread = null;
			Log.d("Steven", "StopListenThread : mRearCamSendAudioDataThread EE ...");
		}
		
		// datagramSocket is non-null only if Connect has opened one.
		if (datagramSocket != null) {
			datagramSocket.close();
		}

	}
}
