/*
 * Holds a playlist's metadata and tracks in memory and moves them to and from two sources.
 * PlaylistFile reads and writes a private binary file, and PlaylistExpander builds the track list
 * from four parallel string arrays. Either result becomes a Playlist, through the second
 * constructor or through toPlaylist. Both helpers keep a volatile state that another thread may
 * set to CANCELLED, and both check it between tracks, so a cancelled run ends early and yields no
 * playlist.
 */
package com.DalviNex.santridigital;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
A playlist: its id, title, artist, artwork, album and genre, and its tracks.
*/
final class Playlist {
  final String id;
  final String title;
  String artist;
  String artwork;
  String album;
  String genre;
  final List<AudioItem> tracks = new ArrayList<>();

  /**
  Creates a playlist that has not been expanded yet: it has no tracks.

  @param  id     the playlist ID.
  @param  title  the playlist title.
  */
  Playlist(String id, String title) {
    this.id = id;  this.title = title;
  } // Playlist()

  /**
  Creates a playlist from a playlist file that has been loaded.

  @param  file     the loaded playlist file.
  @param  context  the context the file was loaded in; not used.
  @param  flags    not used; the playlist manager passes 0.
  */
  Playlist(PlaylistFile file, Context context, byte flags) {
    // The tracks are added to this playlist's own list, so later changes to the file's list don't
    // show here; the AudioItem references themselves are shared.
    this(file.playlist.id, file.playlist.title);
    artist = file.playlist.artist;
    artwork = file.playlist.artwork;
    album = file.playlist.album;
    genre = file.playlist.genre;
    tracks.addAll(file.playlist.tracks);
  } // Playlist()

  /**
  A playlist as it is stored in a private file.
  */
  static final class PlaylistFile {
    enum FileState { READING, WRITING, FINISHED, FAILED, CANCELLED }

    // Set to CANCELLED by the playlist manager, from another thread, to stop a read.
    volatile FileState state = null;
    // When the file was written, in milliseconds since the epoch
    long timestamp = 0;
    Playlist playlist = null;

    PlaylistFile() {
    } // PlaylistFile()

    PlaylistFile(Playlist p) {
      playlist = p;
    } // PlaylistFile()

    boolean isCancelled() {
      return state == FileState.CANCELLED;
    } // isCancelled()

    /**
    Reads a playlist from a private file. The read stops between tracks once
    the state is CANCELLED, and leaves no playlist.

    @param   context   the context whose private files are read.
    @param   filename  the name of the playlist file.
    @throws  java.io.FileNotFoundException  if there is no such file.
    @throws  IOException                    if the file can't be read; the state is then FAILED.
    */
    void load(Context context, String filename) throws IOException {
      DataInputStream  in = new DataInputStream(
      new BufferedInputStream(context.openFileInput(filename)));
      try {
        // A cancel that arrives before the read starts is kept, since setting READING would
        // overwrite it.
        if (!isCancelled())
         state = FileState.READING;
        // The file layout, matching write: a timestamp, six nullable strings for id, title,
        // artist, artwork, album and genre, a track count, then four nullable strings per track.
        timestamp = in.readLong();
        // Java evaluates arguments left to right, so the first string read is the id and the
        // second is the title, the order write stores them in.
        Playlist p = new Playlist(readString(in), readString(in));
        p.artist = readString(in);
        p.artwork = readString(in);
        p.album = readString(in);
        p.genre = readString(in);
        // A zero or negative count gives an empty playlist. A count larger than the tracks present
        // ends in an EOFException, which the catch turns into FAILED.
        int count = in.readInt();
        for (int i = 0; i < count && !isCancelled(); i++)
         p.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
        if (isCancelled())
         return;
        playlist = p;
        state = FileState.FINISHED;
      } catch (IOException e) {
        state = FileState.FAILED;
        throw e;
      } finally
       { in.close(); } //finally
    } // load()

    /**
    Writes the playlist, stamped with the current time.

    @param   os  the stream to write to.
    */
    void write(DataOutputStream os) throws IOException {
      // The stamp is taken before writing, so it changes even if the write then fails. playlist
      // must be set beforehand, as the PlaylistFile(Playlist) constructor does.
      timestamp = System.currentTimeMillis();
      os.writeLong(timestamp);
      writeString(os, playlist.id);
      writeString(os, playlist.title);
      writeString(os, playlist.artist);
      writeString(os, playlist.artwork);
      writeString(os, playlist.album);
      writeString(os, playlist.genre);
      os.writeInt(playlist.tracks.size());
      for (AudioItem track : playlist.tracks) {
        writeString(os, track.uri);
        writeString(os, track.title);
        writeString(os, track.description);
        writeString(os, track.type);
      } //for (AudioItem track : playlist.tracks)
    } // write()

    // A string is written behind a flag telling whether it is null.
    private static void writeString(DataOutputStream os, String s) throws IOException {
      os.writeBoolean(s != null);
      // writeUTF stores a two-byte length and then modified UTF-8, so a string whose encoding
      // exceeds 65535 bytes throws UTFDataFormatException.
      if (s != null)
       os.writeUTF(s);
    } // writeString()

    private static String readString(DataInputStream in) throws IOException {
      // Mirrors writeString: a false flag gives null without reading any string bytes.
      return in.readBoolean() ? in.readUTF() : null;
    } // readString()
  } // PlaylistFile class

  /**
  Builds the tracks of a playlist from the string arrays that list them.
  */
  static final class PlaylistExpander {
    enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    final String id;
    final String title;
    String artist;
    String artwork;
    String album;
    String genre;
    // Set to CANCELLED through cancel(), from another thread, to stop an expansion.
    volatile ExpanderState state = ExpanderState.PENDING;
    private final List<AudioItem> tracks = new ArrayList<>();

    PlaylistExpander(String id, String title) {
      this.id = id;  this.title = title;
    } // PlaylistExpander()

    /**
    Cancels a pending or running expansion; a finished one stays as it is.
    */
    synchronized void cancel() {
      // Synchronized with expand's state changes, so a cancel is never overwritten by RUNNING or
      // FINISHED.
      if (state == ExpanderState.PENDING || state == ExpanderState.RUNNING)
       state = ExpanderState.CANCELLED;
    } // cancel()

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    } // isCancelled()

    /**
    Builds one track per index of the arrays. Arrays of unequal length fail the
    expansion.

    @return  this expander.
    */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
    String[] trackTypes) {
      // Checking and setting the state under the lock lets only one call run the expansion. Later
      // calls, or a call made after a cancel, return at once without touching tracks.
      synchronized (this) {
        if (state != ExpanderState.PENDING)
         return this;
        state = ExpanderState.RUNNING;
      } //synchronized (this)
      if (files == null || titles == null || descriptions == null || trackTypes == null
      || titles.length != files.length || descriptions.length != files.length
      || trackTypes.length != files.length) {
        // Nothing is added on failure. For example, three files with two titles fail here, and so
        // does any null array.
        state = ExpanderState.FAILED;
        return this;
      } //if (... unequal lengths)
      // A cancel mid-loop leaves the tracks added so far, but toPlaylist then returns null.
      for (int i = 0; i < files.length && !isCancelled(); i++)
       tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      synchronized (this) {
        // Only RUNNING becomes FINISHED, so a cancel that landed during the loop stays CANCELLED.
        if (state == ExpanderState.RUNNING)
         state = ExpanderState.FINISHED;
      } //synchronized (this)
      return this;
    } // expand()

    /**
    @return  the expanded playlist, or null unless the expansion finished.
    */
    Playlist toPlaylist() {
      if (state != ExpanderState.FINISHED)
       return null;
      Playlist p = new Playlist(id, title);
      // expand never sets artist, artwork, album or genre; they stay null unless the caller set
      // these fields first.
      p.artist = artist;
      p.artwork = artwork;
      p.album = album;
      p.genre = genre;
      p.tracks.addAll(tracks);
      return p;
    } // toPlaylist()
  } // PlaylistExpander class
} // Playlist class
