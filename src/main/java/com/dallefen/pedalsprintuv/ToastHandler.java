/*
 * Shows toasts from any thread by posting the Toast call to a Handler. The Handler is bound to the
 * Looper of the thread that built this object, so the toast runs there; that thread must have a
 * Looper, for example the main thread.
 */
package com.dallefen.pedalsprintuv;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/*
* Handler Toast
*/
public class ToastHandler{

    private Context mContext;
    private Handler mHandler;

    /**
     * The Handler is created here, so it captures the constructing thread's Looper.
     */
    public ToastHandler(Context context){
        this.mContext = context;
        this.mHandler = new Handler();
    }

    /**
     * post() queues the runnable on the Handler's thread, whichever thread calls it.
     */
    private void runRunnable(final Runnable runnable){
        Thread thread = new Thread(){
            public void run(){
                mHandler.post(runnable);
            }
        };
        thread.start();
        thread.interrupt();
    }

    /**
     * The string resource is resolved inside the posted runnable, on the Handler's thread.
     */
    public void showToast(final int resourceId , final int duration){
        runRunnable(new Runnable(){
            public void run(){
                String message = mContext.getResources().getString(resourceId);
                Toast.makeText(mContext, message, duration).show();
            }
        });
    }

    public void showToast(final CharSequence message , final int duration){
        runRunnable(new Runnable(){
            public void run(){
                Toast.makeText(mContext, message, duration).show();
            }
        });
    }

}
