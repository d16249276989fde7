/*
 * Receives 16-bit mono PCM audio over UDP on its own thread and plays it at 8000 Hz through a
 * streaming AudioTrack. run first calls Connect, which binds the socket (an ephemeral port the
 * first time, the stored port after that) and posts the port to mHandler. Each datagram then loses
 * its 16-byte header and has the bytes of every sample swapped. Four payloads are gathered and
 * written to the track in one call while sound is 1. bRunning must be true before start; clearing
 * it ends the loop within one 500 ms receive timeout, and then the track and socket are released.
 */
package com.taldenia.rearcam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RearCamListenAudioDataThread extends Thread {
	String strResult = null;
	String DeviceIP;
	int packetSize;
	Handler mHandler = null;
	Handler mAppHandler = null;
	DatagramSocket datagramSocket;
	DatagramPacket send_packet;
	DatagramPacket packet;
	int intSize;
	AudioTrack at;
	public int mDeviceCount = 0;
	int i = 0;
	public int SOURCE_UDP_PORT = 50006;
	public final int TARGET_UDP_PORT = 50006;
	public final int UDP_MODE_SEND = 128;// 发送发现消息
	public final int UDP_MODE_ACK = 129;// 确认消息
	public final int UDP_MODE_IMAGE = 64;// 视频JPEG数据
	public final int UDP_MODE_MESSAGE = 65;
	public final int UDP_MODE_RESPONE = 66;
	/**
	 * Volatile so that a setRunning call from another thread reaches the receive loop; if it is
	 * false at start, Connect makes no attempt and run returns at once.
	 */
	public volatile boolean bRunning = false;// 线程标志 true：开启
	public int sound = 1;
	long start;
	long now;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	boolean mbGetFirstPacket = false;
	int ImageCount = 0;
	int packetIndex = 0;
	int tmp_packetIndex = 0;
	boolean fail_tag = false;
	int mPayloadOffset = 0;
	int mJpegHdeaderLength = 589;
	int mLastWidth = 0;
	int mLastHeight = 0;
	int mLastQP = 0;
	public static long FPS_MAX_INTERVAL = 1000000000; // 1 second (nano)
	int miErrorCount = 0;
	boolean bmServiceFindDevice = false;
	int packet_index = 0;
	long PostFirstImageTime = 0;
	long StartListenTime = 0;
	// audio
	byte[] playbuffer = new byte[2048];
	byte[] savebuffer = new byte[1048576];
	byte buftmp;
	int write = 0;
	int length = 0;
	int total = 0;
	int save = 0;
	int all = 0;
	/**
	 * -1 until the first successful bind, then the bound local port, so a later Connect binds the
	 * same port.
	 */
	int port = -1;

	RearCamListenAudioDataThread(Handler mMessageHandler) {
		mHandler = mMessageHandler;
	}

	public void setAppHandler(Handler mMessageHandler) {
		mAppHandler = mMessageHandler;
	}

	public void setSoundFlag(int enable) {
		sound = enable;
	}

	public void PostMessage(int flag) {
		Log.d("Message", "Listen Data:" + flag);
		Message message = mHandler.obtainMessage(flag);
		mHandler.sendMessage(message);
	}

	/**
	 * The argument is the port number, sent under key "port" with MSG_SEND_AUDIO1_PROT, not a
	 * message code.
	 */
	public void PostPortMessage(int flag) {
		if (mHandler == null) {
			return;
		}
		Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO1_PROT);
		Bundle audiobundle = new Bundle();
		audiobundle.putInt("port", flag);
		message.setData(audiobundle);
		mHandler.sendMessage(message);
	}

	public void PostMessageToAPP(int flag) {
		if (mAppHandler == null) {
			return;
		}
		Log.d("Message", "Listen Data:" + flag);
		Message message = mAppHandler.obtainMessage(flag);
		mAppHandler.sendMessage(message);
	}

	public void PostImageToAPP(byte[] buffer) {
		if (mHandler == null) {
			return;
		}
		Message message = mHandler.obtainMessage(RearCamMSG.MSG_GET_IMAGE_BUFFER);
		Bundle bundle = new Bundle();
		bundle.putByteArray("JEPGBuffer", buffer);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	public void PostAudioToAPP(byte[] buffer) {
		if (mAppHandler == null) {
			return;
		}
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_AUDIO_BUFFER);
		Bundle bundle = new Bundle();
		bundle.putByteArray("AudioBuffer", buffer);
		message.setData(bundle);
		mAppHandler.sendMessage(message);
	}

	/**
	 * Clears sound whatever the argument, so audio stays muted until setSoundFlag(1) is called
	 * again.
	 */
	public void setRunning(boolean requestStop) {
		bRunning = requestStop;
		sound = 0;
		Log.d("Steven", "Thread setRunning : Listen Audio ...");
	}

	public int getSocketPort() {
		if (datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}

	/**
	 * Makes up to three bind attempts, 50 ms apart, and stops early once bRunning is false; the
	 * port is posted before it is stored in port.
	 */
	public boolean Connect() {
		boolean bConnect = false;
		int count = 0;
		mErrorCode = 1;

		while (count < 3 && bRunning) {
			try {
				if (port == -1)
					datagramSocket = new DatagramSocket(); // 作为客户端发送方,随机分配端口
				else
					datagramSocket = new DatagramSocket(port);
				// The 500 ms timeout makes receive throw on silence, so run gets to recheck
				// bRunning instead of blocking.
				datagramSocket.setSoTimeout(500);
				bConnect = true;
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
				count++;
			}
		}
		if (!bConnect) {
			Log.d("log", "Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
		}
		return bConnect;
	}

	@Override
	public void run() {
		byte[] recbuf = new byte[528];
		boolean bConnect;
		bConnect = Connect();
		if (!bConnect) {
			bRunning = false;
			return;
		}
		intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
		at.play();

		while (bRunning) {
			packet = new DatagramPacket(recbuf, recbuf.length);
			if (null != packet) {
				try {
					datagramSocket.receive(packet);
				} catch (IOException e) {
					// Timeouts land here too, so a silent link just loops back to the bRunning
					// check.
					continue;
				}
				byte[] rec_data = packet.getData();
				int checkLength = (rec_data[5] & 0xFF) << 8 | (rec_data[4] & 0xFF);
				// Below 16 there is no payload, and packetSize - 16 would give a negative array
				// length further down.
				if (checkLength < 16)
					continue;
				// bytes 4-5 hold the little-endian packet size, payload starts after a 16-byte header
				packetSize = (rec_data[5] & 0xFF) << 8;
				packetSize += (rec_data[4] & 0xFF);
				// Drops a datagram whose header claims more bytes than arrived, or whose payload
				// would run past playbuffer; for example a size of 272 needs 256 free bytes.
				if (packetSize > packet.getLength()
						|| total + (packetSize - 16) > playbuffer.length)
					continue;

				write++;
				byte[] temp = new byte[packetSize - 16];
				System.arraycopy(rec_data, 16, temp, 0, temp.length);
				// swap the byte order of each 16-bit sample
				for (int i = 0; i + 1 < temp.length; i += 2) {
					buftmp = temp[i];
					temp[i] = temp[i + 1];
					temp[i + 1] = buftmp;
				}
				System.arraycopy(temp, 0, playbuffer, total, temp.length);
				total += temp.length;
				// Four 272-byte packets give total 1024, which is written once; the counters reset
				// even when sound is off, so muted audio is discarded.
				if (write == 4) {
					if (sound == 1)
						at.write(playbuffer, 0, total);
					length = 0;
					total = 0;
					write = 0;
				}
			}
			packet = null;
		}
		at.stop();
		at.release();
		if (datagramSocket != null)
			datagramSocket.close();
	}
}
