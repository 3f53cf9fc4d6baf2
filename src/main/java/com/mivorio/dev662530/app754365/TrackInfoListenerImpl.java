/*
 * Fills the owner's track-info fields when the info arrives and then opens dialog 2 in place of
 * dialog 3. Title and description always come from the item, while artist, album and year come
 * from trackInfo. The owner's caption is set up only after every field is assigned, so it sees the
 * new values.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio271691 owner;
    final AudioItem item;

    TrackInfoListenerImpl(Audio271691 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishLoadingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoCaption();
        owner.showingTrackInfo = true;
        owner.hideImageView();
        owner.showDialog(2);
    }
}
