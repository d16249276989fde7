/*
 * Waits on a UDP socket for a heartbeat datagram, reports it to mHandler and then ends. Connect
 * binds a socket (ephemeral the first time, the stored port afterwards) and posts the port with
 * MSG_SEND_TXWAKEUP_PROT. run keeps calling Connect while binding fails, until bRunning is
 * cleared. Each receive waits up to 500 ms, and every tenth failure since the last report posts
 * MSG_GET_HB_FAIL and forces a rebind. A datagram of more than 6 bytes whose byte 0 is 15 and byte
 * 6 is 64 counts as a heartbeat: the loop stops, MSG_GET_HEART_BIT is posted and the socket is
 * closed.
 */
package com.taldenia.rearcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RearCamListenHBThread  extends Thread          //创建一个线程 
{
	 long start;
	 long now;
	 int packetSize;
	 String strResult = null;
	 Handler  mHandler = null;
	 DatagramSocket datagramSocket;
	 DatagramPacket send_packet;
	 DatagramPacket packet;
	 Handler mServiceHandler = null;
	 public   int  mDeviceCount = 0;
     int i = 0;
     int port = -1;
     public final int TARGET_UDP_PORT = 30864;
     public int SOURCE_UDP_PORT = 50015;
     public final int UDP_MODE_SEND  = 128;//发送发现消息
     public final int UDP_MODE_ACK = 129;//确认消息
     public final int UDP_MODE_IMAGE = 64;//视频JPEG数据
     public final int UDP_MODE_MESSAGE = 65;
     public final int UDP_MODE_RESPONE = 66;

     public    boolean	 bRunning = false;// 线程标志 true：开启
     byte[]   mSendbuffer = new byte[17];
     int      mSendLen= 17;
     int      mErrorCode = 0;
     int      mSendErrorCode = 0;
     boolean  mbSending = false;
     int mbFirstBring = 0;
     int    ImageCount = 0;
     int    packetIndex = 0;
     int    tmp_packetIndex = 0;
     boolean fail_tag = false;
     byte[] mPayloadData = new byte[512*1024];
     int    mPayloadOffset = 0;
     int    mJpegHdeaderLength = 589;
     int    mLastWidth  = 0;
     int    mLastHeight = 0;
     int    mLastQP = 0;
	 int    mTimeout = 0;
     boolean	bmServiceFindDevice = false;
     int    packet_index = 0;
     int miErrorCount = 0;
     String   DeviceIP;
     /**
      * Cleared at the start of run; once set, the loop posts the heartbeat message and exits.
      */
     boolean  mbGetHB = false;  

      
    //参数为Handler类型变量
     RearCamListenHBThread(Handler mMessageHandler){
    		mHandler  = mMessageHandler;
      }     
	public void setHandler(Handler mMessageHandler) {
		mHandler = mMessageHandler;
	}
	public void PostPortMessage(int flag) {
		if (mHandler == null) {
			return;
		}

		Message message = mHandler.obtainMessage(RearCamMSG.MSG_SEND_TXWAKEUP_PROT);
		Bundle audiobundle = new Bundle();
		audiobundle.putInt("port", flag);
		message.setData(audiobundle);
		mHandler.sendMessage(message);
	}
	 public void ResetCount()
	 {
		 mbFirstBring = 0;
		 ImageCount = 0;
	 }
	 public void setDeviceState(boolean flag)
	 {
		 bmServiceFindDevice = flag;
	 }
     public void setRunning(boolean requestStop) 
     {
   	   bRunning = requestStop;
      }
     public int getSocketPort()
     {
    	 if (datagramSocket == null)
    		return -1;
    	 else
    		return datagramSocket.getLocalPort(); 
     }
     public void setPort(int port)
     {
    	 SOURCE_UDP_PORT = port;
     }
     
     /**
      * Up to three bind attempts, 50 ms apart, using the field i as the counter; it stops early
      * when bRunning is false, and the port is posted before it is stored.
      */
     public boolean Connect()
     {
    	 boolean bConnect = false;
    	 for (i = 0; i < 3&&bRunning; i++)										
 		{	
    		 try {
 				if (port == -1)
 					datagramSocket = new DatagramSocket();  
 				else
 					datagramSocket = new DatagramSocket(port);
 				datagramSocket.setSoTimeout(500);
 				bConnect = true;
 				Log.d("SendHB", "+++++ RearCamListenHBThread Connect Successful !!");
 				PostPortMessage(datagramSocket.getLocalPort());
 				port = datagramSocket.getLocalPort();
 				break;
 			} catch (SocketException e) {
 				Log.d("SendHB", "--------------- RearCamListenHBThread Connect Exception !!");
 				e.printStackTrace();
 				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
 			}	
 		}
    	 Log.d("SendHB", "===================== RearCamListenHBThread Connect is BBBBBBBBBBB :"+bConnect);
    	 if (!bConnect) {
				Log.d("SendHB", "Connection is fail fail fail fail fail!! BBBBBBBBBBB");
			}
         return bConnect;  
     }
    @Override
    public void run()
    {
    	// A longer datagram is cut to these 12 bytes by DatagramSocket.receive.
    	byte[] recbuf = new byte[12];  
		miErrorCount = 0;  
		mbGetHB = false;
		boolean bConnect;

    	bConnect = Connect();  
    	while(bRunning)
    	{
    		// A failed Connect gives up after three tries, so this retries in rounds until a bind
    		// succeeds or bRunning is cleared.
    		if (!bConnect) {
				// Closing the old socket frees its port, so Connect can bind the same port again.
				if (datagramSocket != null) {
					datagramSocket.close();
				}
				bConnect = Connect();
				continue;
			}
    		Log.d("SendHB", "+++++ RearCamListenHBThread Receive Loop !!");
    		packet = new DatagramPacket(recbuf, recbuf.length);  
       		if (null != packet) 
    		{
    			try {
					datagramSocket.receive(packet);
					Log.d("SendHB", "+++++ RearCamListenHBThread Receive !!");
				} catch (IOException e) 
				{
					e.printStackTrace();
					Log.d("SendHB", "--------------- RearCamListenHBThread Exception !!");
					// A good receive does not reset this count, so it totals the failures since
					// the last report.
					miErrorCount ++;
					if ((miErrorCount >= 10)&&bRunning)
					{// too many failed receives: report and reconnect
						miErrorCount = 0;
						Message message = mHandler.obtainMessage(RearCamMSG.MSG_GET_HB_FAIL);
						mHandler.sendMessage(message);
						bConnect = false;
					}
    				continue;
				} 
    			byte[] rec_data = packet.getData();
    			// getData returns recbuf, so the length is always 12. A shorter datagram leaves
    			// bytes from an earlier one in the tail, so it must reach byte 6.
    			if (rec_data != null && rec_data.length == 12 && packet.getLength() > 6)
    			{
    				Log.d("SendHB", "+++++ RearCamListenHBThread Parse Get HB !!");
    				if (rec_data[0] == 15 && rec_data[6] == 64)
    				{
    					Log.d("SendHB", "+++++ RearCamListenHBThread Get HB Tag !!");
    					mbGetHB = true;
    				}
    			}
    		}
    		// Reached after a non-heartbeat datagram as well; the flag is set only by the byte
    		// check above.
    		if (mbGetHB)
    		{
    			bRunning = false;
    			Message message = mHandler.obtainMessage(RearCamMSG.MSG_GET_HEART_BIT);
    			mHandler.sendMessage(message);
    			Log.d("Message", "Get Device HB IP Addr="+DeviceIP);
    			Log.d("SendHB", "+++++ RearCamListenHBThread Get HB Successful !!");
    			break;
    		}		
    	 }	
    	 // Reached after a heartbeat or after bRunning is cleared; the socket is closed in both
    	 // cases.
    	 if (datagramSocket != null) 
	     {
	    	 datagramSocket.close();  
   		}
    }
}
