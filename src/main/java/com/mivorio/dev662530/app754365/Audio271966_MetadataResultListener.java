/*
 * Receives the outcome of a MetadataFetchTask started for one AudioItem. A result is passed
 * together with that item to activity.showTrackInfo. An error with code -3 or -1 leaves the
 * returned page in activity.lastBadHtml. Any other error code changes nothing on the activity.
 */
package com.mivorio.dev662530.app754365;

/**
 * Callback bound to one Audio271966 and one AudioItem. On success it shows the returned info for
 * that item.
 */
final class Audio271966_MetadataResultListener implements MetadataFetchTask.ResultListener
{

    final Audio271966 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Keep the returned page for codes -3 and -1
        switch (errorCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    /**
     * Holds the item so the callback shows info for the item that started the fetch.
     */
    Audio271966_MetadataResultListener(Audio271966 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
