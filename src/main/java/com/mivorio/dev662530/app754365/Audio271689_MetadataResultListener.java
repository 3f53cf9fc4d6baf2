/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result is forwarded with that item
 * to Audio271689.showTrackInfo, and an error may leave its text on the activity. The item is fixed
 * at construction, so each listener always reports the same item.
 */
package com.mivorio.dev662530.app754365;

/**
 * Passes a metadata fetch result for one AudioItem on to Audio271689.
 */
final class Audio271689_MetadataResultListener
implements MetadataFetchTask.ResultListener
{
    final Audio271689 audio;
    final AudioItem item;

    Audio271689_MetadataResultListener(Audio271689 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int status)
    {
        // Only statuses -3 and -1 keep the error text in lastBadHtml. Any other status is
        // ignored.
        switch (status)
        {
        case -3: 
        case -1: 
            // A later -3 or -1 error overwrites the earlier text, and a successful result does not
            // clear it.
            audio.lastBadHtml = error;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        audio.showTrackInfo(item, info);
    }
}
