package com.cynelor.laguslamband;

/**
 * Shows the info dialog with only the item's title and description. Every other field is blanked
 * so nothing carries over from an earlier track.
 */
final class Audio571695$18
  implements Runnable
{
  final Audio571695 this$0;
  final AudioItem val$item;

  Audio571695$18(Audio571695 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio571695.access$5300(this.this$0);
    Audio571695.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio571695.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
