package com.caltavik.kalimosodo;

final class Audio481438$18 implements Runnable {

    Audio481438$18(Audio481438 thisIn, AudioItem audioItemTextInfo) {
        this.thisIn = thisIn;
        this.audioItemTextInfo = audioItemTextInfo;
    }

    final Audio481438 thisIn;
    final AudioItem audioItemTextInfo;

    @Override
    public final void run() {
        // Fallback with text from the item only: title and description are filled, and every other
        // field is left empty.
        thisIn.removeDialog(3);
        Audio481438.clearTrackInfo(thisIn);
        // Here the view is updated right after clearing and before the new values are set, whereas
        // the details callback updates it after prepareTrackInfoView.
        Audio481438.updateTrackInfoView(thisIn);
        thisIn.trackInfoTitle = audioItemTextInfo.title;
        thisIn.trackInfoArtist = "";
        thisIn.trackInfoAlbum = "";
        thisIn.trackInfoYear = "";
        thisIn.trackInfoShoutcast = "";
        thisIn.trackInfoDescription = audioItemTextInfo.description;
        Audio481438.prepareTrackInfoView(thisIn);
        thisIn.showingTrackInfo = true;
        thisIn.showDialog(2);
    }
}
