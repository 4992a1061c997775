/*
 * Shows the track info dialog from the item alone. It clears the running task and pendingItem,
 * fills title and description from the item, blanks artist, album, year and shoutcast, resets the
 * scroll, marks the dialog as showing and opens it.
 */
package com.lannerel.trippiered;

/**
 * Track info fetch handlers: Shows the track info dialog with only the item's own
 * title and description.
 */
final class Audio486636_ShowBasicTrackInfo implements Runnable {
  final Audio486636 outer;
  final AudioItem item;

  Audio486636_ShowBasicTrackInfo(Audio486636 audio, AudioItem audioitem) {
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
    outer.removeDialog(Audio486636.DIALOG_GETTING_TRACK_INFO);
    outer.trackInfoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Reset so the dialog opens at its top and not at the offset of an earlier item.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(Audio486636.DIALOG_TRACK_INFO);
  }
}
