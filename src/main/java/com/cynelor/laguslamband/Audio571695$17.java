package com.cynelor.laguslamband;

/**
 * Handles the lookup dialog's result: closes dialog 3, fills the trackInfo fields for this item
 * and opens dialog 2.
 */
final class Audio571695$17
  implements DialogCallback
{
  final Audio571695 this$0;
  final AudioItem val$item;

  Audio571695$17(Audio571695 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio571695.access$5300(this.this$0);
    Audio571695 activity = this.this$0;
    AudioItem item = this.val$item;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blanked so no values
    // remain from a previous track.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio571695.access$5100(this.this$0);
    // Every trackInfo field is assigned before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    Audio571695.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
