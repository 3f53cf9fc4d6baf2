package com.mivorio.dev662530.app754365;

final class TrackInfoResultListener implements TrackInfoLookup.PlaylistCallback {
    final Audio271989 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio271989 audio271989, AudioItem audioItem) {
        activity = audio271989;
        item = audioItem;
    }

    @Override
    public void onResult(TrackLookupResult track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public void onError(String htmlResult, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity. Any other error code is
        // ignored.
        switch (code){
            case -3:
            case -1:
                activity.lastBadHtml = htmlResult;
                break;
        }
    }
}
