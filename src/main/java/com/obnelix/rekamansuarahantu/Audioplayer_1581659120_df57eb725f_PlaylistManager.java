/*
 * Runs playlist loading, expanding and saving as intents handled one at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts that carry a filename, playlist
 * id or status name. A load reads a Playlist.PlaylistFile, checks its saved time against a maximum
 * age and, when it is fresh enough, builds the Playlist that becomes the static current playlist.
 * Expand and save intents then act on that current playlist. Every status change goes both to a
 * volatile field and to a private SharedPreferences file, so the static readStatus helpers can
 * report progress to other components. A cancel intent is caught in onStartCommand, which flags
 * the running file or expander before queued work checks those flags.
 */
package com.obnelix.rekamansuarahantu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581659120_df57eb725f_PlaylistManager extends IntentService
{
   /**
    * Prefix shared by every action and broadcast name below; getActionPrefix exposes it so
    * receivers can build matching filters.
    */
   private static final String ACTION_PREFIX = "com.example.rekamansuarahantu.Audioplayer_1581659120_df57eb725f.PlaylistManager.";
   public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL_PLAYLIST_LOAD_OR_SAVE = ACTION_PREFIX + "action.CANCEL";
   public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_ERROR= ACTION_PREFIX + "broadcast.ERROR";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.rekamansuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILENAME = "com.example.rekamansuarahantu.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.example.rekamansuarahantu.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.rekamansuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = "com.example.rekamansuarahantu.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.example.rekamansuarahantu.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.rekamansuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.rekamansuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS = "com.example.rekamansuarahantu.PlaylistManager.extra.STATUS";
   /**
    * Name of the private SharedPreferences file where setStatus records the latest status under
    * STATUS_PREFERENCE_KEY.
    */
   public static final String STATUS_PREFERENCE_NAME = "com.example.rekamansuarahantu.Audioplayer_1581659120_df57eb725f.PlaylistManager";
   public static final String STATUS_PREFERENCE_KEY = "STATUS";
   /**
    * Used only when a load intent carries no max-age extra: 1000*60*60*24 = 86,400,000 ms. The
    * first factor is cast to long, so the product is computed in long arithmetic.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECONDS = (long)1000 * 60 * 60 * 24;    // 24 hours

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel intent and never cleared, so every later load or expand in this service
    * instance reports cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Holds the file object of the latest load or save, so a cancel or onDestroy can mark it
    * CANCELLED while it is in use.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   /**
    * Holds the expander of the latest expansion, so a cancel or onDestroy can call cancel on it
    * during the build.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Static, so it outlives the service instance; successful load and expand broadcasts and
    * setCurrentPlaylist replace it, and expand and save intents read it.
    */
   private static Playlist currentPlaylist;

   public Audioplayer_1581659120_df57eb725f_PlaylistManager()
   {
      super("Audioplayer_1581659120_df57eb725f_PlaylistManager");
   }


   /**
    * Creates an Intent to load a playlist.
    * @see IntentService
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent intent= new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1581659120_df57eb725f_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);     // 0 means unlimited age
      return intent;
   }




   /**
    * Dispatches on the intent action; a null intent or an unknown action does nothing.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (null != intent)
      {
         String action = intent.getAction();

         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the limit falls back to 24 hours; createLoadIntent passes 0, which
            // means no limit.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

            if (null == filename || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);    // filename is required
               broadcastError(filename, null);
            }
            else
            {
               // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, so the
               // not-loaded broadcast below carries that status.
               Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // A cancel may have set the service flag or flipped the file or expander objects
               // while loading ran; any of these turns the result into CANCELLED_LOADING.
               if (!(cancelled || (null != playlistFile && playlistFile.isCancelled())  ||
                     (null != playlistExpander && playlistExpander.isCancelled())))
               {
                  if (null != playlist)
                  {
                     broadcastPlaylistLoaded(filename, playlist);
                  }
                  else
                  {
                     broadcastPlaylistNotLoaded(filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so the rest of this branch works on a single playlist
            // reference.
            Playlist playlist = currentPlaylist;

            if (null == playlist)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);    // nothing to expand
               broadcastError(null, null);
               return;
            }

            String playlistId = null;
            Playlist newPlaylist = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (null != playlist)
            {
               playlistId = playlist.id;
               filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
               titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
               descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
               trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving follows only when the filename is not empty and the intent asks for it; a
               // null filename passes this check, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               saveAfterExpanding = !"".equals(filename);
               saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel that arrived before the build starts ends the expansion here.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if (null != playlist)
            {
               Resources resources = getResources();

               if (null != resources)
               {
                  // Stored in the field before building, so a cancel from onStartCommand or
                  // onDestroy can reach it while setTracks and build run.
                  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                  if (null != playlistExpander)
                  {
                     // Each resource id names a string array, and the four arrays go to setTracks
                     // together.
                     String[] fileArray = resources.getStringArray(filesResId);
                     String[] titleArray = resources.getStringArray(titlesResId);
                     String[] descriptionArray = resources.getStringArray(descriptionsResId);
                     String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                     playlistExpander.artist = playlist.artist;
                     playlistExpander.album = playlist.album;
                     playlistExpander.artwork = playlist.artwork;
                     playlistExpander.genre = playlist.genre;
                     newPlaylist = playlistExpander.setTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();

                  }
               }
            }
            // Checked after the build because a cancel can arrive while it runs; a cancelled
            // expansion is reported as cancelled even when a playlist was built.
            if (null != playlistExpander && playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (null != newPlaylist)
            {
               setStatus(PlaylistStatus.EXPANDED);

               // AudioService gets the expanded playlist before any receiver hears of it.
               AudioService.onPlaylistExpanded(newPlaylist);

               // This also stores newPlaylist as the current playlist, so the save below and any
               // later save intent write the expanded version.
               broadcastPlaylistExpanded(newPlaylist);

               if (saveAfterExpanding)
               {
                  savePlaylist(newPlaylist, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);          }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
            // null or when the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL_PLAYLIST_LOAD_OR_SAVE.equals(action))
         {
            // Cancellation is already handled in onStartCommand.
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast helper uses this manager, so it is created before any intent is handled.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // cancel a playlist file operation that is still pending or running, unless we're saving
      if (PlaylistStatus.SAVING != status)
      {
         if (null != playlistFile &&
               (playlistFile.state == Playlist.PlaylistFile.FileState.IDLE  ||
                playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
         {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }

      }

      // cancel an expansion that is still pending or running
      if (null != playlistExpander &&
            (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IDLE  ||
             playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }



   /**
    * Runs on the main thread before the intent is queued, so cancellation takes effect while
    * onHandleIntent is still busy with earlier work.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      /**
       * Handle ACTION_CANCEL_PLAYLIST_LOAD_OR_SAVE here in order to get cancellation done as
       * soon as possible; we don't need to go through the normal looper queue.
       */
      if (null != intent)
      {
         String action = intent.getAction();

         if (ACTION_CANCEL_PLAYLIST_LOAD_OR_SAVE.equals(action))
         {
            // Load and expand check this flag; a save does not.
            cancelled = true;

            if (null != playlistFile)
            {
               playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (null != playlistExpander)
            {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }

      // The cancel intent still reaches the queue, where onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }



   // ---------------- helper functions -- internal utilities ------------------------------
   //

   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      // The preference is committed synchronously, so a readStatus call made after this returns
      // sees the new value.
      writePreference(STATUS_PREFERENCE_KEY, newStatus);
   }

   static public String getActionPrefix()
   {
      return ACTION_PREFIX;
   }



   private void broadcastError(String filename, String id)
   {

      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Carries the status name, so receivers can tell a failed or cancelled load, expand or save
      // apart; filename and id are added only when they are known.
      intent.putExtra(EXTRA_STATUS, status.name());

      if (null != filename)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (null != id)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      localBroadcastManager.sendBroadcast(intent);
   }



   private void broadcastPlaylistExpanded(Playlist newPlaylist)
   {

      if (null != newPlaylist)
      {
         Intent intent = new Intent();
         intent.setAction(ACTION_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // Set before sending, so receivers that call getCurrentPlaylist get the playlist named in
         // the broadcast.
         currentPlaylist = newPlaylist;

         intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
         localBroadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {

      if (null != playlist)
      {
         Intent intent = new Intent();
         intent.setAction(ACTION_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         currentPlaylist = playlist;

         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         localBroadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename)
   {

      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers learn
      // why no playlist came back.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);

      localBroadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename)
   {

      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);

      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns a playlist only when the file loads, is neither cancelled nor FAILED, and passes the
    * age check; otherwise it returns null and the status records why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistFile();

      if (null != playlistFile)
      {
         try
         {
            // Taken before the load, so time spent loading is not counted in the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (!playlistFile.isCancelled()  &&  playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
            {
               long deltaTime = now - playlistFile.savedTimeMillis;

               // if we have a valid max age and the playlist is too old, return null
               if (maxAgeMillisecs > 0  &&  (deltaTime < 0 ||deltaTime > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else    // unlimited age or else not too old
               {
                  playlist = new Playlist(playlistFile, this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before the caller broadcasts the loaded playlist.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)     // no problem; there just isn't a saved file
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }



   private void writePreference(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

      if (null != prefs)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (null != editor)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }



   /**
    * Success sets SAVED and broadcasts the filename; a null playlist, a null or empty filename, or
    * an IOException all end in ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean ok = false;

      if (null != playlist &&  null != filename  &&  !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);

         if (null != playlistFile)
         {
            try
            {
               playlistFile.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               ok = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      if (!ok)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Static, so activities can read the status the service last committed through any
    * ContextWrapper; it returns UNKNOWN when nothing has been stored.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME,
            Context.MODE_PRIVATE);

      if (null != prefs && prefs.contains(STATUS_PREFERENCE_KEY))
      {
         status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY,
               PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }


   /**
    * These checks reflect the last stored status, not whether the service is running.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (PlaylistStatus.EXPANDING == status);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   /**
    * Replaces the playlist that later expand and save intents act on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
}
