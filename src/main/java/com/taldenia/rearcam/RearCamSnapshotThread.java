/*
 * Holds a Handler, but its run does nothing, so a started thread ends at once.
 */
package com.taldenia.rearcam;

import android.os.Handler;

public class RearCamSnapshotThread extends Thread {
	Handler mHandler = null;
	
	RearCamSnapshotThread(Handler h){
		mHandler = h;
	}
	
	@Override
	public void run() {
	}

}
