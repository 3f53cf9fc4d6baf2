package com.mivorio.dev662530.app754365;

final class Audio271954_MetadataResultListener
implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio271954
    this$0;
    final /* synthetic */ AudioItem
    val$a;
    Audio271954_MetadataResultListener(Audio271954 audio271954, AudioItem audioItem) {
        this.this$0 = audio271954;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 s) {
        this.this$0.showTrackInfo(this.val$a, s);
    }

    @Override
    public final void onError(String s, int n) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml unchanged.
        if (n != -3 && n != -1) return;
        this.this$0.lastBadHtml = s;
    }
}
