/*
 * Ends a failed track info request by removing dialog 3 and showing a long toast. The progress
 * indicator and the trackInfo fields are left as they were.
 */
package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    
    Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_TrackInfoErrorRunnable(final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        // The owner doubles as the toast's Context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
