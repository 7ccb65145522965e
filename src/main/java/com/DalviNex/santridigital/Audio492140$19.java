package com.DalviNex.santridigital;

import android.widget.Toast;

final class Audio492140$19 implements Runnable {
  final Audio492140 owner;

  Audio492140$19(Audio492140 owner) {
    this.owner = owner;
  } // <init>()

  /**
  Tells the user that the track info could not be obtained.
  */
  @Override
  public final void run() {
    // Closes dialog 3 before the long toast reports the failure.
    owner.removeDialog(3);
    Toast  t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    t.show();
  } // run()
} // Audio492140$19 class
