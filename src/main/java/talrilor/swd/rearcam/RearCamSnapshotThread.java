/*
 * Stores a UI Handler at construction, and when started its run body does nothing and returns at
 * once.
 */
package talrilor.swd.rearcam;

import android.os.Handler;

public class RearCamSnapshotThread extends Thread {

    // UI Handler
    Handler mHandler = null;
    
    RearCamSnapshotThread(Handler handler)
    {
        mHandler = handler;
    }
    @Override
    public void run()
    {
        
    }
}
