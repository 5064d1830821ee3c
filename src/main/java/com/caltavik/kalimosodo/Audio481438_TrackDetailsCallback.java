/*
 * InfoCallback that turns the result of a track details lookup into the owner's track info dialog.
 * It writes the owner's fields directly in a fixed order: remove DIALOG_GETTING_TRACK_INFO, call
 * stopTrackInfoTask, set the fields, call prepareTrackInfoDialog, set the flag, then show
 * DIALOG_TRACK_INFO. The item given at construction supplies title and description, so each
 * instance serves one item.
 */
package com.caltavik.kalimosodo;

/**
 * Shows the track info dialog with the received track details.
 */
final class Audio481438_TrackDetailsCallback implements InfoCallback {

    Audio481438_TrackDetailsCallback(Audio481438 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio481438 owner;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
        owner.removeDialog(Audio481438.DIALOG_GETTING_TRACK_INFO);
        owner.stopTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from the details when present and are empty otherwise. Title
        // and description always come from the item, and the shoutcast field is always cleared.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        // showingTrackInfo is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio481438.DIALOG_TRACK_INFO);
    }
}
