/*
 * Streams audio chunks to the rear camera host over UDP from a worker thread. Callers hand chunks
 * in through setBuffer or a posted PostAudio, both of which fill mAudioQueue and raise bSending.
 * run() takes chunks from the queue, joins each to the bytes left from the previous one, cuts the
 * result into 160-byte payloads and sends each one behind a 16-byte header as a 176-byte packet.
 * setRunning(true) must come before start(), because Connect and the send loop both stop as soon
 * as bRunning is false. Once the socket opens, its local port is reported to the owner's Handler.
 */
package talrilor.swd.rearcam;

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
	
    final public int SOURCE_UDP_PORT = 50007;
    final public int TARGET_UDP_PORT = 50007;
    final public int UDP_MODE_SEND = 0x80;
    final public int UDP_MODE_ACK = 0x81;
    
    final public int UDP_MODE_IMAGE = 0x40;
    final public int UDP_MODE_MESSAGE = 0x41;
    
    /**
     * Written by setRunning from another thread and read by Connect and the send loop, hence
     * volatile; clearing it ends run() and closes the socket.
     */
    public volatile boolean bRunning = false;
    
    /**
     * While this is false, run() never touches the queue, so queued chunks wait there.
     */
    public volatile boolean bSending = false;
    
    private AudioRecord audioRecord;
    
    Handler mHandler = null;
    
    String strResult = null;
    
    DatagramPacket packet;
    DatagramSocket datagramSocket;
    InetAddress mSenderAddress= null;
    InetAddress mReceiverAddress= null;
    String mstrHostName = RearCamMSG.REARCAM_HOST;
    boolean mbBroadcast = false;
    int i=0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index=0;
    int miTryCount = 0;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private  static int sampleRateInHz = 8000;
    private  static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private  static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSizeInBytes = 0;
    
    byte buftmp = 0;
    
    /**
     * Header template for every audio packet: its 16 bytes go at the front of each packet, with
     * byte 2 replaced by the rolling packet index.
     */
    byte buffer[] = { 0x00, 0x0f, 0x00, 0x00, (byte) 0xb0, 0x00, 0x50, 0x34,
					(byte) 0x80, 0x3e, (byte) 0xb9, 0x13, 0x76, (byte) 0xa8, (byte) 0xa9, 0x57};
    
    boolean go = false;
    
    byte tmpBuf[] = new byte[176];
    
    byte zeroBuf[] = new byte[176];
    
	byte []saveBuf = new byte[1024*1024];
	int total = 0;
	int save = 0;
	
	/**
	 * Holds up to 1024*1024 chunks; when it is full, offer in setBuffer drops the chunk while put
	 * in PostAudio blocks.
	 */
	BlockingQueue<byte[]> mAudioQueue = new ArrayBlockingQueue<byte[]>(1024*1024);
	
	/**
	 * Runnable form of a queue insertion for posting to a Handler; unlike setBuffer it queues the
	 * caller's array itself, so that array must not be reused, and it raises bSending before the
	 * chunk is in the queue.
	 */
	public class PostAudio implements Runnable {
		
		protected byte[] audio = null;
		
		public PostAudio(byte[] abuf) {
			audio = abuf;
		}
		
		public void run() {
			try {
				bSending = true;
				mAudioQueue.put(audio);
				Log.d("Steven","Record thread ==> put data !!" + mAudioQueue.size());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }
	
	Handler mhPostAudio = new Handler();
	int mMicDataLength = 0;
	int mQueueSize = 0;
	int port = -1;
	
	// Bytes left over from the last chunk that did not fill a whole packet
	int mRemainLength = 0;
	byte[] mRemainData = new byte[2048];
	
    RearCamSendAudioDataThread(Handler mhMain){
    	mHandler = mhMain;
    }
    
    
    public void PostMessage(int iMessage){
		Log.d("Message","SendHB :" + iMessage);
    	Message msg = mHandler.obtainMessage(iMessage);
    	mHandler.sendMessage(msg);
    }

    /**
     * Reports the bound local port to the owner under MSG_SEND_AUDIO2_PROT, in the Bundle key
     * "port"; without a Handler it does nothing.
     */
    public void PostPortMessage(int iPort){
    	if(mHandler == null){
    		return;
    	}
		
    	Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO2_PROT);
		Bundle bundle = new Bundle();
		bundle.putInt("port", iPort);
    	msg.setData(bundle);
    	mHandler.sendMessage(msg);

    }
    
    public void setRunning(boolean bRun){
    	bRunning = bRun;
    	Log.d("Steven","Thread setRunning : Send Audio ...");
    	for(int i = 0; i < 176; i ++ ){
    		zeroBuf[i] = 0;
    	}
    }
    
    public int getSocketPort(){
    	if(datagramSocket == null){
    		return -1;
    	} else {
    		return datagramSocket.getLocalPort();
    	}
    }
    
    /**
     * Copies buf, so the caller may reuse its array, and queues the copy. Setting bSending makes
     * run() send the queued copies in turn.
     */
    public void setBuffer(boolean bSend, byte[] buf){
    	
    	byte[] copy = new byte[buf.length];
    	System.arraycopy(buf, 0, copy, 0, copy.length);
    	go = true;
    	if (bSend)
    		mAudioQueue.offer(copy);
    	// set last, so run() never sees the flag before the copy
    	bSending = bSend;
    	
    }
    
    /**
     * Integer division: 320 gives 6, 400 gives 4, and a length of zero throws ArithmeticException.
     */
    public void SetMicReaderLength(int micDataLength){
    	mMicDataLength = micDataLength;
    	mQueueSize = 1920 / mMicDataLength;
    }
   
    /**
     * Tries up to three times to resolve mstrHostName and open the socket, pausing 50 ms after
     * each failure, and returns false if every try fails or bRunning is cleared.
     */
    public boolean Connect (){
    	boolean bRet = false;
    	for(int i=0;i<3;i++){
    		if(bRunning == false){
    			
    			break;
    		}
	    	try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
	    	try {
	    		if(port == -1){
	    			datagramSocket = new DatagramSocket();
	    		}
	    		else{
	    			datagramSocket = new DatagramSocket(port);
	    		}
				
				datagramSocket.setSoTimeout(500);
				bRet = true;
				PostPortMessage(datagramSocket.getLocalPort());
				// Remembered so that a restarted run() binds the same port the owner was already
				// told about.
				port = datagramSocket.getLocalPort();
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
    	}
    	
    	if(bRet == false){
			Log.d("log","Send Audio Thread : Connection send audio is fail fail fail fail fail!!");
    	}
    	return bRet;
    }
   
    @Override
    public void run() {
    	
    	
    	mErrorCode = 0;
    	
    	// A failed connection ends the thread without any message to the owner.
    	if(Connect() == false){
    		return;
    	}
    	
		// Each run starts with no carried bytes and the index at zero, so a restarted thread does
		// not put stale audio in front of new audio.
		mRemainLength = 0;
		
    	packet_index = 0;
    	buffer[2] = (byte)0x00;
    	
    	while(bRunning){
    		
    		if (bSending) {
					// the oldest chunk that setBuffer or PostAudio queued
					byte[] audio = mAudioQueue.poll();
					// poll does not wait, so an empty queue sends control straight back to the top
					// of the loop.
					if (audio == null) {
						continue;
					}
					Log.d("Steven", "Send Audio Thread :  running ...");
					
					byte[] datatoSend;
					// Example: 40 carried bytes and a 320-byte chunk make a 360-byte array; the
					// loop below sends bytes 0–159 and 160–319 and carries the last 40 again.
					if(mRemainLength > 0){
						datatoSend = new byte[mRemainLength + audio.length];
						System.arraycopy(mRemainData, 0, datatoSend, 0, mRemainLength);
						System.arraycopy(audio, 0, datatoSend, mRemainLength, audio.length);
					}
					else{
						datatoSend = new byte[audio.length];
						System.arraycopy(audio, 0, datatoSend, 0, audio.length);
					}
					
					Log.d("Steven", String.format("Send Length %d, %d", mRemainLength, audio.length));
					
					mRemainLength = 0;
					
					int i = 0;
					while (i < datatoSend.length) {
						
						int removeLen = i + 160;
						
						if (removeLen > datatoSend.length) {
							
							// The tail is always under 160 bytes, so it fits in the 2048-byte
							// mRemainData; it is kept for the next chunk, not padded.
							mRemainLength = datatoSend.length - i;
							System.arraycopy(datatoSend, i, mRemainData, 0, mRemainLength);
							break;
						}
						
						
					    buffer[2] = (byte)packet_index;
						
						// The packet is cleared first, then the header fills bytes 0–15 and the
						// audio fills 16–175, so nothing from the previous packet survives.
						System.arraycopy(zeroBuf, 0, tmpBuf, 0, 176);
						System.arraycopy(buffer, 0, tmpBuf, 0, 16);
	
						System.arraycopy(datatoSend, i, tmpBuf, 16, 160);
	
						i = removeLen;
						
						// swap the two bytes of every 16-bit sample
						for(int j = 16; j < tmpBuf.length; j+=2){
							buftmp = tmpBuf[j];
		    				tmpBuf[j] = tmpBuf[j+1];
		    				tmpBuf[j+1] = buftmp;
						}
						
						Log.d("Steven", String.format("Packet index : 0x%x", (byte)tmpBuf[2]));
						// The index wraps from 255 back to 0, so it always fits the single header
						// byte.
						packet_index++;
						
						if(packet_index == 256){
							packet_index = 0;
						}
						

						// The packet refers to tmpBuf without copying it; tmpBuf is overwritten
						// for the next packet only after send has returned.
						packet = new DatagramPacket(tmpBuf,tmpBuf.length, mReceiverAddress , TARGET_UDP_PORT);
						if(packet != null) {
							try {
								datagramSocket.send(packet);
							} catch (IOException e) {
								// A failed send is only logged; that packet is lost, and the index
								// has already moved on, so the receiver sees a gap in the index.
								e.printStackTrace();
							}
							
						}
				    }
    		}
    	}
    	
    	// The socket exists only if Connect succeeded.
    	if(datagramSocket != null){
    		datagramSocket.close();
    	}
    	
    }
}
