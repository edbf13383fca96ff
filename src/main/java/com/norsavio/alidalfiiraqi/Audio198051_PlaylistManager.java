/*
 * Runs playlist work as queued intents on a background worker: LOAD reads a playlist file and, if
 * it can be read and is not older than a maximum age, makes it the shared current playlist; EXPAND
 * builds a larger playlist from the current one plus four string-array resources and can then save
 * it; SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can report progress to any context
 * without a service reference. Results and failures go out as broadcasts in the default category,
 * and a CANCEL intent, caught in onStartCommand before it is queued, flags the loader and expander
 * to stop.
 */
package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198051_PlaylistManager extends IntentService
{
    /**
     * Shared through the static accessors between the service and its callers; this class replaces
     * it only after a successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist                       currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader      playlistLoader   = null;
    private volatile Playlist.PlaylistExpander    playlistExpander = null;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so once set it applies to every later
     * intent handled by this instance.
     */
    private volatile boolean                      cancelled     = false;
    private volatile PlaylistStatus               status        = PlaylistStatus.UNKNOWN;


    // Returns the playlist read from the given file, or null if it is stale, missing or unreadable.
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
       Playlist   playlist= null;
       playlistLoader = new Playlist.PlaylistLoader();
       if (playlistLoader != null)
       {
          try
          {
             final long started = System.currentTimeMillis();
             playlistLoader.read(this, filename);

             if ( playlistLoader.isCancelled() ||
                  playlistLoader.hasFailed() )
             {
                // A cancelled read leaves the status as LOADING; onHandleIntent then sees the
                // cancellation and records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled())
                {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                }
             }
             else
             {
                // The age is measured from when reading began, for example started 10,000 minus
                // timestamp 4,000 gives an age of 6,000 ms.
                final long age = (started - playlistLoader.timestamp);
                // A maxAge of zero or less turns the check off; otherwise an age above maxAge, or
                // a negative age from a timestamp later than the start, counts as stale, e.g. an
                // age of 6,000 with maxAge 5,000 gives STALE.
                if ( maxAge > 0 &&
                     ( age < 0 ||
                       age > maxAge ) )
                {
                   setStatus(PlaylistStatus.STALE);
                }
                else
                {
                   // The playlist is built only after a read that was neither cancelled nor failed
                   // and passed the age check.
                   playlist = playlistLoader.toPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                }
             }
          }
          catch (FileNotFoundException ex)
          {
             // FileNotFoundException is a subclass of IOException, so it must be caught first to
             // report NOT_FOUND rather than ERROR_LOADING.
             setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch (IOException ex)
          {
             ex.printStackTrace();
             setStatus(PlaylistStatus.ERROR_LOADING);
          }
       }
       return playlist;
    }


    /**
     * Reads the persisted status, so it works from any context and after the service has ended; it
     * gives UNKNOWN when no status was ever stored, and valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper externalContext)
    {
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       final SharedPreferences preferences = externalContext.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager", MODE_PRIVATE);
       if (preferences != null && preferences.contains("STATUS"))
       {
          status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       }
       return status;
    }


    static Playlist getCurrentPlaylist()
    {
       return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
       currentPlaylist = playlist;
    }


    /**
     * Writes through a loader wrapping the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist or a null or empty filename skips the write and ends in
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
       boolean  success  = false;
       if (playlist != null && filename != null && !"".equals(filename))
       {
          // SAVING is recorded only once the arguments are valid.
          setStatus(PlaylistStatus.SAVING);
          playlistLoader = new Playlist.PlaylistLoader(playlist);
          if (playlistLoader == null)
          {
             return;
          }
          try
          {
             playlistLoader.write(this, filename);
             setStatus(PlaylistStatus.SAVED);

             // Signal that the file has been written.
             Intent intentPlaylistSaved = new Intent();
             intentPlaylistSaved.setAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_SAVED");
             intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
             intentPlaylistSaved.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
             sendBroadcast(intentPlaylistSaved);

             success = true;
          }
          catch (IOException ex)
          {
             ex.printStackTrace();
          }
       }
       // This covers both invalid arguments and an IOException from the write, and reports the
       // error with the filename only.
       if (!success)
       {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
       }
    }


    /**
     * commit writes synchronously, so a static status check made after this returns already sees
     * the new value; the field copy is what broadcastError and onDestroy read.
     */
    private void setStatus(PlaylistStatus status)
    {
       this.status = status;
       final SharedPreferences preferences = this.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager", MODE_PRIVATE);
       if (preferences != null)
       {
          final SharedPreferences.Editor editor = preferences.edit();
          if (editor != null)
          {
             editor.putString("STATUS", status.name());
             editor.commit();
          }
       }
    }


    /**
     * The status extra comes from the field, so every caller sets the status before calling this;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
       Intent broadcast = new Intent();
       broadcast.setAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.ERROR");
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       broadcast.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", this.status.name());
       if (filename != null)
       {
          broadcast.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
       }
       if (id != null)
       {
          broadcast.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", id);
       }
       sendBroadcast(broadcast);
    }


    /**
     * These checks read the persisted status, so they reflect the last step this service recorded,
     * even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper externalContext)
    {
       return getStatus(externalContext) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper externalContext)
    {
       final PlaylistStatus status = getStatus(externalContext);
       return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper externalContext)
    {
       final PlaylistStatus status = getStatus(externalContext);
       return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    public Audio198051_PlaylistManager()
    {
       super("Audio198051_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
       super.onCreate();
    }


    @Override
    public void onDestroy()
    {
       // A save in progress is not interrupted: the loader's stop reason is set only when the
       // status is not SAVING.
       if (status != PlaylistStatus.SAVING)
       {
          if (playlistLoader != null)
          {
             if ( playlistLoader.isReading() ||
                  playlistLoader.isWriting() )
             {
                playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
             }
          }
       }
       if (playlistExpander != null)
       {
          if ( playlistExpander.isRunning() ||
               playlistExpander.isPending() )
          {
             // The expander is cancelled whatever the status is.
             playlistExpander.cancel();
          }
       }
       super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
       if (intent != null)
       {
          final String action = intent.getAction();
          if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.LOAD".equals(action))
          {
             setStatus(PlaylistStatus.LOADING);
             final String   filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
             // Without the extra, playlists older than 86,400,000 ms, that is 24 hours, are
             // treated as stale.
             final long     maxAge   = intent.getLongExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

             // A null or empty filename never reaches the loader and is reported as ERROR_LOADING.
             if (filename != null && !"".equals(filename))
             {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Any of the three cancellation sources wins over the load result, even if a
                // playlist was read.
                if (cancelled ||
                    (playlistLoader    != null && playlistLoader.isCancelled()   ) ||
                    (playlistExpander  != null && playlistExpander.isCancelled() )   )
                {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(filename, null);
                }
                else
                {
                   if (loadedPlaylist != null)
                   {
                      // Signal that the loaded playlist is available.
                      Intent intentPlaylistLoaded = new Intent();
                      intentPlaylistLoaded.setAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_LOADED");
                      intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                      // The shared playlist is replaced before the broadcast so that receivers
                      // calling getCurrentPlaylist see the new one.
                      currentPlaylist = loadedPlaylist;
                      intentPlaylistLoaded.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(intentPlaylistLoaded);
                   }
                   else
                   {
                      // Signal that no playlist has been loaded.
                      Intent intentPlaylistNotLoaded = new Intent();
                      intentPlaylistNotLoaded.setAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                      // The status extra tells receivers why nothing was loaded, such as STALE,
                      // NOT_FOUND or ERROR_LOADING.
                      intentPlaylistNotLoaded.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", status.name());
                      intentPlaylistNotLoaded.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(intentPlaylistNotLoaded);
                   }
                }
             }
             else
             {
                // Bad arguments.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
             }
          }
          else if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.EXPAND".equals(action))
          {
             setStatus(PlaylistStatus.EXPANDING);
             // Working from a local reference keeps the expansion on one playlist even if the
             // static one is replaced meanwhile.
             final Playlist playlistToExpand = currentPlaylist;
             if (playlistToExpand != null)
             {
                String         playlistId                  = playlistToExpand.id;
                // Each of the four ids defaults to 0, which names no resource, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four.
                int            filesId                    = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID", 0);
                int            titlesId                   = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int            descriptionsId             = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int            trackTypesId               = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String   filename                   = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; if saving is requested, savePlaylist then
                // reports ERROR_SAVING.
                final boolean  saveAfterExpanding         = ( !"".equals(filename) &&
                                                              intent.getBooleanExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ); // SAVE_AFTER_EXPANDING=true to expand and save.
                Playlist       localExpandedPlaylist      = null;

                if (cancelled)
                {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError( null, playlistToExpand.id);
                }
                else
                {
                   if (playlistToExpand != null)
                   {
                      Resources resources = getResources();
                      if (resources != null)
                      {
                         // The expander takes the current playlist's id and title, and its
                         // creator, annotation, info and image are copied so the expanded playlist
                         // keeps them.
                         playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                         if (playlistExpander != null)
                         {
                            final String[] files          = resources.getStringArray(filesId          );
                            final String[] titles         = resources.getStringArray(titlesId         );
                            final String[] descriptions   = resources.getStringArray(descriptionsId   );
                            final String[] types          = resources.getStringArray(trackTypesId     );
                            playlistExpander.creator      = playlistToExpand.creator;
                            playlistExpander.annotation   = playlistToExpand.annotation;
                            playlistExpander.info         = playlistToExpand.info;
                            playlistExpander.image        = playlistToExpand.image;
                            // expand returns an expander whose getPlaylist gives the result; a
                            // null result is reported below as ERROR_EXPANDING.
                            final Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, types);
                            localExpandedPlaylist = expander.getPlaylist();
                         }
                         else
                         {
                            localExpandedPlaylist = null;
                         }
                      }
                      else
                      {
                         localExpandedPlaylist = null;
                      }
                   }
                   else
                   {
                      localExpandedPlaylist = null;
                   }
                }

                // Cancellation is checked again after expanding because CANCEL can arrive from the
                // main thread while expand runs.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError( null, playlistId);
                }
                else
                {
                   if (localExpandedPlaylist != null)
                   {
                      setStatus(PlaylistStatus.EXPANDED);

                      if (localExpandedPlaylist != null)
                      {
                         // Signal that we have an expanded playlist.
                         Intent intentPlaylistExpanded = new Intent();
                         intentPlaylistExpanded.setAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                         intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                         // The shared playlist is replaced before the broadcast so that receivers
                         // can read it by its id.
                         currentPlaylist = localExpandedPlaylist;
                         intentPlaylistExpanded.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
                         sendBroadcast(intentPlaylistExpanded);
                      }

                      // Saving runs on the worker after EXPANDED is recorded, so the status then
                      // moves on to SAVED or ERROR_SAVING.
                      if (saveAfterExpanding)
                      {
                         savePlaylist(localExpandedPlaylist, filename);
                      }
                   }
                   else if (!cancelled)
                   {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError( null, playlistId);
                   }
                }
             }
             else
             {
                // With no current playlist there is nothing to expand, so the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, null);
             }
          }
          else if ( "com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.SAVE".equals(action) )
          {
             // SAVING is recorded even before the arguments are checked; savePlaylist replaces it
             // with ERROR_SAVING if they are invalid.
             setStatus(PlaylistStatus.SAVING);
             final String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
             savePlaylist(currentPlaylist, filename);
          }
          else if ( "com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.CANCEL".equals(action) )
          {
          }
       }
    }


    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * stop work that is already running on the worker; the intent is still passed to super
     * afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
       if (intent != null)
       {
          final String action = intent.getAction();
          if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.CANCEL".equals(action))
          {
             cancelled = true;
             if (playlistLoader != null)
             {
                playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
             }
             if (playlistExpander != null )
             {
                playlistExpander.cancel();
             }
             // Stopping the service leads to onDestroy, which applies the same cancellation to the
             // loader and expander again.
             stopSelf();
          }
       }
       return super.onStartCommand(intent, flags, startId);
    }
}
