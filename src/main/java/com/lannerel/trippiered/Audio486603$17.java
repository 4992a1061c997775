package com.lannerel.trippiered;

/**
 * Handles the result of track info fetch.
 */
final class Audio486603$17 implements TrackInfoListener {
  final Audio486603 outer;
  final AudioItem item;

  Audio486603$17(Audio486603 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown. When the track info is null, artist, album and
    // year become empty strings.
    outer.removeDialog(3);
    Audio486603.access$4900(outer);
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
    Audio486603.access$4700(outer);
    outer.showingTrackInfo = true;
    Audio486603.access$5100(outer);
    outer.showDialog(2);
  }
}
