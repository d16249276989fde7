/*
 * Receives video datagrams on a UDP socket and turns them into whole JPEG frames for the app.
 * Connect announces MSG_CONNECT_INIT and binds a socket with a 500 ms timeout, then reports its
 * port to mHandler, or posts MSG_CONNECT_FAIL when no bind succeeds. run hands each datagram to
 * PacketUtilities, which returns a JPEG once one is complete. Byte 18 of the datagram decides
 * whether that JPEG goes to mAppHandler as a live image or as a snapshot. Two consecutive receive
 * failures post a timeout or failure message to mHandler and end the thread, which closes the
 * socket on the way out.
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

public class RearCamListenDataThread extends Thread
{
	public static long FPS_MAX_INTERVAL = 1000000000;
	public int SOURCE_UDP_PORT =  50005 ;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;
	/**
	 * Not volatile; setRunning sets it, and run also clears it itself on failure.
	 */
	public boolean bRunning = false ;
	Handler mHandler = null;
	int i;
	long start, now;
	String DeviceIP;
	DatagramSocket datagramSocket;
	DatagramPacket packet, send_packet;
	String strResult = null;
	public int mDeviceCount = 0;
	Handler mAppHandler = null ;
	
	public void setAppHandler(Handler handler) {
		
		this.mAppHandler = handler;
		
	}
	
	RearCamListenDataThread(Handler handler) {
		mHandler = handler;
	}
	
	public void PostMessage(int Msg)
	{  
	    Message message = mHandler.obtainMessage(Msg);
	    mHandler.sendMessage(message);  
	}	
	
	public void PostPortMessage(int port)
	{  
		if (mHandler  == null)
			return ;

	    Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_VIDEO_PROT);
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
	
	/**
	 * Frames are dropped with only a log line until setAppHandler supplies a handler.
	 */
	public void PostImageToAPP(byte[] jepg) 
	{
		
		 if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...") ;
			return ;
		 }
		  
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_IMAGE_BUFFER);
        Bundle msgBundle = new Bundle();    
        msgBundle.putByteArray("JEPGBuffer", jepg);
        message.setData(msgBundle);
        mAppHandler.sendMessage(message);  
		
	}
	
	/**
	 * Reads four entries, so the array must hold at least four bytes; run passes v_resolution.
	 */
	public void PostResolutionToAPP(byte[] bresolution) 
	{
		 if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...") ;
			return ;
		 }

		Log.d("Message", "resolution[0] = " + bresolution[0]) ;
		Log.d("Message", "resolution[1] = " + bresolution[1]) ;
		Log.d("Message", "resolution[2] = " + bresolution[2]) ;
		Log.d("Message", "resolution[3] = " + bresolution[3]) ;
		  
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_RESOLUTION);
        Bundle msgBundle = new Bundle();    
        msgBundle.putByteArray("Resolution", bresolution);
        message.setData(msgBundle);
        mAppHandler.sendMessage(message);  
		
	}
	
	
	public void PostSnapshotToAPP(byte[] jepg) 
	{
		
		 if (mAppHandler == null) {
			Log.d("Message", "Listen Data: Waiting ...") ;
			return ;
		 }
		  
		Message message = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_SNAPSHOT_BUFFER);
        Bundle msgBundle = new Bundle();    
        msgBundle.putByteArray("SnapshotBuffer", jepg);
        message.setData(msgBundle);
        mAppHandler.sendMessage(message);  
		
	}
	
	
   	public void setRunning(boolean bRunning) {
		this.bRunning = bRunning;
	}
   	
	public int getSocketPort() {
		
		if ( datagramSocket == null)
			return -1 ;
		
		return datagramSocket.getLocalPort() ;
	}
	
	int port = -1;
	/**
	 * Makes up to three bind attempts while bRunning holds, waiting 50 ms after each failure.
	 */
	public boolean Connect()   
	{
		boolean bresult = false;
		
		// MSG_CONNECT_INIT goes out before any bind, even when bRunning is false and no attempt is
		// made.
		mErrorCode = RearCamMSG.MSG_CONNECT_INIT ;
		PostMessage(mErrorCode) ;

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
				datagramSocket.setSoTimeout(500); 
				PostPortMessage(datagramSocket.getLocalPort());
			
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
			PostMessage(RearCamMSG.MSG_CONNECT_FAIL) ;
		}
			
		Log.d("SendHB", "===================== RearCamListenDataThread Connect is ZZZZZZZZZZZZZZZZZ :" + bresult) ;

		if( bresult == false ) {
			Log.d("SendHB", "Connection is fail fail fail fail fail!! ZZZZZZZZZZZZZZZZZ");
		}
		return bresult;
	}
	
	public void run() 
    {
		// 2048 bytes is the largest datagram read; receive cuts any longer one to this size.
		byte[] receiveBuffer = new byte[2048] ;
		
		// Holds the partly assembled frame between datagrams for the whole run.
		PacketUtilities packetData = new PacketUtilities();
		
		// Reset before Connect, so first-packet tracking and image counting start fresh for this
		// run.
		mPayloadOffset = 0 ;
		ImageCount = 0;
		mbGetFirstPacket = false ;
		if( !Connect() ) {
			bRunning = false ;
			return ;
		}
		
		
		while ( bRunning ) {
        	
        	packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    		
    		if ( packet != null ) {

      			try {
      				datagramSocket.receive(packet);  // raise exception wile socket is closed.
      				
      				if (packet.getLength() > 0) {
      					// Any data resets the count, so only consecutive failures end the thread.
      					miErrorCount = 0 ;
      				} else if (packet.getLength() == 0) {
      					
      					Log.d("Time", "Get Dat Timout!") ; 
      					
      					miErrorCount++ ;
      					  
      					if (miErrorCount >= 2 && bRunning) {
          					
        					if (mbGetFirstPacket == true)
      							PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL) ;  // 抓jpeg超過2次行Timeout, 也提示要從來
      						else
      							PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT) ;  // 第一次抓jpeg超過2次行Timeout, Timeout Reconnect
      						
      						// Clearing bRunning and breaking leaves the loop, so the socket is
      						// closed below.
      						bRunning = false ;
      						break ;
      					}
      				}
      				
      				if (mbGetFirstPacket == false) {
          				// Keeps the sender of the first datagram as the text form produced by
          				// InetAddress.toString.
          				DeviceIP = packet.getAddress().toString();
          				mbGetFirstPacket = true ;
          			}

      			} 
      			catch (IOException e) 
      			{   
      						
      				e.printStackTrace();
          			miErrorCount++ ;
          			
					// Socket timeouts arrive here as IOException. Two in a row, about one second
					// without data at 500 ms each, reach this threshold.
					if (miErrorCount >= 2 && bRunning) {
      					
						if (mbGetFirstPacket == true)
							PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL) ;  // 抓jpeg超過2次行Timeout, 也提示要從來
						else
							PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT) ;  // 第一次抓jpeg超過2次行Timeout, Timeout Reconnect
  						
						bRunning = false ;
						break ;
					}
      				
      				continue ;
      			}

      			if ( packet != null )
      			{
		                // getData is receiveBuffer, shared by every receive, so bytes past the
		                // datagram length may be stale.
		                byte[] d = packet.getData();
		                
		                // d[18]: 0 = live image, 1 = snapshot
		                if ( (d[18]&0xFF) == 0 )
						{
		                	
		                	// Bytes 7 to 10 are copied for every live datagram, so the resolution
		                	// sent is whatever the latest datagram held when the first image
		                	// completed.
		                	System.arraycopy( d, 7,  v_resolution,  0, 4);
		                	
		                	// setPacket gets the datagram length, and a non-null result means a
		                	// whole JPEG has been assembled.
		                	byte[] byteJpeg = packetData.setPacket(packet.getData(), packet.getLength());
                            if ( byteJpeg != null) {
                            	
                            	ImageCount++ ;
                            	PostImageToAPP(byteJpeg);
                            	
                            	// ImageCount counts completed live and snapshot images alike, and
                            	// the resolution is sent only when the count equals 1 right after
                            	// a live image.
                            	if (ImageCount == 1) {
                            		// so can get first JPEG image for can get Resolution now.
                            		PostMessage(RearCamMSG.MSG_GET_RESOLUTION) ;
                            		PostResolutionToAPP(v_resolution);
                            	}
                            }
		                	
		                } else if ( (d[18]&0xFF) == 1 ){
                            // Snapshots go through the same assembler but do not update
                            // v_resolution.
                            byte[] byteJpeg = packetData.setPacket(packet.getData(), packet.getLength());
                            if ( byteJpeg != null) {
                            	
                            	ImageCount++ ;
                            	PostSnapshotToAPP(byteJpeg);
                            }
                            
                        }
		                
		                // Values of d[18] other than 0 and 1 are ignored.
		                d = null ;
      			}
      			
        	} // if packet !=null;  // for receive
    		
    		
    		packet = null ;
        	
        } // of while


		Log.d("steven", "packet length is ===> thread stop !!") ;
        
          // Runs both on a normal stop and after a failure break.
          if (datagramSocket != null)
          {
            datagramSocket.close();
          }
        
    }

	int mSendLen = 17 ;
	int mErrorCode = 0 ;
	int mSendErrorCode = 0 ;
	boolean mbSending = false ;
	boolean mbGetFirstPacket = false ;

	int ImageCount = 0 ;
	int packetIndex = 0 ; 
	int tmp_packetIndex = 0 ;
	boolean fail_tag = false ;
	/**
	 * Filled from bytes 7 to 10 of live datagrams and sent to the app with MSG_GET_RESOLUTION.
	 */
	byte[] v_resolution = new byte[4] ;

	int mPayloadOffset = 0 ;
    int mJpegHdeaderLength = 589 ;
    byte[] mPayloadData = new byte[1024*512];
 	int mLastWidth = 0 ;
    int mLastHeight = 0 ;
    int mLastQP = 0 ;
    /**
     * Counts consecutive receive failures; reaching 2 stops the thread.
     */
    int miErrorCount = 0 ;
    
    boolean bmServiceFindDevice = false ;
	
} //of class definition
