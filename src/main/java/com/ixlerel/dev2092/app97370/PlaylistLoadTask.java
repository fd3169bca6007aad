package com.ixlerel.dev2092.app97370;

import android.os.AsyncTask;

/**
 * A lookup that runs in the background for a screen. The screen keeps the running task in a field,
 * so it can cancel it when its progress dialog is cancelled or the screen is destroyed.
 */
abstract class PlaylistLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
