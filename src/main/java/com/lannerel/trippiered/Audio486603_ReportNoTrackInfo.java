/*
 * Runs as a Runnable when a track info fetch fails: it drops the fetching-progress dialog of the
 * Audio486603 screen and shows a long toast saying track info is unavailable.
 */
package com.lannerel.trippiered;

import android.widget.Toast;

/**
 * Track info fetch handlers: Reports that no track info could be fetched.
 */
final class Audio486603_ReportNoTrackInfo implements Runnable {
  final Audio486603 outer;

  Audio486603_ReportNoTrackInfo(Audio486603 audio) {
    outer = audio;
  }

  /*
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    // Only the progress dialog is removed. The track info fields and dialog are left untouched.
    outer.removeDialog(Audio486603.DIALOG_FETCHING_TRACK_INFO);
    // outer serves as the Context that the toast needs.
    Toast.makeText(
        outer,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
