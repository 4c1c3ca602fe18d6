/*
 * Abstract Handler base that holds its Activity only by weak reference, so the handler does not
 * keep the Activity alive; subclasses supply handleMessage.
 */
package com.draratro.singstar.audio;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ReceiveHandler extends Handler {
    protected final WeakReference<Activity> mActivity;
    public ReceiveHandler( Activity activity ) {
        mActivity = new WeakReference<Activity>( activity );
    }
    @Override
    public abstract void handleMessage( Message msg );

}
