package com.cynelor.laguslamband;

/**
 * Listener for one item's track lookup. On error codes -3 and -1 the message is kept in
 * lastBadHtml; other errors are dropped.
 */
final class Audio571695$16
  implements ItemCallback.Listener
{
  final Audio571695 this$0;
  final AudioItem val$item;

  Audio571695$16(Audio571695 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = message;
  }

  @Override
  public final void onTrackItem(TrackItem trackItem)
  {
    Audio571695.access$3300(this.this$0, this.val$item, trackItem);
  }
}
