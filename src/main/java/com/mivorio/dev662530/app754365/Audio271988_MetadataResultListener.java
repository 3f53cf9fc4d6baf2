package com.mivorio.dev662530.app754365;

final class Audio271988_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio271988 this$0;
    final AudioItem  val$item;
    
    Audio271988_MetadataResultListener(Audio271988 audio271988, AudioItem audioItem) {
        this$0 = audio271988;
        val$item = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this$0.onShowTrackInfo(val$item, trackInfo);
    }
    
    @Override
    public final void onError(String error, int statusCode) {
        // Only codes -1 and -3 keep the error text in lastBadHtml. Every other code is ignored,
        // and no dialog or message is shown.
        switch (statusCode) {
        case -1:
        case -3:
            this$0.lastBadHtml = error;
            break;
        }
    }
}
