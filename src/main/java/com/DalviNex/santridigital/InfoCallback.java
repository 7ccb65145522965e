package com.DalviNex.santridigital;

/**
Callback receiving the track info read from a track's file.
*/
interface InfoCallback {
  /**
  @param  info  the track info, or null when the file has none.
  */
  void onTrackInfo(TrackInfo info);
} // InfoCallback interface
