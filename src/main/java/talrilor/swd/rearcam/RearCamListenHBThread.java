/*
 * Waits on a UDP socket for a heartbeat datagram and reports it to mHandler once. Connect binds a
 * socket with a 500 ms timeout in up to three tries, reusing the previously bound port, and posts
 * that port as MSG_SEND_TXWAKEUP_PROT. While Connect fails, run keeps closing and rebinding. Each
 * received datagram is checked for 0x0F in byte 0 and 0x40 in byte 6, and the first match posts
 * MSG_GET_HEART_BIT and ends the thread. Every tenth receive failure posts MSG_GET_HB_FAIL and
 * forces a rebind.
 */
package talrilor.swd.rearcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RearCamListenHBThread extends Thread
{
	public static long FPS_MAX_INTERVAL = 1000000000;
	public int SOURCE_UDP_PORT = 50015 ;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;
	public boolean bRunning = false ;
	Handler mHandler = null;
	long start, now;
	String DeviceIP;
	DatagramSocket datagramSocket;
	DatagramPacket packet, send_packet;
	String strResult = null;
	public int mDeviceCount = 0;
	Handler mServiceHandler = null;
	
	RearCamListenHBThread(Handler handler) {
		mHandler = handler;
	}
	
	public void setHandler(Handler handler) {
		
		this.mHandler = handler;
		
	}
	
	public void PostPortMessage(int port)
	{
		if (mHandler  == null)
			return ;

	    Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_TXWAKEUP_PROT);
	    Bundle msgBundle = new Bundle();    
        msgBundle.putInt("port", port);
        message.setData(msgBundle);
	    mHandler.sendMessage(message);  
	}
	
	public void ResetCount() {
		
		mbFirstBring = 0 ;
	    ImageCount = 0 ;
	}
   	
	public void setDeviceState(boolean bValue) {
		bmServiceFindDevice = bValue ;
	}
	
   	/**
   	 * The only outside stop signal; it is not volatile, and run also clears it itself after a
   	 * heartbeat.
   	 */
   	public void setRunning(boolean bValue) {
		this.bRunning = bValue;
	}
   	
	public int getSocketPort() {
		
		if ( datagramSocket == null)
			return -1 ;
		
		return datagramSocket.getLocalPort() ;
	}

	public void setPort(int port) {
		SOURCE_UDP_PORT = port;
	}
	
	int port = -1;
	/**
	 * The retry loop counts with the field i rather than a local, trying up to three binds 50 ms
	 * apart while bRunning holds.
	 */
	public boolean Connect()   
	{
		boolean bresult = false;
		
		// reuse the port of the previous socket once one has been bound
		for (i = 0; i < 3 && bRunning; i++)
		{
			try
			{
				
				if (port == -1 )
					datagramSocket = new DatagramSocket();
				else
					datagramSocket = new DatagramSocket(port);
				
				bresult = true;
				datagramSocket.setSoTimeout(500); 
				Log.d("SendHB", "+++++ RearCamListenHBThread Connect Successful !!") ;
				PostPortMessage(datagramSocket.getLocalPort());
			
				port = datagramSocket.getLocalPort();
				bresult = true;
				break;
			}
			catch (SocketException e)
			{
				Log.d("SendHB", "--------------- RearCamListenHBThread Connect Exception !!") ;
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
		
		Log.d("SendHB", "===================== RearCamListenHBThread Connect is BBBBBBBBBBB :" + bresult) ;

		if( bresult == false ) {
			Log.d("SendHB", "Connection is fail fail fail fail fail!! BBBBBBBBBBB");
		}
		
		return bresult;
	}
	
   
   	int mbFirstBring = 0 ;
	int ImageCount = 0 ;
	int packetIndex = 0 ; 
	int tmp_packetIndex = 0 ;
	boolean fail_tag = false ;

	int mPayloadOffset = 0 ;
    int mJpegHdeaderLength = 589 ;
    byte[] mPayloadData = new byte[1024*512];
 	int mLastWidth = 0 ;
    int mLastHeight = 0 ;
    int mLastQP = 0 ;
    
    int mSendLen = 17 ;
	int mErrorCode = 0 ;
	int mSendErrorCode = 0 ;
	boolean mbSending = false ;

	int mTimeout = 0 ;
	int i = 0 ;
	byte[] mSendbuffer = new byte[17] ;
	boolean bmServiceFindDevice = false ;
    int packet_index = 0 ;
    int miErrorCount = 0 ;
    boolean mbGetHB = false ;
    
    public void run() 
    {
		// 12 bytes is the largest heartbeat read; receive cuts longer datagrams to this size.
		byte[] hb = new byte[12] ;
		
		miErrorCount = 0 ;
		mbGetHB = false ;
		
		// bConnect carries the socket state between iterations; false means close and rebind at
		// the top of the loop.
		boolean bConnect = Connect() ;

		while ( bRunning ) {
			
			if( bConnect == false ) {
				
				if (datagramSocket != null)
					datagramSocket.close();
				
				// A failed round waits only 50 ms per try, so rounds repeat quickly until one
				// succeeds or bRunning is cleared.
				bConnect = Connect() ;
				
				continue ;
			}

			// Receive HB from Device
			// ---------------------------------------------
			
			Log.d("SendHB", "+++++ RearCamListenHBThread Receive Loop !!") ;
			  
			packet = new DatagramPacket(hb, hb.length);
			
			if ( packet != null ) {

      			try {
      				datagramSocket.receive(packet);  // raise exception wile socket is closed.

  					Log.d("SendHB", "+++++ RearCamListenHBThread Receive !!") ;
      				
      			} 
      			catch (IOException e) {         				

      				e.printStackTrace();

					Log.d("SendHB", "--------------- RearCamListenHBThread Exception !!") ;

	      			
	      			// A successful receive does not reset this count, so it counts failures since
	      			// the last threshold reset. With a 500 ms timeout, ten silent receives in a
	      			// row take about five seconds.
	      			miErrorCount++ ;
	      			
	      			if (miErrorCount >= 10 && bRunning ) {
	      				
	      				miErrorCount = 0 ;
	      				
	      				Message message = mHandler.obtainMessage(RearCamMSG.MSG_GET_HB_FAIL);
	      				mHandler.sendMessage(message);
					
		  				// The next iteration closes this socket, and Connect binds a new one on
		  				// the same saved port.
		  				bConnect = false ;
	      			}
	      			// Skips parsing, since the packet holds no new data.
	      			continue ;

      			}
				
			} // if packet !=null;
      			
      			
				// Datagrams of seven bytes or fewer, or without both marker bytes, leave mbGetHB
				// false, and the loop receives again.
				byte[] d = packet.getData();
			    
		    // d is the 12-byte hb array itself. Bytes past getLength() remain from the previous
		    // one, so the datagram must reach byte 6.
		    if ( d != null && d.length == 12 && packet.getLength() > 6 ) {

					Log.d("SendHB", "+++++ RearCamListenHBThread Parse Get HB !!") ;
					
		    	byte HBCommand = (byte) 0x0F ;
		    	byte HBTag = (byte)0x40 ;
			    
		    	if ( (d[0] == HBCommand) && ( d[6] == HBTag) ) {
		    		
					Log.d("SendHB", "+++++ RearCamListenHBThread Get HB Tag !!") ;
					
		    		mbGetHB = true ;
		    	}
				
		    } // d!=null;
		    

			// Once a heartbeat is seen, the thread stops itself, posts MSG_GET_HEART_BIT and
			// leaves the loop, and the socket is closed below.
			if ( mbGetHB ) {
	
				bRunning = false ;
	    		Message message1 = mHandler.obtainMessage(RearCamMSG.MSG_GET_HEART_BIT);

	    		mHandler.sendMessage(message1);
	    		
				Log.d("Message", "Get Device HB IP Addr=" + DeviceIP) ;
					
	    		Log.d("SendHB", "+++++ RearCamListenHBThread Get HB Successful !!") ;

	    		
	    		break ;
        	}
			else {
	    		continue ;
			}

		} // while loop


        // Closes whichever socket is left, whether after a heartbeat or after setRunning(false).
        if (datagramSocket != null)
          	{
            		datagramSocket.close();
          	}
        
	
    }


} //of class definition
