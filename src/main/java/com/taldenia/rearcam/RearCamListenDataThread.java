/*
 * Receives JPEG video over UDP on its own thread and hands finished images to mAppHandler. Connect
 * binds a socket, posts MSG_CONNECT_INIT, and then posts either the bound port or MSG_CONNECT_FAIL
 * to mHandler. run passes each datagram to PacketUtilities.setPacket, which returns an image or
 * null, and byte 18 sorts the datagrams into live frames and snapshots. When the first image
 * counted is a live frame, four header bytes are also sent as the resolution. Two receive failures
 * in a row end the thread with a failure or timeout message; clearing bRunning stops it after the
 * current receive.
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

public class RearCamListenDataThread extends Thread {
	String strResult = null;
	String DeviceIP; // IP地址
	int packetSize;
	Handler mHandler = null;
	Handler mAppHandler = null;
	DatagramSocket datagramSocket;
	DatagramPacket send_packet;
	DatagramPacket packet;
	public int mDeviceCount = 0;
	int i = 0;
	public int SOURCE_UDP_PORT = 50005;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 128;// 发送发现消息
	public final int UDP_MODE_ACK = 129;// 确认消息
	public final int UDP_MODE_IMAGE = 64;// 视频JPEG数据
	public final int UDP_MODE_MESSAGE = 65;
	public final int UDP_MODE_RESPONE = 66;
	/**
	 * Must be true before start; Connect and the receive loop run only while it holds.
	 */
	public boolean bRunning = false;// 线程标志 true：开启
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
	byte[] mPayloadData = new byte[512 * 1024];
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
	/**
	 * Refilled from bytes 7 to 10 of each live-frame datagram; the same array is handed to
	 * PostResolutionToAPP.
	 */
	byte[] v_resolution = new byte[4];
	/**
	 * -1 until the first successful bind, then the bound port, so a later Connect reuses it.
	 */
	int port = -1;

	RearCamListenDataThread(Handler mMessageHandler) {
		mHandler = mMessageHandler;
	}

	public void setAppHandler(Handler mMessageHandler) {
		mAppHandler = mMessageHandler;
	}

	public void PostMessage(int flag) {
		Message message = mHandler.obtainMessage(flag);
		mHandler.sendMessage(message);
	}

	/**
	 * Sends the bound port under key "port" with MSG_SEND_VIDEO_PROT.
	 */
	public void PostPortMessage(int flag) {
		if (mHandler == null) {
			return;
		}
		Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_VIDEO_PROT);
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
		if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...");
			return;
		}
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_IMAGE_BUFFER);
		Bundle bundle = new Bundle();
		bundle.putByteArray("JEPGBuffer", buffer);
		message.setData(bundle);
		mAppHandler.sendMessage(message);
	}

	/**
	 * The four bytes go out exactly as copied from the packet, with no decoding here.
	 */
	public void PostResolutionToAPP(byte[] buffer) {
		if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...");
			return;
		}
		Log.d("Message", "resolution[0] = " + buffer[0]);
		Log.d("Message", "resolution[1] = " + buffer[1]);
		Log.d("Message", "resolution[2] = " + buffer[2]);
		Log.d("Message", "resolution[3] = " + buffer[3]);
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_RESOLUTION);
		Bundle bundle = new Bundle();
		bundle.putByteArray("Resolution", buffer);
		message.setData(bundle);
		mAppHandler.sendMessage(message);
	}

	public void PostSnapshotToAPP(byte[] buffer) {
		if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...");
			return;
		}
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_SNAPSHOT_BUFFER);
		Bundle bundle = new Bundle();
		bundle.putByteArray("SnapshotBuffer", buffer);
		message.setData(bundle);
		mAppHandler.sendMessage(message);
	}

	public void setRunning(boolean requestStop) {
		bRunning = requestStop;
	}

	public int getSocketPort() {
		if (datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}

	/**
	 * Up to three bind attempts, 50 ms apart, while bRunning holds; the 500 ms timeout keeps
	 * receive from blocking past a bRunning change.
	 */
	public boolean Connect() {
		boolean bConnect = false;
		int count = 0;
		mErrorCode = RearCamMSG.MSG_CONNECT_INIT;
		PostMessage(mErrorCode);

		while (count < 3 && bRunning) {
			try {
				if (port == -1)
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);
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
			PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
		}
		Log.d("SendHB", "===================== RearCamListenDataThread Connect is ZZZZZZZZZZZZZZZZZ :" + bConnect);
		if (!bConnect) {
			Log.d("SendHB", "Connection is fail fail fail fail fail!! ZZZZZZZZZZZZZZZZZ");
		}
		return bConnect;
	}

	@Override
	public void run() {
		byte[] recbuf = new byte[2048];
		PacketUtilities packetUtilities = new PacketUtilities();
		byte[] JepgImage;
		byte[] SnapshotImage;
		boolean bConnect;

		// Resets the per-run state, so that ImageCount == 1 below marks the first image of this
		// run.
		mPayloadOffset = 0;
		ImageCount = 0;
		mbGetFirstPacket = false;

		bConnect = Connect();
		if (!bConnect) {
			bRunning = false;
			return;
		}
		while (bRunning) {
			packet = new DatagramPacket(recbuf, recbuf.length);
			if (null != packet) {
				try {
					datagramSocket.receive(packet);
					// Any data resets the failure count, so only consecutive failures end the
					// thread.
					if (packet.getLength() > 0) {
						miErrorCount = 0;
					} else if (packet.getLength() == 0) {
						Log.d("Time", "Get Dat Timout!");
						miErrorCount++;
						// Two misses at the 500 ms timeout mean about a second of silence;
						// mbGetFirstPacket picks MSG_GET_IMAGE_FAIL if data had arrived, and
						// MSG_GET_DATA_TIMEOUT if none had.
						if (miErrorCount >= 2 && bRunning) {
							if (mbGetFirstPacket)
								PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL);
							else
								PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT);
							bRunning = false;
							break;
						}
					}
					// InetAddress.toString gives the host part, a slash, then the address.
					if (!mbGetFirstPacket) {
						DeviceIP = packet.getAddress().toString();
						mbGetFirstPacket = true;
					}
				} catch (IOException e) {
					// Receive timeouts arrive here and use the same two-in-a-row rule as an empty
					// datagram.
					e.printStackTrace();
					miErrorCount++;
					if (miErrorCount >= 2 && bRunning) {
						if (mbGetFirstPacket)
							PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL);
						else
							PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT);
						bRunning = false;
						break;
					}
					continue;
				}
				if (null != packet) {
					byte[] rec_data = packet.getData();
					// byte 18 tells a live frame (0) from a snapshot (1)
					if ((rec_data[18] & 0xFF) == 0) {
						// Copied from every live-frame datagram, whether or not that datagram
						// completes an image.
						System.arraycopy(rec_data, 7, v_resolution, 0, 4);
						// Gets each datagram with its real length; a non-null result is posted as
						// a whole image.
						JepgImage = packetUtilities.setPacket(packet.getData(), packet.getLength());
						if (JepgImage != null) {
							ImageCount++;
							PostImageToAPP(JepgImage);
							// ImageCount also counts snapshots, so the resolution is reported only
							// when the first image of the run is a live frame.
							if (ImageCount == 1) {
								PostMessage(RearCamMSG.MSG_GET_RESOLUTION);
								PostResolutionToAPP(v_resolution);
							}
						}
					} else if ((rec_data[18] & 0xFF) == 1) {
						SnapshotImage = packetUtilities.setPacket(packet.getData(), packet.getLength());
						if (SnapshotImage != null) {
							ImageCount++;
							PostSnapshotToAPP(SnapshotImage);
						}
					}
				}

			}
			packet = null;
		}

		Log.d("steven", "packet length is ===> thread stop !!");

		if (datagramSocket != null)
			datagramSocket.close();
	}
}
