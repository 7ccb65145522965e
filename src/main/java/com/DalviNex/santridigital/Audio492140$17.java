package com.DalviNex.santridigital;

/**
Callback receiving the track info of an <code>AudioItem</code>.
*/
final class Audio492140$17 implements InfoCallback {
  final Audio492140 owner;
  final AudioItem item;

  Audio492140$17(Audio492140 owner, AudioItem item) {
    this.owner = owner;  this.item = item;
  } // <init>()

  /**
  Fills in the track details and shows them.

  @param  info  the track info, or null.
  */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 with the details is shown.
    owner.removeDialog(3);
    Audio492140.access$5300(owner);

    owner.infoTitle = item.title;

    // Without track info, the artist, album and year are blanked so no values from an earlier
    // track remain.
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    } // if (info != null)

    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    } // else

    owner.infoGenre = "";

    owner.infoDescription = item.description;

    Audio492140.access$5100(owner);

    // Marked ready only after every field has been filled in.
    owner.infoReady = true;

    Audio492140.access$5500(owner);

    owner.showDialog(2);
  } // onTrackInfo()
} // Audio492140$17 class
