/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.ixlerel.dev2092.app97370;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
    }
}
