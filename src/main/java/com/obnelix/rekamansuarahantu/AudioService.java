/*
 * Keeps the playlist most recently handed over by either hook in a static field, so the last call
 * wins, whichever hook it came through.
 */
package com.obnelix.rekamansuarahantu;

/**
 * Stand-in for the audio player service, which is not part of this project: only the two hooks
 * through which the playlist manager hands it playlists, kept as the player's current playlist.
 */
public class AudioService
{
   /**
    * null until the first hook call.
    */
   static Playlist currentPlaylist;

   static void onPlaylistLoaded(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * The expanded playlist replaces the one it was expanded from.
    */
   static void onPlaylistExpanded(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
}
