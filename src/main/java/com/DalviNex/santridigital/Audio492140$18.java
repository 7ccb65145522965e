package com.DalviNex.santridigital;

final class Audio492140$18 implements Runnable {
  final Audio492140 owner;
  final AudioItem item;

  Audio492140$18(Audio492140 owner, AudioItem item) {
    this.owner = owner;  this.item = item;
  } // <init>()

  /**
  Fills in the track details without any track info and shows them.
  */
  @Override
  public final void run() {
    // Same outcome as a null track info in Audio492140$17, except that access$5500 runs before the
    // fields are filled in and infoReady is set.
    owner.removeDialog(3);
    Audio492140.access$5300(owner);
    Audio492140.access$5500(owner);

    owner.infoTitle = item.title;

    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoGenre = "";

    owner.infoDescription = item.description;

    Audio492140.access$5100(owner);

    owner.infoReady = true;
    owner.showDialog(2);
  } // run()
} // Audio492140$18 class
