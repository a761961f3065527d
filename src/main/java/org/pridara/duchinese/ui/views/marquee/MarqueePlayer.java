/*
 * Wraps an AudioPlayer with its own playing flag and a progress feed. play starts the player and a
 * loop that runs every 50 ms on handler and posts progressReporter to the main thread. The
 * reporter passes the position to the listener only when it exceeds the last one reported; pause
 * and release stop the loop. Queries return false or 0 while no player is loaded, and load or
 * loadFromBytes must come before play has any effect.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import db.AudioPlayer;
import db.MediaAudioPlayer;

import app.cache.LessonCache;

public class MarqueePlayer {

  public interface ProgressListener {
    void onProgress(long time);
  }

  public boolean isPlayerPlaying() {
    if (player == null) {
      return false;
    }

    return player.isPlaying();
  }

  public int getCurrentPosition() {
    if (player == null) {
      return 0;
    }

    return player.getCurrentPosition();
  }

  public int getDuration() {
    if (player == null) {
      return 0;
    }

    return player.getDuration();
  }

  /**
   * Returns the wrapper's own flag, whereas isPlayerPlaying asks the player, so the two can differ
   * once the audio stops by itself.
   */
  public boolean isPlaying() {
    if (player == null) {
      return false;
    }
    return playing;
  }

  public void pause() {
    if (player != null && playing) {
      player.pause();
      handler.removeCallbacks(progressUpdater);
      playing = false;
    }
  }

  public void release() {
    handler.removeCallbacks(progressUpdater);
    playing = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  public boolean load(Context context, LessonCache.AudioEntry audioEntry) {
    player = new MediaAudioPlayer();
    player.prepare(context, audioEntry);
    return true;
  }

  public boolean loadFromBytes(Context context, byte[] audioData) {
    player = new MediaAudioPlayer();
    player.prepareFromBytes(context, audioData);
    return true;
  }

  public void setProgressListener(ProgressListener listener) {
    this.listener = listener;
  }

  public void setSpeed(float speed) {
    if (player != null) {
      player.setSpeed(speed);
    }
  }

  public void seekTo(long timeInMillis) {
    if (player == null) {
      return;
    }
    player.seekTo(timeInMillis);

    // Reset so the next position is reported even after a backward seek, since reports only go out
    // when the position rises.
    lastReportedPosition = -1;
  }

  public void play() {
    if (player == null) {
      return;
    }

    if (!playing) {
      player.start();
      handler.post(progressUpdater);
      playing = true;
    }
  }

  private AudioPlayer player;
  private ProgressListener listener;
  private boolean playing = false;

  private int lastReportedPosition = -1;
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Bound to the looper of the thread that creates this object, so it must be created on a thread
   * that has a looper.
   */
  private Handler handler = new Handler();
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      mainHandler.post(progressReporter);
      handler.postDelayed(this, 50);
    }
  };
  private Runnable progressReporter = new Runnable() {
    @Override
    public void run() {
      if (listener != null && player != null) {
        int position = getCurrentPosition();
        // Equal or lower readings are dropped; with a last report of 1200, a reading of 1200 is
        // skipped.
        if (position > lastReportedPosition) {
          listener.onProgress(position);
          lastReportedPosition = position;
        }
      }
    }
  };
}
