/*
 * Shows the track info dialog from the item alone. It clears the running task and the pending
 * item, fills title and description from the item, blanks artist, album, year and shoutcast,
 * resets the scroll, marks the dialog as showing and opens it.
 */
package com.lannerel.trippiered;

/**
 * Track info fetch handlers: Shows the track info dialog with only the item's own
 * title and description.
 */
final class Audio486603_ShowBasicTrackInfo implements Runnable {
  final Audio486603 outer;
  final AudioItem item;

  Audio486603_ShowBasicTrackInfo(Audio486603 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  /*
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    // Fills the same fields as the listener does for null track info. Here the pending item is
    // cleared before the fields are set, not after.
    outer.removeDialog(Audio486603.DIALOG_FETCHING_TRACK_INFO);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Reset so the dialog opens at its top and not at the offset of an earlier item.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(Audio486603.DIALOG_TRACK_INFO);
  }
}
