/*
 * Links a StreamFetchTask to the Audio486636 screen for one item: on success it forwards the info
 * together with that item to showTrackInfo, and on failure it only records the uri in lastBadHtml,
 * for two error codes.
 */
package com.lannerel.trippiered;

/**
 * Handles the result of a stream info fetch for an item.
 */
final class Audio486636_StreamInfoListener implements StreamFetchTask.Listener {
  final Audio486636 outer;
  final AudioItem item;

  Audio486636_StreamInfoListener(Audio486636 audio, AudioItem audioitem) {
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
   * stream's uri for certain error codes.
   */
  @Override
  public final void onError(String uri, int errCode) {
    // Only an unparsable page and an HTTP error status store the uri. Any other code leaves
    // lastBadHtml at its previous value.
    switch (errCode) {
      // The default case comes first, but Java matches cases by value, so the two named codes
      // still reach the assignment below.
      default:
        break;

      case StreamFetchTask.ERROR_UNPARSABLE:
      case StreamFetchTask.ERROR_HTTP_STATUS:
        // Overwrites any earlier uri, so only the most recent bad page is kept.
        outer.lastBadHtml = uri;
        break;
    }
  }
}
