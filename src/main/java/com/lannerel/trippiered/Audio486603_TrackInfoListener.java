/*
 * Turns the result of a track info fetch for one item into the dialog state of the Audio486603
 * screen. It clears the task, fills the fields from the item and the fetched tags, and opens the
 * track info dialog.
 */
package com.lannerel.trippiered;

/**
 * Handles the result of track info fetch.
 */
final class Audio486603_TrackInfoListener implements TrackInfoListener {
  final Audio486603 outer;
  final AudioItem item;

  Audio486603_TrackInfoListener(Audio486603 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // The progress dialog is removed before the track info dialog is shown. When the track info
    // is null, artist, album and year become empty strings.
    outer.removeDialog(Audio486603.DIALOG_FETCHING_TRACK_INFO);
    // Cleared first, so the screen no longer holds a reference to the finished fetch.
    outer.trackInfoTask = null;
    // Title and description always come from the item and never from the fetched tags.
    outer.trackInfoTitle = item.title;
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // Cleared only after all fields are set, just before the dialog opens.
    outer.pendingTrackInfoItem = null;
    outer.showDialog(Audio486603.DIALOG_TRACK_INFO);
  }
}
