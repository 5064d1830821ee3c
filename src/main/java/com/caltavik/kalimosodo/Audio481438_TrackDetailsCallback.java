package com.caltavik.kalimosodo;

/**
 * Shows the track info dialog with the received track details.
 */
final class Audio481438_TrackDetailsCallback implements InfoCallback {

    Audio481438_TrackDetailsCallback(Audio481438 thisIn, AudioItem audioItemIn) {
        this.thisIn = thisIn;
        this.audioItemIn = audioItemIn;
    }

    final Audio481438 thisIn;
    final AudioItem audioItemIn;

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
        thisIn.removeDialog(3);
        thisIn.stopTrackInfoTask();
        thisIn.trackInfoTitle = audioItemIn.title;
        // Artist, album and year come from the details when present and are empty otherwise. Title
        // and description always come from the item, and the shoutcast field is always cleared.
        if (trackDetails != null) {
            thisIn.trackInfoArtist = trackDetails.artist;
            thisIn.trackInfoAlbum = trackDetails.album;
            thisIn.trackInfoYear = trackDetails.year;
        } else {
            thisIn.trackInfoArtist = "";
            thisIn.trackInfoAlbum = "";
            thisIn.trackInfoYear = "";
        }
        thisIn.trackInfoShoutcast = "";
        thisIn.trackInfoDescription = audioItemIn.description;
        thisIn.prepareTrackInfoDialog();
        // showingTrackInfo is set before dialog 2 is shown.
        thisIn.showingTrackInfo = true;
        thisIn.showDialog(2);
    }
}
