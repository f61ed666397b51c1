/*
 * Models a playlist as header fields plus an ordered list of tracks. PlaylistFile holds the JSON
 * object it last read or wrote, the public constructor turns that object into a Playlist, and save
 * writes a Playlist back out. PlaylistExpander builds a Playlist directly from parallel arrays.
 * Both helpers report progress through a volatile state field that another thread can set to
 * CANCELLED. Nothing is locked, so these fields are the only coordination between threads.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist of audio tracks. PlaylistFile loads and saves it as JSON in an app-private file;
 * PlaylistExpander builds one from the arrays of track files, titles, descriptions and types.
 */
public class Playlist
{
   public String id;
   public String name;
   public String artist;
   public String album;
   public String artwork;
   public String genre;
   public final ArrayList<Track> tracks = new ArrayList<>();

   public static class Track
   {
      public String file;
      public String title;
      public String description;
      public String trackType;
   }

   /**
    * Private, so new playlists come only from a loaded file or from the nested expander.
    */
   private Playlist()
   {
   }

   /**
    * Builds the playlist that a loaded file holds.
    */
   public Playlist(PlaylistFile playlistFile, Context context)
   {
      JSONObject json = playlistFile.json;
      // optString with a null fallback leaves a missing header field null. Track fields use the
      // one-argument form, so a missing track field becomes an empty string instead. The context
      // argument is not used.
      id = json.optString("id", null);
      name = json.optString("name", null);
      artist = json.optString("artist", null);
      album = json.optString("album", null);
      artwork = json.optString("artwork", null);
      genre = json.optString("genre", null);
      JSONArray trackArray = json.optJSONArray("tracks");

      // A missing tracks array gives an empty list, which is why the null check sits in the loop
      // condition.
      for (int i = 0; null != trackArray && i < trackArray.length(); ++i)
      {
         JSONObject trackJson = trackArray.optJSONObject(i);
         Track track = new Track();
         track.file = trackJson.optString("file");
         track.title = trackJson.optString("title");
         track.description = trackJson.optString("description");
         track.trackType = trackJson.optString("trackType");
         tracks.add(track);
      }
   }

   public static class PlaylistFile
   {
      public enum FileState { IDLE, RUNNING, CANCELLED, FAILED, DONE }

      /**
       * volatile, so a CANCELLED state set from another thread is seen by a load in progress.
       */
      public volatile FileState state = FileState.IDLE;
      /**
       * Read from the loaded file, or set to the time of the last save; 0 until one of these
       * succeeds.
       */
      public long savedTimeMillis;
      /**
       * Starts as an empty object, so building a Playlist from a file that was never loaded gives
       * all-null fields and no tracks.
       */
      private JSONObject json = new JSONObject();
      /**
       * Only save reads this, and the no-argument constructor leaves it null.
       */
      private Playlist playlist;

      public PlaylistFile()
      {
      }

      public PlaylistFile(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Reads the app-private file; a missing file throws FileNotFoundException, content that
       * isn't a saved playlist sets FAILED, and a cancel stops the read.
       */
      public void load(Context context, String filename) throws IOException
      {
         state = FileState.RUNNING;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();

         try (InputStream in = context.openFileInput(filename))
         {
            byte[] buffer = new byte[8192];

            for (int count; (count = in.read(buffer)) > 0; )
            {
               // Checked once per 8 KB buffer. load sets RUNNING on entry, so only a cancel made
               // while it runs is seen; the load then returns with state CANCELLED and json
               // unchanged.
               if (isCancelled())
               {
                  return;
               }
               bytes.write(buffer, 0, count);
            }
         }

         try
         {
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without savedTimeMillis makes getLong throw JSONException and ends as FAILED,
            // although json already holds the parsed object.
            savedTimeMillis = json.getLong("savedTimeMillis");
            state = FileState.DONE;
         }
         catch (JSONException e)
         {
            // Only parse errors are caught here. Other IOExceptions, such as a missing file,
            // propagate with state left at RUNNING.
            state = FileState.FAILED;
         }
      }

      /**
       * Writes the playlist to the app-private file, stamped with the time of saving.
       */
      public void save(Context context, String filename) throws IOException
      {
         state = FileState.RUNNING;

         try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
         {
            JSONArray trackArray = new JSONArray();

            for (Track track : playlist.tracks)
            {
               trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
                     .put("description", track.description).put("trackType", track.trackType));
            }
            // The same timestamp is written into the file and kept in savedTimeMillis, so a later
            // load of this file reads back the same value.
            savedTimeMillis = System.currentTimeMillis();
            json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("artist", playlist.artist)
                  .put("album", playlist.album).put("artwork", playlist.artwork).put("genre", playlist.genre)
                  .put("tracks", trackArray).put("savedTimeMillis", savedTimeMillis);
            out.write(json.toString().getBytes("UTF-8"));
            state = FileState.DONE;
         }
         catch (JSONException e)
         {
            state = FileState.FAILED;
            // FAILED is set first, then the error is wrapped so the caller handles a single
            // exception type.
            throw new IOException(e);
         }
      }

      public boolean isCancelled()
      {
         return FileState.CANCELLED == state;
      }
   }

   public static class PlaylistExpander
   {
      public enum ExpandState { IDLE, RUNNING, CANCELLED, DONE }

      public volatile ExpandState state = ExpandState.IDLE;
      public String artist;
      public String album;
      public String artwork;
      public String genre;
      private final String id;
      private final String name;
      /**
       * Defaults to empty, so build without setTracks gives a playlist with no tracks.
       */
      private String[] files = new String[0];
      private String[] titles;
      private String[] descriptions;
      private String[] trackTypes;

      public PlaylistExpander(String id, String name)
      {
         this.id = id;
         this.name = name;
      }

      /**
       * One track per file; a title, description or type that its array lacks is empty.
       */
      public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
      {
         // The arrays are kept by reference. build needs files to be non-null, while the other
         // three may be null.
         this.files = files;
         this.titles = titles;
         this.descriptions = descriptions;
         this.trackTypes = trackTypes;
         return this;
      }

      private static String at(String[] array, int index)
      {
         // Example: with two titles, index 3 gives an empty string, as does a null array.
         return (null != array && index < array.length) ? array[index] : "";
      }

      /**
       * Returns the new playlist, or null once cancelled.
       */
      public Playlist build()
      {
         // A cancel made before build starts returns null without ever setting RUNNING.
         if (isCancelled())
         {
            return null;
         }
         state = ExpandState.RUNNING;
         Playlist playlist = new Playlist();
         playlist.id = id;
         playlist.name = name;
         playlist.artist = artist;
         playlist.album = album;
         playlist.artwork = artwork;
         playlist.genre = genre;

         for (int i = 0; i < files.length; ++i)
         {
            // Checked before each track, so a cancel from another thread stops at the next track
            // and the partial playlist is dropped.
            if (isCancelled())
            {
               return null;
            }
            Track track = new Track();
            track.file = files[i];
            track.title = at(titles, i);
            track.description = at(descriptions, i);
            track.trackType = at(trackTypes, i);
            playlist.tracks.add(track);
         }
         state = ExpandState.DONE;
         return playlist;
      }

      public void cancel()
      {
         state = ExpandState.CANCELLED;
      }

      public boolean isCancelled()
      {
         return ExpandState.CANCELLED == state;
      }
   }
}
