package com.DalviNex.santridigital;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
A service that loads, expands and saves playlists on the background thread
provided by IntentService.

After each request, an Intent is broadcast back to the application to
inform it of the result of the request.
*/
public class Audio492140_PlaylistManager extends IntentService {

  //The playlist that was last loaded or expanded
  private static Playlist currentPlaylist = null;

  //The current status; it is also saved in SharedPreferences
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  //The last playlist file that was requested to be loaded or saved
  private volatile Playlist.PlaylistFile playlistFile = null;
  //If we're expanding, this is the expander object we're using
  private volatile Playlist.PlaylistExpander playlistExpander = null;

  /**
   * Set by a CANCEL request in onStartCommand, which runs on the main thread while onHandleIntent
   * runs on the worker thread. It is volatile so the worker sees the change.
   */
  private volatile boolean cancelled = false;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
/**
  Creates an Intent to load a playlist file. A maximum age of 0 turns off
  the age check.

  @param   context  the context the Intent is created for.
  @param   filename the name of the playlist file to load.
  @return           an Intent containing the playlist load action info.
  */
  static Intent createLoadIntent(Context context, String filename) { // createLoadIntent()
    // Targets this class explicitly. The extras use the same keys that onHandleIntent reads.
    Intent intent = new Intent(
      getActionPrefix()+"action.LOAD", null,
      context, Audio492140_PlaylistManager.class
    );
    intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.FILENAME", filename);
    // Passed as a long because onHandleIntent reads it with getLongExtra. Without it, the one-day
    // default would apply.
    intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  } // createLoadIntent()

  /**
  Loads a playlist file and returns the resulting Playlist object.

  Runs on the service's background thread.
  
  @param   filename  the name of the playlist file to load.
  @param   maxAge    the maximum age of the playlist file in milliseconds, after
                     which it is stale; 0 or less turns off the check.
  @return            the loaded Playlist object, null if no playlist could be read.
  */
  private Playlist loadPlaylist(String filename, long maxAge) { // loadPlaylist()
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) try {
      // Taken before the load, so the age measures from when the request started.
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);

      //Stop if the load was cancelled or failed
      if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
       return playlist;

      // A timestamp in the future, giving a negative age, also counts as stale. With maxAge
      // 86400000 (one day), a file written 25 hours earlier is stale.
      if (maxAge > 0) {
        long age = now - playlistFile.timestamp;
        if (age < 0 || age > maxAge) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } //if (age < 0 || age > maxAge)
      } //if (maxAge > 0)
      // FRESH is set only when the file loaded and passed the age check. A cancelled or failed
      // read returns null and leaves the status unchanged.
      playlist = new Playlist(playlistFile, this, (byte) 0);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } //catch(IOException e)
    return playlist;
  } // loadPlaylist()
/**
  Reads the stored load/expand/save status of the playlist manager.

  @param   context  a ContextWrapper object specifying the application context the
                    SharedPreferences object should be accessed within.
  @return           a PlaylistStatus object indicating the playlist manager's status.
  */
  static PlaylistStatus readStatus(ContextWrapper context) { // readStatus()
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file is named after the action prefix without its trailing dot. setStatus
    // uses the same name, so both must change together.
    SharedPreferences  prefs =
    context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix(
      ).length() - 1)
    , Context.MODE_PRIVATE);

    // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    // constant.
    if (prefs != null && prefs.contains("STATUS"))
     status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  } // readStatus()

  /**
  Obtains the prefix prepended to all the Audio492140 playlist manager actions.

  @return   the playlist manager action prefix.
  */
  public static String getActionPrefix() { // getActionPrefix()
    // The last character is stripped to name the preferences file, so the trailing dot must stay
    // last.
    return "com.DalviNex.santridigital.Audio492140.PlaylistManager.";
  } // getActionPrefix()
/**
  Creates a new Audio492140_PlaylistManager service.
  */
  public Audio492140_PlaylistManager() {
    super("Audio492140_PlaylistManager");
  } // Audio492140_PlaylistManager()

  /**
  Sets the current playlist.

  @param    p   the Playlist object instance to keep.
  */
  static void setCurrentPlaylist(Playlist p) { // setCurrentPlaylist()
    // This is static, so it is shared by every instance and outlives the service object.
    currentPlaylist = p;
  } // setCurrentPlaylist()

  /**
  Saves the specified playlist to a playlist file with the supplied filename.

  Runs on the service's background thread.

  @param   p         the Playlist object instance to save.
  @param   f         the name of the playlist file to write.
  */
  private void savePlaylist(Playlist p, String f) { // savePlaylist()
    // A null or empty filename fails at once with ERROR_SAVING and an error broadcast.
    if (p == null || f == null || "".equals(f)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(f, null);
      return;
    } //if (p == null || f == null || "".equals(f))
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(p);
    if (playlistFile == null) return;
    try {
      Playlist.PlaylistFile file = playlistFile;
      file.state = Playlist.PlaylistFile.FileState.WRITING;
      DataOutputStream  os = null;
      try {
        os = new DataOutputStream(
        new BufferedOutputStream(openFileOutput(f, Context.MODE_PRIVATE)));
        file.write(os);
        file.state = Playlist.PlaylistFile.FileState.FINISHED;
      } catch (IOException e) {
        file.state = Playlist.PlaylistFile.FileState.FAILED;
        // Marked FAILED before rethrowing, so the outer catch reports ERROR_SAVING.
        throw e;
      } finally
       { if (os != null) { try {os.flush();} finally {os.close();} } } //finally
      // Reached only when write, flush and close all succeed. An exception from the finally block
      // also ends up in the outer catch.
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.FILENAME", f);
      broadcastManager.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    } //catch (IOException e)
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(f, null);
  } // savePlaylist()

  /**
  Stores the load/expand/save status of the playlist manager, and saves the
  status so it can be read from the interface if the process is destroyed.

  @param   s    a PlaylistStatus object indicating the playlist manager's status.
  */
  private void setStatus(PlaylistStatus s) { // setStatus()
    // Kept in memory for the broadcasts, and in preferences so readStatus works from other
    // components or after the process is gone.
    status = s;
    SharedPreferences  prefs =
    getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().
      length() - 1)
    , Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor  editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", s.name());
        // commit() writes synchronously on the calling thread, so the status is stored before the
        // next step runs.
        editor.commit();
      } //if (editor != null)
    } //if (prefs != null)
  } // setStatus()

  /**
  Broadcasts an error (i.e. load failure, save failure, expand failure) back
  to the user interface.

  @param   filename    the filename that failed to load/save, or null
  @param   playlistId  the playlist ID that failed to expand, or null
  */
  private void broadcastError(String filename, String playlistId) { // broadcastError()
    Intent intent = new Intent();
    intent.setAction(getActionPrefix()+"broadcast.ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Carries the status as set just before this call, so callers must set the status first.
    intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
     intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
     intent.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  } // broadcastError()

  /**
  Obtains the current Playlist object.

  @return   the current Playlist object, or null
  */
  static Playlist getCurrentPlaylist() { // getCurrentPlaylist()
    return currentPlaylist;
  } // getCurrentPlaylist()

  /**
  Assesses whether the playlist manager is currently expanding a playlist.

  The expand state is stored in SharedPreferences, so this test does
  not have to rely on an object instance.

  @param   context  a ContextWrapper object specifying the application context the
                    SharedPreferences object should be accessed within.
  @return           true if expanding, false if not.
  */
  static boolean isExpanding(ContextWrapper context) { // isExpanding()
    return readStatus(context) == PlaylistStatus.EXPANDING;
  } // isExpanding()

  /**
  Assesses whether the playlist manager is currently loading or expanding a playlist.
  
  The status is stored in SharedPreferences, so this test does
  not have to rely on an object instance.

  @param   context  a ContextWrapper object specifying the application context the
                    SharedPreferences object should be accessed within.
  @return           true if loading or expanding, false if not.
  */
  static boolean isLoadingOrExpanding(ContextWrapper context) { // isLoadingOrExpanding()
    switch(readStatus(context)) {
      case LOADING:
        //Fall through
      case EXPANDING:
        return true;
      default:
        return false;
    } //switch(status)
  } // isLoadingOrExpanding()

  /**
  Assesses whether the playlist manager is currently saving or expanding a playlist.
  
  The status is stored in SharedPreferences, so this test does
  not have to rely on an object instance.

  @param   context  a ContextWrapper object specifying the application context the
                    SharedPreferences object should be accessed within.
  @return           true if saving or expanding, false if not.
  */
  static boolean isSavingOrExpanding(ContextWrapper context) { // isSavingOrExpanding()
    switch(readStatus(context)) {
      case SAVING:
        //Fall through
      case EXPANDING:
        return true;
      default:
        return false;
    } //switch(status)
  } // isSavingOrExpanding()

  /**
  A system call overriden to set up the service upon creation.
  
  Gets the broadcast manager with which playlist-related broadcasts will be sent.
  */
@Override
  public void onCreate() {
    super.onCreate();

    //Get the broadcast manager with which broadcasts are sent
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  } // onCreate()

  /**
  A system call overriden to clean up after the service is no longer in use.
  
  A playlist file operation or expansion still in progress is cancelled.
  */
@Override
  public void onDestroy() {
    // A read or write in progress is marked cancelled, but not while the status is SAVING.
    if (status != PlaylistStatus.SAVING && playlistFile != null
    && (playlistFile.state == Playlist.PlaylistFile.FileState.READING
    || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    } //if (status != PlaylistStatus.SAVING && playlistFile != null ...
    // Only a pending or running expansion is cancelled. A finished one is left alone.
    if (playlistExpander != null
    && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
    || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      playlistExpander.cancel();
    } //if (playlistExpander != null && ...
    super.onDestroy();
  } // onDestroy()

  /**
  Executes playlist loads, expands, and saves on the service's background
  thread.
  
  @param   intent  an Intent passed from the calling application; its action
                   (LOAD, EXPAND or SAVE) controls the behavior.
  */
@Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
     return;
    String action = intent.getAction();
    Intent reply = null;
    Playlist playlist = null;

    if ((getActionPrefix()+"action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      // With no MAX_AGE extra, the age limit defaults to 86400000 ms, one day. createLoadIntent
      // passes 0 to turn the check off.
      String filename = intent.getStringExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.FILENAME"
      );

      //Pull out the maximum age in milliseconds
      long  maxAge = intent.getLongExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.MAX_AGE_MILLISECS"
      , DateUtils.DAY_IN_MILLIS
      );

      //If no filename is specified, report an error
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } //if (filename == null || "".equals(filename))

      //Attempt to load the playlist file
      playlist = loadPlaylist(filename, maxAge);

      //Broadcast the result unless the load was cancelled
      if (!cancelled) {
        // Any of the cancel flags turns the result into CANCELLED_LOADING and an error broadcast,
        // in place of a loaded or not-loaded reply.
        if(playlistFile == null || !playlistFile.isCancelled())
         if(playlistExpander == null || !playlistExpander.isCancelled())
          if(playlist != null) {
            if(playlist != null) {
              reply = new Intent();
              reply.setAction(
              getActionPrefix()+"broadcast.PLAYLIST_LOADED"
              );
              reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the one that EXPAND and SAVE act on.
              currentPlaylist = playlist;
              reply.putExtra(
              "com.DalviNex.santridigital.PlaylistManager.extra.FILENAME"
              , filename
              );
              reply.putExtra(
              "com.DalviNex.santridigital.PlaylistManager.extra.PLAYLIST_ID"
              , playlist.id
              );
              broadcastManager.sendBroadcast(reply);
            } //if (playlist != null)
          } //if(playlist != null)
          else {
            // Here playlist is null. The reply carries whatever status loadPlaylist left: STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING after a failed or cancelled read.
            reply = new Intent();
            reply.setAction(
            getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED"
            );
            reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            reply.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.STATUS", status.name());
            reply.putExtra("com.DalviNex.santridigital.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(reply);
          } //else
         else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
         } //else
        else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } //else
      } //if(!cancelled)
      else {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } //else
    } //if("com.DalviNex.santridigital.Audio492140...action.LOAD".equals(action))

    else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      //Attempt to expand the current playlist if there is one
      boolean saveAfterExpand = false;
      // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. With none, it fails
      // with ERROR_EXPANDING.
      Playlist current = getCurrentPlaylist();

      if (current == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } //if(current == null)

      String playlistId = current.id;
      // Each id names a string-array resource. A missing extra gives 0, which getStringArray
      // rejects with Resources.NotFoundException, so all four must be supplied.
      int filesResId = intent.getIntExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.FILES_RES_ID"
      , 0
      );
      int titlesResId = intent.getIntExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.TITLES_RES_ID"
      , 0
      );
      int descriptionsResId = intent.getIntExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
      , 0
      );
      int trackTypesResId = intent.getIntExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.TRACK_TYPES_RES_ID"
      , 0
      );
      String filename = intent.getStringExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.FILENAME"
      );

      // A null filename also passes this test, so SAVE_AFTER_EXPANDING is read. savePlaylist then
      // rejects the null name with ERROR_SAVING.
      if (!"".equals(filename)) {
        saveAfterExpand = intent.getBooleanExtra(
        "com.DalviNex.santridigital.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
        , false
        );
      } //if (!"".equals(filename))

      //If a playlist is loaded already, attempt to expand it
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      } //if(cancelled)
      else if (current != null) {
        Resources resources = getResources();
        String[]
          files = null,
          titles = null,
          descriptions = null,
          trackTypes = null;
        if (resources != null) {
          playlistExpander =
          new Playlist.PlaylistExpander(current.id, current.title);
          if (playlistExpander != null) {
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            // Artist, artwork, album and genre are carried over from the current playlist to the
            // expanded one.
            playlistExpander.artist = current.artist;
            playlistExpander.artwork = current.artwork;
            playlistExpander.album = current.album;
            playlistExpander.genre = current.genre;
            // Runs on this worker thread. A CANCEL handled in onStartCommand calls cancel() on
            // this expander while it runs.
            playlist = playlistExpander.expand(files, titles,
            descriptions, trackTypes).toPlaylist();
          } //if(playlistExpander != null)
        } //if(resources != null)
      } //else if(current != null)

      //If the expansion was cancelled, then bail
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } //if(playlistExpander != null && playlistExpander.isCancelled())
      else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the playlist that was expanded, while currentPlaylist becomes
        // the expanded result below.
        AudioService.onPlaylistExpanded(current);
        if(playlist != null) {
          reply = new Intent();
          reply.setAction(
          getActionPrefix()+"broadcast.PLAYLIST_EXPANDED"
          );
          reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          reply.putExtra(
          "com.DalviNex.santridigital.PlaylistManager.extra.PLAYLIST_ID"
          , playlist.id
          );
          broadcastManager.sendBroadcast(reply);
        } //if(playlist != null)

        // The save then reports SAVED or ERROR_SAVING in place of EXPANDED, with its own
        // broadcast.
        if (saveAfterExpand) {
          savePlaylist(playlist, filename);
          return;
        } //if(saveAfterExpand)
      } //else if(playlist != null)
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } //else
    } //if("com.DalviNex.santridigital.Audio492140..action.EXPAND".equals(action))

    else if ((getActionPrefix()+"action.SAVE").equals(action)) {
      // Saves currentPlaylist. With none loaded, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(
      "com.DalviNex.santridigital.PlaylistManager.extra.FILENAME"
      );
      savePlaylist(currentPlaylist, filename);
    } //if("com.DalviNex.santridigital.Audio492140..action.SAVE".equals(action))

    else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
    //Cancel requests are handled in onStartCommand()
    } //else if("com.DalviNex.santridigital.Audio492140..action.CANCEL".equals(action))

    return;
	} // onHandleIntent()

  /**
  Method override to accept requests to cancel. Once a cancel
  request is received, the running playlist operations are cancelled
  and the service is stopped.
  
  @param   intent    same as from onStartCommand().
  @param   flags     same as from onStartCommand().
  @param   startId   same as from onStartCommand().
  @return            same as from onStartCommand().
  */
@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix()+"action.CANCEL").equals(action)) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the worker while it is still busy.
        cancelled = true;
        
        if(playlistFile != null)
         playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        
        if(playlistExpander != null)
         playlistExpander.cancel();
        
        stopSelf();
      } //if(...action.CANCEL".equals(action))
    } //if(intent != null)
    // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand()
} // Audio492140_PlaylistManager class
