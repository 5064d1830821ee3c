package com.caltavik.kalimosodo;

/** Shows the track info dialog with only the item's own title and description. */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio481658 owner;
    final AudioItem item;
    
   ShowTrackInfoRunnable(Audio481658 owner, AudioItem item) {
        this.owner = owner;
       this.item = item;
   }

    @Override
    public final void run() {
        // Remove the progress dialog (id 3).
        owner.removeDialog(Audio481658.GET_TRACK_INFO_DIALOG);
        owner.stopTrackInfoTask();
       owner.trackInfoTitle       = item.title;
       // Artist, album, year and Shoutcast are blanked so that values from an earlier track do not
       // show.
       owner.trackInfoArtist      = "";
       owner.trackInfoAlbum       = "";
       owner.trackInfoYear        = "";
       owner.trackInfoShoutcast   = "";
       owner.trackInfoDescription = item.description;
       // Show track info dialog (id 2).
       owner.prepareTrackInfoDialog();
       owner.showingTrackInfo = true;
       owner.showDialog(Audio481658.TRACK_INFO_DIALOG);
    }
}
