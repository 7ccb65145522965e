/*
 * Reads a file's artist, album and year tags through MediaMetadataRetriever and keeps them as
 * immutable strings, returning null when all three are missing.
 */
package com.DalviNex.santridigital;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
The artist, album and year that a track's file names.
*/
final class TrackInfo {
  final String artist;
  final String album;
  final String year;

  private TrackInfo(String artist, String album, String year) {
    this.artist = artist;  this.album = album;  this.year = year;
  } // TrackInfo()

  /**
  Reads the track info of an audio file.

  @param   path  the path of the file.
  @return        the track info, or null when the file names no artist, album or year.
  @throws  RuntimeException  if the file can't be read.
  */
  static TrackInfo read(String path) throws IOException {
    MediaMetadataRetriever  retriever = new MediaMetadataRetriever();
    try {
      // setDataSource throws IllegalArgumentException when the file can't be opened. The finally
      // still releases the retriever, as it also does on the null return.
      retriever.setDataSource(path);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // Any one tag is enough: a file with only artist and year gives an info whose album is null.
      if (artist == null && album == null && year == null)
       return null;
      return new TrackInfo(artist, album, year);
    } finally
     { retriever.release(); } //finally
  } // read()
} // TrackInfo class
