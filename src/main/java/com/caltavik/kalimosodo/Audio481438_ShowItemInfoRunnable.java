package com.caltavik.kalimosodo;

final class Audio481438_ShowItemInfoRunnable implements Runnable {

    Audio481438_ShowItemInfoRunnable(Audio481438 thisIn, AudioItem audioItemTextInfo) {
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
        thisIn.stopTrackInfoTask();
        thisIn.trackInfoTitle = audioItemTextInfo.title;
        thisIn.trackInfoArtist = "";
        thisIn.trackInfoAlbum = "";
        thisIn.trackInfoYear = "";
        thisIn.trackInfoShoutcast = "";
        thisIn.trackInfoDescription = audioItemTextInfo.description;
        thisIn.prepareTrackInfoDialog();
        thisIn.showingTrackInfo = true;
        thisIn.showDialog(2);
    }
}
