/*
 * Holds the constants shared by the rearcam threads and the app: integer what-codes for Handler
 * messages, and string keys for setup values. RearCamListenSnapshotDataThread posts
 * MSG_GET_SNAPSHOT_BUFFER with its image bundle. The MSG_SEND_CMD1_PROT and MSG_SEND_AUDIO2_PROT
 * codes report a socket's local port as a "port" bundle int. Every what-code here has a distinct
 * value, so one handler can switch on all of them without ambiguity.
 */
package talrilor.swd.rearcam;

public class RearCamMSG {
	public static final int MSG_CONNECT_INIT = 1;
	public static final int MSG_CONNECT_SUCCESS = 2;
	public static final int MSG_CONNECT_FAIL = 3;
	public static final int MSG_GET_HEART_BIT = 4;
	public static final int MSG_SEND_HEART_BIT_FAIL = 5;
	public static final int MSG_GET_FIRST_IMAGE = 6;
	public static final int MSG_GET_IMAGE_BUFFER = 7;
	public static final int MSG_GET_IMAGE_FAIL = 8;
	public static final int MSG_GET_DATA_TIMEOUT = 9;
	public static final int MSG_GET_HB_FAIL = 10;
	public static final int MSG_WIFI_SCAN_OK = 11;
	public static final int MSG_WIFI_SCAN_FAIL = 12;
	public static final int MSG_WIFI_SET_PASSWORD_OK = 13;
	public static final int MSG_WIFI_SET_PASSWORD_FAIL = 14;
	public static final int MSG_WIFI_SET_CHANNEL_OK = 15;
	public static final int MSG_WIFI_SET_CHANNEL_FAIL = 16;
	public static final int MSG_WIFI_PWD_ENABLE = 17;
	public static final int MSG_WIFI_PWD_DISABLE = 18;
	public static final int MSG_GET_AUDIO_BUFFER = 19;
	public static final int MSG_GET_SNAPSHOT_BUFFER = 20;
	public static final int MSG_GET_RESOLUTION = 21;
	public static final int MSG_SET_BUTTON_ENABLE = 22;
	public static final int MSG_SEND_VIDEO_PROT = 23;
	public static final int MSG_SEND_AUDIO1_PROT = 24;
	public static final int MSG_SEND_AUDIO2_PROT = 25;
	public static final int MSG_SEND_TXWAKEUP_PROT = 26;
	public static final int MSG_SEND_RXWAKEUP_PROT = 27;
	public static final int MSG_SEND_CMD1_PROT = 28;
	public static final int MSG_SEND_CMD2_PROT = 29;
	
	/**
	 * Values jump from 29 to 32, leaving 30 and 31 unassigned.
	 */
	public static final int MSG_GET_TWC_WRONG_DATA = 32;
	public static final int MSG_GET_TWC_DATA = 33;
	public static final int MSG_TWC_CONNECT_SUCCESS = 34;
	
	public static final String REARCAM_STATIC_IP = "IPADDR";
	public static final String REARCAM_SETUP_NAME = "RearCamSetting";
	public static final String REARCAM_SETUP_SSID = "SSID";
	public static final String REARCAM_SETUP_PASSWORD = "PASSWORD";
	public static final String REARCAM_SETUP_CHANNEL = "CHANNEL";
	public static final String REARCAM_SETUP_RESULT = "RESULT";
	public static final String REARCAM_SETUP_ENTYPE = "ENTYPE";
	/**
	 * The camera's address: the rearcam.host system property, 192.168.0.1 when unset.
	 */
	public static final String REARCAM_HOST = System.getProperty("rearcam.host", "192.168.0.1");
	/**
	 * These two sit at 600 and 601, apart from the 1 to 34 range above.
	 */
	public static final int MSG_CUR_SSID = 600;
	public static final int MSG_RECONNECT_WIFI = 601;
	/**
	 * MSG_OK is 0. The hex codes below are 101, 102, 201, 202, 301 and 302 in decimal, one hundred
	 * per pair: listen-HB, receive-data and send-HB. Within each pair, the connect failure ends in
	 * 1 and the other failure ends in 2.
	 */
	public static final int MSG_OK = 0X000;
	public static final int MSG_WIFI_LISTENHB_CON_FAIL = 0x065;
	public static final int MSG_WIFI_LISTENHB_REC_FAIL = 0x066;
	public static final int MSG_WIFI_RECEIVEDATA_CON_FAIL = 0x0C9;
	public static final int MSG_WIFI_RECEIVEDATA_REC_FAIL = 0x0CA;
	public static final int MSG_WIFI_SENDHB_CON_FAIL = 0x12D;
	public static final int MSG_WIFI_SENDNHB_SEND_FAIL = 0x12E;
	
}
