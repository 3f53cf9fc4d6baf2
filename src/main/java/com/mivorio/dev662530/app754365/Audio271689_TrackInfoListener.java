/*
 * Handles a finished TrackInfo lookup for one AudioItem by closing the progress dialog, filling
 * the activity's track info fields and opening the track info dialog. Title and description always
 * come from the item. Artist, album and year come from the TrackInfo only when it is non-null.
 */
package com.mivorio.dev662530.app754365;

final class Audio271689_TrackInfoListener
implements TrackInfoListener
{
    final Audio271689 audio;
    final AudioItem item;

    Audio271689_TrackInfoListener(Audio271689 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio271689.DIALOG_GETTING_TRACK_INFO);
        audio.finishLoadingTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked, so values left from an earlier
        // track are not shown.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, because this path never fills it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setupTrackInfoCaption();
        // All fields are set before the flag and showDialog(DIALOG_TRACK_INFO), which come last.
        audio.showingTrackInfo = true;
        // Unlike the basic runnable, the image view is hidden after the caption is set up rather
        // than before the fields are assigned.
        audio.hideImageView();
        audio.showDialog(Audio271689.DIALOG_TRACK_INFO);
    }
}
