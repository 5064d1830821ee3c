/*
 * Runnable the owner posts to show its track info dialog from the item alone. It removes
 * DIALOG_GETTING_TRACK_INFO and calls stopTrackInfoTask, fills the owner's track info fields, and
 * calls prepareTrackInfoDialog. Only then does it set showingTrackInfo and show DIALOG_TRACK_INFO.
 */
package com.caltavik.kalimosodo;

final class Audio481438_ShowItemInfoRunnable implements Runnable {

    Audio481438_ShowItemInfoRunnable(Audio481438 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio481438 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Fallback with text from the item only: title and description are filled, and every other
        // field is left empty.
        owner.removeDialog(Audio481438.DIALOG_GETTING_TRACK_INFO);
        owner.stopTrackInfoTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio481438.DIALOG_TRACK_INFO);
    }
}
