/*
 * Receives UDP audio datagrams and plays them as 8 kHz mono 16-bit PCM through an AudioTrack on
 * its own thread. Connect binds a socket and reports the local port to mHandler: the first bind
 * takes any free port, and later binds reuse the port remembered from before. run then loops
 * receiving, strips a 16-byte header, swaps the bytes of each sample and batches four packets into
 * playbuffer before writing them out. bRunning is the only stop signal, and the 500 ms receive
 * timeout makes the loop recheck it at least that often.
 */
package talrilor.swd.rearcam;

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

public class RearCamListenAudioDataThread extends Thread
{
	public static long FPS_MAX_INTERVAL = 1000000000;
	public int SOURCE_UDP_PORT = 50006 ;
	public final int TARGET_UDP_PORT = 50006 ;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;
	/**
	 * Volatile, so a setRunning(false) from another thread is seen by the receive loop without
	 * further locking.
	 */
	public volatile boolean bRunning = false ;
	public int sound = 1 ;
	public int mDeviceCount = 0;
	Handler mHandler = null;
	Handler mAppHandler = null ;
	int i;
	long start, now;
	AudioTrack audioTrack ; 
	int intSize;
	int packetSize;
	int mErrorCode = 0 ;
	String DeviceIP;
	DatagramSocket datagramSocket;
	DatagramPacket packet;

	public void setAppHandler(Handler handler) {
		this.mAppHandler = handler;
	}
	
	public void setSoundFlag(int enable) {
		 sound = enable;
	}
	
	RearCamListenAudioDataThread(Handler handler) {
		mHandler = handler;
	}
	
	public void PostMessage(int Msg)
	{  
		Log.d("Message", "Listen Data:" + Msg) ;

	    Message message = mHandler.obtainMessage(Msg);
	    mHandler.sendMessage(message);  
	}	
	
	public void PostPortMessage(int port)
	{  
		if (mHandler  == null)
			return ;

	    Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_AUDIO1_PROT);
	    Bundle msgBundle = new Bundle();    
        msgBundle.putInt("port", port);
        message.setData(msgBundle);
	    mHandler.sendMessage(message);  
	}
	
	public void PostMessageToAPP(int Msg)
	{  
		if (mAppHandler == null)
			return ;
		
		Log.d("Message", "Listen Data:" + Msg) ;

	    Message message = mAppHandler.obtainMessage(Msg);
	    mAppHandler.sendMessage(message);  
	}	
	
	public void PostImageToAPP(byte[] jepg) 
	{
		
		 if (mHandler == null)
			return ;
		  
		Message message = mHandler.obtainMessage(RearCamMSG.MSG_GET_IMAGE_BUFFER);
        Bundle msgBundle = new Bundle();    
        msgBundle.putByteArray("JEPGBuffer", jepg);
        message.setData(msgBundle);
        mHandler.sendMessage(message);  
		
	}
	
	public void PostAudioToAPP(byte[] PCM) 
	{
		 if (mAppHandler == null)
			 return ;
		 
		 Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_AUDIO_BUFFER);
		 Bundle msgBundle = new Bundle();
		 msgBundle.putByteArray("AudioBuffer", PCM);
		 message.setData(msgBundle);
		 mAppHandler.sendMessage(message);
	}

   	/**
   	 * Every call clears sound, so setSoundFlag(1) has to come after setRunning(true) for any audio
   	 * to reach the speaker.
   	 */
   	public void setRunning(boolean bRunning) {
		this.bRunning = bRunning;
		sound = 0 ;
		Log.d("Steven", "Thread setRunning : Listen Audio ...") ;
	}
   	
	public int getSocketPort() {
		
		if ( datagramSocket == null)
			return -1 ;
		
		return datagramSocket.getLocalPort() ;
	}
	
	int port = -1;
	/**
	 * Tries up to three binds, stopping early once bRunning is false, with a 50 ms wait after each
	 * failure. If bRunning is already false, no bind is tried and false is returned.
	 */
	public boolean Connect()   
	{
		boolean bresult = false;
		
		mErrorCode = 1 ;

		// reuse the port of the previous socket once one has been bound
		for (int toxic = 0; toxic < 3 && bRunning; toxic++)
		{
			try
			{
				
				if (port == -1 )
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);
			
				bresult = true;
				// Without this timeout, receive would block for good and the loop in run could
				// never see bRunning turn false.
				datagramSocket.setSoTimeout(500); 
				PostPortMessage(datagramSocket.getLocalPort());
			
				// Remembered so a later Connect rebinds to the same port that was already reported
				// to mHandler.
				port = datagramSocket.getLocalPort();
				break;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
				bresult = false;
				
				try
				{
					sleep(50);
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}
			}
		}

		if( bresult == false ) {
			Log.d("log", "Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
		}
			
		return bresult;
	}
	
	public void run() 
    {   	
		
		// 528 bytes caps a packet at 16 header bytes plus 512 audio bytes.
		byte[] receiveBuffer = new byte[528] ;
		
		if( !Connect() ) {
			bRunning = false ;
			return ;
		}

        // The track buffer is the platform minimum for this format, and MODE_STREAM lets run push
        // data with write as it arrives.
        intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO ,AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO ,AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
         
        audioTrack.play();  
		
        while ( bRunning) {
        	
        	packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        	if ( packet != null ) {
      			try {
      				datagramSocket.receive(packet);  // raise exception wile socket is closed.

      			} catch (IOException e) {
      				// Timeouts land here too, which returns control to the while test so a stop
      				// request is honoured.
      				continue ;
      			}

                // getData returns receiveBuffer itself, so bytes past packet.getLength() may be
                // left over from an earlier datagram.
                byte[] d = packet.getData();
                
                // packet length is little-endian in bytes 4-5, audio data starts at byte 16
                int checkLength = (d[5]&0xFF) << 8 | d[4]&0xFF ;
                // The length must be at least 0x10, the header size, for the packet to be used.
                if (checkLength >= 0x10) {
                	
                	packetSize = checkLength;
                	
                	// Drops a packet whose header claims more bytes than were received. For
                	// example, d[4]=0x10 and d[5]=0x01 give 0x0110 = 272, which needs a datagram
                	// of at least 272 bytes and adds 256 audio bytes.
                	if (packetSize > packet.getLength() || total + (packetSize - 16) > playbuffer.length) {
                		continue ;
                	}
                	
                    byte[] byteAudio = new byte[packetSize - 16];
                    
                    System.arraycopy(d, 16, byteAudio, 0, byteAudio.length);
                                
                    // swap the byte order of each 16-bit sample
                    for (int i = 0; i + 1 < byteAudio.length; i+=2)
                    {
                        // When the audio length is odd, the last byte has no partner and stays as
                        // it is.
                        buftmp = byteAudio[i];
                        byteAudio[i] = byteAudio[i+1];
                        byteAudio[i+1] = buftmp;
                    }
                    
                    // Counts the packets in the current batch; a dropped packet is not counted.
                    write++;
                    System.arraycopy(byteAudio, 0, playbuffer, total, byteAudio.length);
                    
                    total += byteAudio.length;
                    
                    // play after every fourth packet
                    if (write == 4)
                    {
                    	// Each packet adds at most 512 bytes, so four packets fill at most the
                    	// 2048-byte playbuffer. When sound is not 1 the batch is discarded instead
                    	// of played, but the counters still reset so the next batch starts at
                    	// offset 0.
                    	if (sound == 1)
                    		audioTrack.write(playbuffer, 0, total);
                        total = 0;
                        length = 0;
                        write = 0;
                    }
                }
      			
        	}
        	
        	packet = null ;
        }

        // Reached only after bRunning goes false; the track is released before the socket is
        // closed.
        audioTrack.stop();
        audioTrack.release();
        if (datagramSocket != null)
        {
        	datagramSocket.close();
        }
      
        
    }
	
	
	/**
	 * Kept across loop iterations: total is the fill offset and write is the packet count of the
	 * pending batch.
	 */
	byte[] playbuffer = new byte[2048];
	byte buftmp = 0;
    int write = 0, length = 0, total = 0, save = 0, all = 0;

}
