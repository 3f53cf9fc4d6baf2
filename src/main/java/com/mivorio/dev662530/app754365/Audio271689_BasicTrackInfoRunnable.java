/*
 * Closes the getting-track-info dialog, finishes loading and hides the image view, then fills the
 * activity's track info fields from the item alone and opens the track info dialog. No TrackInfo
 * is consulted, so this path never has artist, album or year values to show.
 */
package com.mivorio.dev662530.app754365;

/**
 * Shows track info with only the title and description. The other fields are cleared so earlier
 * values do not linger.
 */
final class Audio271689_BasicTrackInfoRunnable
implements Runnable
{
    final Audio271689 audio;
    final AudioItem item;

    Audio271689_BasicTrackInfoRunnable(Audio271689 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio271689.DIALOG_GETTING_TRACK_INFO);
        audio.finishLoadingTrackInfo();
        audio.hideImageView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // setupTrackInfoCaption runs after every trackInfo field is assigned, so anything it reads
        // from them belongs to this item.
        audio.setupTrackInfoCaption();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio271689.DIALOG_TRACK_INFO);
    }
}
