/*
 * Shows the playlist's tracks and plays or describes the one the user picks. On create it asks the
 * playlist manager service to load the saved playlist, and its local receiver either lists the
 * tracks or, when nothing was loaded, asks for the playlist to be expanded from string resources.
 * A tap hands the track to AudioLoader, and the result reaches play() through TrackLoadCallback. A
 * long press shows dialog 3 and runs an InfoRequest on the cached file. Its callbacks fill the
 * shared info fields, compose infoText and set infoReady before dialog 2 is shown, because
 * onCreateDialog reads those fields.
 */
package com.DalviNex.santridigital;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
The audio screen: the playlist artwork over the list of the playlist's tracks.
A tap plays a track, loading it into the audio cache first; a long press
shows its details.
*/
public class Audio492140 extends Activity {

  //The private file the playlist is saved in, and the audio cache file
  static final String PLAYLIST_FILE = "santri_playlist";
  /**
   * The same name is handed to AudioLoader, which makes it the service's current cache, and is
   * used as the key for AudioCacheService.getCache in showTrackInfo, so both refer to one
   * registered map.
   */
  static final String CACHE_FILE = "santri_audio_cache";

  /**
   * Every extra name on the expand request is this prefix plus a suffix, for example
   * EXTRA+"FILENAME".
   */
  private static final String EXTRA = "com.DalviNex.santridigital.PlaylistManager.extra.";

  //The message of the last failed load, set by TrackLoadCallback
  String loadErrorMessage = null;

  //The details of the track shown in dialog 2
  String infoTitle = "", infoArtist = "", infoAlbum = "", infoYear = "", infoGenre = "",
    infoDescription = "";
  /**
   * Read by onCreateDialog; it is false from dropTrackInfo until a callback has filled every
   * field, so dialog 2 is never built from half-set values.
   */
  boolean infoReady = false;
  /**
   * The dialog 2 message built by composeTrackInfo from the info fields.
   */
  private String infoText = "";

  /**
   * Parallel to trackTitles: the list view's position indexes this list, so showTracks fills both
   * in the same order.
   */
  private final List<AudioItem> tracks = new ArrayList<>();
  private ArrayAdapter<String> trackTitles;
  private ListView trackList;
  private AudioLoader loader;
  //The running track info request, if any
  private InfoRequest infoRequest = null;

  /**
   * PLAYLIST_NOT_LOADED starts an expansion; the other registered actions, LOADED and EXPANDED,
   * both relist the tracks.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ((Audio492140_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED")
      .equals(intent.getAction()))
       expandPlaylist();
      else
       showTracks();
    } // onReceive()
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio492140);

    trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    trackList = findViewById(R.id.tracks);
    trackList.setAdapter(trackTitles);
    trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is valid in tracks because showTracks added each title right after its
        // track.
        AudioItem item = tracks.get(position);
        // Each tap gets a new callback; AudioLoader keys callbacks by URI, so a second tap on the
        // same track before its download ends replaces the first callback.
        loader.load(item, new TrackLoadCallback(Audio492140.this));
      } // onItemClick()
    });
    trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showTrackInfo(tracks.get(position));
        // Returning true consumes the long press, so no click follows and the track is not also
        // played.
        return true;
      } // onItemLongClick()
    });

    // Binding is asynchronous, so a tap before the service connects is reported as a download that
    // could not start.
    loader = new AudioLoader(this, CACHE_FILE);

    String prefix = Audio492140_PlaylistManager.getActionPrefix();
    IntentFilter  filter = new IntentFilter(prefix+"broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix+"broadcast.PLAYLIST_EXPANDED");
    filter.addAction(prefix+"broadcast.PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load request is started, so the reply broadcast cannot
    // arrive before anyone listens.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    startService(Audio492140_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  } // onCreate()

  /**
   * The cancel is sent only when the screen is finishing; a screen recreated without finishing
   * leaves the running work alone.
   */
  @Override
  protected void onDestroy() {
    // A finishing screen cancels a running load or expansion.
    if (isFinishing() && Audio492140_PlaylistManager.isLoadingOrExpanding(this))
     startService(new Intent(Audio492140_PlaylistManager.getActionPrefix()+"action.CANCEL", null,
       this, Audio492140_PlaylistManager.class));
    // The receiver is unregistered and the loader closed, so no late broadcast or load callback
    // reaches this destroyed screen.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    loader.close();
    super.onDestroy();
  } // onDestroy()

  /**
  Hands the playlist manager the playlist, not expanded yet, and has it expand
  the playlist from the string arrays, then save it.
  */
  private void expandPlaylist() {
    // The new playlist is made current before the EXPAND request is started, so it is in place
    // when the service handles that request.
    Audio492140_PlaylistManager.setCurrentPlaylist(
      new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
    Intent intent = new Intent(Audio492140_PlaylistManager.getActionPrefix()+"action.EXPAND", null,
      this, Audio492140_PlaylistManager.class);
    // The four array resource ids are sent, not their contents, for the service to read.
    intent.putExtra(EXTRA+"FILES_RES_ID", R.array.playlist_files);
    intent.putExtra(EXTRA+"TITLES_RES_ID", R.array.playlist_titles);
    intent.putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
    intent.putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    intent.putExtra(EXTRA+"FILENAME", PLAYLIST_FILE);
    // Asks for the expanded playlist to be saved to PLAYLIST_FILE, the file that onCreate later
    // loads.
    intent.putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
    startService(intent);
  } // expandPlaylist()

  /**
  Lists the titles of the current playlist's tracks.
  */
  private void showTracks() {
    // With no current playlist, both lists are left empty.
    Playlist playlist = Audio492140_PlaylistManager.getCurrentPlaylist();
    tracks.clear();
    trackTitles.clear();
    if (playlist != null) {
      tracks.addAll(playlist.tracks);
      for (AudioItem track : tracks)
       trackTitles.add(track.title);
    } //if (playlist != null)
  } // showTracks()

  /**
  Shows dialog 3 while the track info is read from the track's cached file,
  then the details in dialog 2.
  */
  private void showTrackInfo(AudioItem item) {
    // Every path out removes dialog 3: TrackInfoCallback, TrackDetailsWithoutInfo and
    // TrackInfoFailure.
    showDialog(3);
    AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
    // The cache may not be registered yet, or the track may not be downloaded; either way there is
    // no file to read.
    String path = (cache != null && cache.isCached(item.uri)) ? cache.getItemPath(item.uri) : "";
    if (!new File(path).isFile()) {
      // Without a cached file, the details are shown with blank artist, album, year and genre; the
      // work is posted, so it runs after this call returns.
      trackList.post(new TrackDetailsWithoutInfo(this, item));
      return;
    } //if (!new File(path).isFile())
    // Cancelling the earlier request skips its onPostExecute, so an older long press cannot
    // overwrite these details.
    endInfoRequest();
    infoRequest = new InfoRequest(new TrackInfoCallback(this, item), new TrackInfoFailure(this));
    infoRequest.execute(path);
  } // showTrackInfo()

  /**
  Plays a loaded track, or tells why it could not be loaded.
  */
  private void play(LoadResult result) {
    // AudioLoader calls onStatus before onLoaded, so loadErrorMessage is already set whenever the
    // file is null.
    if (result.file != null)
     startService(new Intent(this, AudioService.class).setData(Uri.fromFile(result.file)));
    else
     Toast.makeText(this, loadErrorMessage, Toast.LENGTH_LONG).show();
  } // play()

  //Drops the previous details dialog, so dialog 2 is made anew, and marks the info not ready
  private void dropTrackInfo() {
    // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again with the new title
    // and message; otherwise the dialog built earlier would be reused.
    removeDialog(2);
    infoReady = false;
  } // dropTrackInfo()

  private void composeTrackInfo() {
    // The format gets five arguments in this order; the title goes to the dialog's title instead.
    infoText = getString(R.string.track_details, infoArtist, infoAlbum, infoYear, infoGenre,
      infoDescription);
  } // composeTrackInfo()

  private void endInfoRequest() {
    // cancel(false) lets a running read finish, but AsyncTask then skips onPostExecute, so neither
    // callback runs.
    if (infoRequest != null)
     infoRequest.cancel(false);
    infoRequest = null;
  } // endInfoRequest()

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The details show only once every field has been filled in.
        if (!infoReady)
         return null;
        return new AlertDialog.Builder(this)
          .setTitle(infoTitle)
          .setMessage(infoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      case 3:
        // Indeterminate, as the read reports no progress.
        ProgressDialog  progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        return progress;
      default:
        return super.onCreateDialog(id);
    } //switch (id)
  } // onCreateDialog()

  /**
  Reads the track info of a cached file off the main thread, then hands it to
  its callback, or runs the failure callback when the file can't be read.
  */
  private static final class InfoRequest extends AsyncTask<String, Void, TrackInfo> {
    /**
     * Static, so the task holds no hidden reference to the screen; the callbacks carry the owner.
     */
    private final InfoCallback callback;
    private final Runnable onFailure;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private boolean failed = false;

    InfoRequest(InfoCallback callback, Runnable onFailure) {
      this.callback = callback;  this.onFailure = onFailure;
    } // InfoRequest()

    @Override
    protected TrackInfo doInBackground(String... paths) {
      try {
        // Only the first path is read.
        return TrackInfo.read(paths[0]);
      } catch (IOException | RuntimeException e) {
        // The flag tells a failed read apart from a successful read that returned null, which the
        // callback shows with blank fields.
        failed = true;
        return null;
      } //catch (IOException | RuntimeException e)
    } // doInBackground()

    @Override
    protected void onPostExecute(TrackInfo info) {
      // Both branches run on the main thread, where the dialogs and toast are handled.
      if (failed)
       onFailure.run();
      else
       callback.onTrackInfo(info);
    } // onPostExecute()
  } // InfoRequest class

  /**
  Callback receiving the result of loading an <code>AudioItem</code>.
  */
  static final class TrackLoadCallback implements AudioLoader.LoadCallback {
    /**
     * Holds the screen whose play() and loadErrorMessage it uses.
     */
    final Audio492140 owner;

    TrackLoadCallback(Audio492140 owner) {
      this.owner = owner;
    } // TrackLoadCallback()

    /**
    Called when the load operation has completed.

    @param  result  the result of the load operation.
    */
    @Override
    public final void onLoaded(LoadResult result) {
      // Hands the result back to the owner, which plays it.
      owner.play(result);
    } // onLoaded()

    /**
    Keeps the message reported with the status codes -3 and -1.

    @param  message  the reported message.
    @param  code     the status code.
    */
    @Override
    public final void onStatus(String message, int code) {
      // Any other status code leaves the stored message as it is.
      switch (code) {
        case -3:
          // play() shows this message when the result carries no file.
          owner.loadErrorMessage = message;
          break;
        case -1:
          owner.loadErrorMessage = message;
          break;
      } // switch (code)
    } // onStatus()
  } // TrackLoadCallback class

  /**
  Callback receiving the track info of an <code>AudioItem</code>.
  */
  static final class TrackInfoCallback implements InfoCallback {
    final Audio492140 owner;
    final AudioItem item;

    TrackInfoCallback(Audio492140 owner, AudioItem item) {
      this.owner = owner;  this.item = item;
    } // TrackInfoCallback()

    /**
    Fills in the track details and shows them.

    @param  info  the track info, or null.
    */
    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 with the details is shown.
      owner.removeDialog(3);
      // The old dialog 2 is dropped and infoReady cleared before any field changes.
      owner.dropTrackInfo();

      // The title comes from the track, not from the info, so it is set in either case.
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

      // The genre is blank even when the info is present.
      owner.infoGenre = "";

      // The description comes from the playlist's track, not from the file.
      owner.infoDescription = item.description;

      // infoText is composed only after every field is set, as it reads them all.
      owner.composeTrackInfo();

      // Marked ready only after every field has been filled in.
      owner.infoReady = true;

      // This request has already finished; this clears the reference to it.
      owner.endInfoRequest();

      // Because dialog 2 was removed, this builds a new dialog from the current fields.
      owner.showDialog(2);
    } // onTrackInfo()
  } // TrackInfoCallback class

  /**
   * Runs on the main thread through trackList.post when the track has no cached file.
   */
  static final class TrackDetailsWithoutInfo implements Runnable {
    final Audio492140 owner;
    final AudioItem item;

    TrackDetailsWithoutInfo(Audio492140 owner, AudioItem item) {
      this.owner = owner;  this.item = item;
    } // TrackDetailsWithoutInfo()

    /**
    Fills in the track details without any track info and shows them.
    */
    @Override
    public final void run() {
      // Same outcome as a null track info in TrackInfoCallback, except that endInfoRequest runs
      // before the fields are filled in and infoReady is set.
      owner.removeDialog(3);
      owner.dropTrackInfo();
      // Cancels any request still running from an earlier long press, so its result cannot replace
      // these details.
      owner.endInfoRequest();

      owner.infoTitle = item.title;

      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      // Example: a track not yet downloaded shows only its title and description.
      owner.infoGenre = "";

      owner.infoDescription = item.description;

      owner.composeTrackInfo();

      owner.infoReady = true;
      owner.showDialog(2);
    } // run()
  } // TrackDetailsWithoutInfo class

  /**
   * Runs from InfoRequest.onPostExecute when the file could not be read; the info fields and
   * dialog 2 are left as they were.
   */
  static final class TrackInfoFailure implements Runnable {
    final Audio492140 owner;

    TrackInfoFailure(Audio492140 owner) {
      this.owner = owner;
    } // TrackInfoFailure()

    /**
    Tells the user that the track info could not be obtained.
    */
    @Override
    public final void run() {
      // Closes dialog 3 before the long toast reports the failure.
      owner.removeDialog(3);
      // Only a toast reports the failure, and dialog 2 is not shown.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()
  } // TrackInfoFailure class
} // Audio492140 class
