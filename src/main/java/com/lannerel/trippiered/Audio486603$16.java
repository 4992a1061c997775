package com.lannerel.trippiered;

/**
 * Handles the result of a stream info fetch for an item.
 */
final class Audio486603$16 implements StreamFetchTask.Listener {
  final Audio486603 outer;
  final AudioItem item;

  Audio486603$16(Audio486603 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  /*
   * Stream info is available, so pass it on to the activity.
   */
  @Override
  public final void onStreamInfo(StreamInfo info) {
    // The item captured at creation is handed over together with the fetched info.
    outer.showTrackInfo(item, info);
  }

  /*
   * Handles an error returned from the stream info fetch, remembering the
   * returned text for certain error codes.
   */
  @Override
  public final void onError(String html, int errCode) {
    // Only codes -1 and -3 store the text. Any other code leaves lastBadHtml at its previous
    // value.
    switch (errCode) {
      default:
        break;

      case -1:
      case -3:
        outer.lastBadHtml = html;
        break;
    }
  }
}
