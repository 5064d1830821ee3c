package com.caltavik.kalimosodo;

/** Fills in the track information and shows the track info dialog. */
final class TrackInfoLoadedCallback implements InfoCallback {
	
    final Audio481658 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio481658 owner, AudioItem item) {
        this.owner  = owner;
       this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails trackDetails) {
	   // Remove the progress dialog (id 3).
       owner.removeDialog(Audio481658.GET_TRACK_INFO_DIALOG);
       owner.stopTrackInfoTask();
       // Fill track information, with empty strings when no details were found.
       owner.trackInfoTitle       = item.title;
       if (null != trackDetails) {
        owner.trackInfoArtist      = trackDetails.artist;
        owner.trackInfoAlbum       = trackDetails.album;
        owner.trackInfoYear        = trackDetails.year;
	}else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
       // The Shoutcast field is always empty on this path.
       owner.trackInfoShoutcast   = "";
       owner.trackInfoDescription = item.description;

       // Show track info dialog (id 2).
       owner.prepareTrackInfoDialog();
       owner.showingTrackInfo = true;
       owner.showDialog(Audio481658.TRACK_INFO_DIALOG);
}
}
