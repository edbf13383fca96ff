/*
 * Runs an Android service that keeps a map of cached audio items keyed by source URI, hands file
 * downloads to FileDownloader, and hands saving and loading of the whole map to the
 * AudioCacheSaver and AudioCacheLoader services. Requests go out as start intents. Results come
 * back as broadcasts caught by three inner receivers registered in onCreate, which update item
 * state and re-send them under AudioCache.broadcast action names for the rest of the app.
 * Switching cache files is a save-then-load chain: setCacheFile parks the new name in
 * pendingFileName and saves the loaded map, and the saver receiver loads the parked name once a
 * save reply arrives. Once onDestroy nulls the map, the delegating methods fall back to neutral
 * defaults.
 */
package com.norsavio.alidalfiiraqi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheConnectionState by forwarding each call to the map held in cache, which is
 * itself a CacheConnectionState and is swapped for a new instance whenever a load completes.
 */
public class AudioCacheService extends Service implements CacheConnectionState {

	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private boolean loading;
	private boolean saving;
	/**
	 * Name of the file whose load request is in flight. The loader receiver ignores replies for
	 * any other name, and it is reset to "" when a reply is handled or the receiver is registered.
	 */
	private String loadingFileName;
	/**
	 * Name of the file whose save request is in flight, matched against saver replies in the same
	 * way as loadingFileName.
	 */
	private String savingFileName;
	/**
	 * File the current map was loaded from, or "" if nothing has been loaded. setCacheFile uses it
	 * to decide between loading directly and saving first, and onDestroy saves to it.
	 */
	private String loadedFileName = "";
	/**
	 * File queued to load after the current save finishes. A non-empty value is consumed by the
	 * saver receiver and cleared once a load for that name starts or completes.
	 */
	private String pendingFileName = "";
	private CacheListener listener;	
	
	/**
	 * Starts as a fresh map and is replaced by the map carried in each LOADED reply. It becomes
	 * null in onDestroy, which is why every method below checks it.
	 */
	private CacheConnectionState cache = new AudioCacheMap();
	
	private void saveCache(String filename) {
		// Skips null or empty names, a missing map, and a second request for a file whose save is
		// already in flight. savingFileName stays set until a saver reply clears it.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);     
            
		    // The whole map travels inside the intent, so the cast requires cache to be an
		    // AudioCacheMap instance.
		    serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            
			serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	    	saving = true;
	    	savingFileName = filename;
            // The save runs in the separate AudioCacheSaver service. Its outcome comes back only
            // as a broadcast handled by AudioCacheSaverReceiver.
            startService(serviceIntent);
		}
	}

	/**
	 * Handles the three possible outcomes of a save. Each outcome re-broadcasts the result, clears
	 * the in-flight save, and then starts any pending load, so a file switch proceeds even when
	 * the save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                // Replies for any file other than the one being saved are ignored, so a late reply
                // from an earlier save cannot clear the current one.
                if (filename != null && filename.equals(savingFileName)) {
    				
                	broadcastSaved(filename);
                	
                    // The save state is cleared before loadCache runs, so the next save request
                    // for the same name is not blocked by the guard in saveCache.
                    saving = false;
                    savingFileName = "";
                    
                    // Example: with a.dat loaded, setCacheFile("b.dat") set pendingFileName to
                    // b.dat and saved a.dat. The SAVED reply for a.dat arrives here and starts
                    // loading b.dat.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
    				
                	broadcastCancelled(filename);
                	
                    saving = false;
                    savingFileName = "";
                    
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                	broadcastError();
                	
                    saving = false;
                    savingFileName = "";
                    
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                    }
                }
    	    }
        }
        
	}

	private void broadcastSaved(String filename) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        
        sendBroadcast(broadcast);
	}
	
	/**
	 * Starts AudioCacheLoader for the named file and records it as in flight. The new map arrives
	 * later through AudioCacheLoaderReceiver, and until then the old map stays in use.
	 */
	final void loadCache(String filename) {
		// A repeated request for the file already being loaded is dropped, as are empty names and
		// calls made after the map was released.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);     
			
			serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	    	loading = true;
	    	loadingFileName = filename;
            startService(serviceIntent);
            
            // A pending switch to this same file is now satisfied, so it is cleared here rather
            // than started a second time.
            if (filename.equals(pendingFileName)) {
            	pendingFileName = "";
            }
		}
	}

	/**
	 * Handles loader replies for the file being loaded. Only LOADED changes the map; CANCELLED and
	 * ERROR just re-broadcast the outcome and clear the in-flight load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
    				
                    loadedFileName = filename;
                    // Replaces the whole map with the one carried in the reply. Items, statuses
                    // and file paths from the previous map are no longer reachable through this
                    // service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");

                	if (filename.equals(pendingFileName)) {
                		pendingFileName = "";
                	}

                	// The new map instance has no listener, so the forwarding set up in onCreate
                	// is attached again here. Without this, status changes after a load would
                	// neither be broadcast nor reach the external listener.
                	cache.setListener(new CacheListener() {
                		public void onStatusChanged(String fileURI, CacheItem.Status status) {
                			broadcastStatus(fileURI, status);

                			if (listener != null) {
                				listener.onStatusChanged(fileURI, status);
                			}
                		}
                	});

                	// LOADED is sent only after the new map and its listener are in place, so
                	// receivers that query the service in response see the new contents.
                	broadcastLoaded(filename);

                	loading = false;
                	loadingFileName = "";
                }
            	
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                	broadcastCancelled(filename);
                	loading = false;
                	loadingFileName = "";
    			}
            	
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                	broadcastError();
                	loading = false;
                	loadingFileName = "";
    			}
            }
        }
        
	}

	/**
	 * Shared by the saver and loader receivers, so a CANCELLED broadcast carries only the file
	 * name and does not say whether a save or a load was cancelled.
	 */
	final void broadcastCancelled(String filename) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        
        sendBroadcast(broadcast);
	}

	private void broadcastLoaded(String filename) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        
        sendBroadcast(broadcast);
	}

	/**
	 * Unlike the overload taking a message, this sends no ERROR_MESSAGE extra. It is used for
	 * save, load and download failures that arrive without text.
	 */
	final void broadcastError() {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.FILE", "");
        
        sendBroadcast(broadcast);
	}
	
	/**
	 * The status goes out as its enum constant name, so receivers must map it back by name; for
	 * example, QUEUED is sent as the string "QUEUED".
	 */
	final void broadcastStatus(String uri, CacheItem.Status status) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        broadcast.putExtra("com.example.audioplayer.extra.FILE", uri);
        
        sendBroadcast(broadcast);
	}
	
	/**
	 * The name must be non-null because length() is called on it directly. The else belongs to the
	 * inner if, so an empty name does nothing at all.
	 */
	public final void setCacheFile(String filename) {

    	if (filename.length() > 0)
    		if (loadedFileName != null && loadedFileName.length() != 0) {
				if (!filename.equals(loadedFileName)) {
			        // The load of the new file is deferred until the saver replies. If the save
			        // cannot start because the same file is already being saved, the reply to that
			        // earlier save still triggers the pending load.
			        pendingFileName = filename;
					saveCache(loadedFileName);
				} else {
					// Asking for the file that is already loaded cancels any earlier pending
					// switch instead of reloading.
					pendingFileName = "";
				}
    		} else {
				loadCache(filename);
    		}
    }
	
	/**
	 * Only asks the downloader to stop. The item status becomes CANCELLED later, when
	 * FileDownloader broadcasts CANCELLED and FileDownloaderReceiver handles it.
	 */
	public final void cancelDownload(String fromURI) {
		if (cache != null && fromURI != null && fromURI.length() > 0) {
			
            CacheItem.Status status = cache.getStatus(fromURI);

            // Only a DOWNLOADING item gets a CANCEL request; queued items and items in any other
            // state are left untouched here.
            if (status != CacheItem.Status.QUEUED) {
            	
                if (status == CacheItem.Status.DOWNLOADING) {

                    Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
                    startService(intent);
                }
            }
		}
    }

/* BROADCASTS RECEIVED AND SPAWNED BY AudioCacheService */
    
	public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors FileDownloader progress into the map and re-sends DOWNLOADING and DOWNLOADED
            // under the AudioCache action names. Broadcasts for URIs not in the current map are
            // dropped, for example those from a download started before a different map was
            // loaded.
            String action = intent.getAction();
            
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

    			String fromURI = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

	            if (fromURI != null && fromURI.length() > 0) {
	            	
	                if (cache.contains(fromURI)) {

                        String filepath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

		                // The TO_PATH in the re-broadcast is the one reported by the downloader,
		                // not the path stored in the map.
		                cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
			        	
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                
                        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
		                broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", filepath);

				        sendBroadcast(broadcast);
	            	}
	            }
            } 
            
            // This is a separate if rather than an else if, but the action strings are distinct,
            // so at most one branch runs for any intent.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

    			String fromURI = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

	            if (fromURI != null && fromURI.length() > 0) {
	            	
	                if (cache.contains(fromURI)) {

                        String filepath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

		                // The downloaded flag is what download and deleteCache check later; the
		                // status alone does not mark the file as present.
		                cache.setDownloaded(fromURI, true);
	                    cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
			        	
				        // The autoplay choice made in download travels through FileDownloader and
				        // is passed on here. It defaults to false if the downloader omits it.
				        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
				        
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
			            broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", filepath);
				        broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
				        
				        sendBroadcast(broadcast);
	                }
	            }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {

    			String fromURI = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

	            if (fromURI != null && fromURI.length() > 0) {
	            	
	                if (cache.contains(fromURI)) {
		            	// Cancellation only updates the item status; no AudioCache broadcast is
		            	// sent for it.
		            	cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
	                }
	            }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {

    			String fromURI = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

	            if (fromURI != null && fromURI.length() > 0) {
	            	
	                if (cache.contains(fromURI)) {
		            	
		            	cache.setStatus(fromURI, CacheItem.Status.ERROR);
		        	    
				        String error = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");

	                    // The message is sent in the ERROR_MESSAGE extra, as a failed delete sends it.
	                    if (error != null && error.length() > 0) {
				            broadcastError(error);
	                    } else {
	            	        broadcastError();
	                    }
	                }
	            }
            }
        }
        
	}
	
	/**
	 * Carries a human-readable message, but not the URI of the failed item.
	 */
	private void broadcastError(String error) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
        
        sendBroadcast(broadcast);
	}
	
	// Deletes the locally cached file of the given URI
    public final boolean deleteCache(String fromURI) {

    	// False means nothing was done: there is no map, the URI is empty, storage is
    	// unavailable, or the item is not marked downloaded.
    	if (cache == null || fromURI == null || fromURI.length() <= 0 || !CacheSettings.isStorageAvailable() || !cache.isDownloaded(fromURI)) {
    		
    		return false;
    		
    	} else {
    		
    		String localPath = cache.getFilePath(fromURI);
    		if (localPath == null || localPath.length() <= 0) {
    			// Returning true here reports success although nothing was deleted, because the
    			// item has no stored path.
    			return true;
    		}
    		
    		File file = new File(localPath);
    		// The file is already gone, so the item is reset right away and no DELETED broadcast
    		// is sent.
    		if (!file.exists()) {
    			cache.setDownloaded(fromURI, false);
    			cache.setStatus(fromURI, CacheItem.Status.READY);
		    	return true;
    		} 
    		
            // Deletion runs through FileDeleteTask, and the callback updates the map, so the item
            // keeps its downloaded flag until the delete succeeds.
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                public void onDeleted(boolean success) {

                	if (success) {

                		cache.setDownloaded(fromURI, false);
                		cache.setStatus(fromURI, CacheItem.Status.READY);
                		
                		broadcastDeleted(fromURI, localPath);

                	} else {
    			    	// On failure the ERROR broadcast carries both the localized message with
    			    	// the path and the source URI in FILE, unlike the other error broadcasts.
    			    	String message = getString(R.string.unable_to_delete_file, localPath);

    			    	Intent broadcast = new Intent();
    			        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
    			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			        
    			        broadcast.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
    			        broadcast.putExtra("com.example.audioplayer.extra.FILE", fromURI);
    			        
    			        sendBroadcast(broadcast);
                	}
                }
            });        

            fileDeleteTask.execute(localPath);
            // True only means the delete was started. The actual outcome arrives as a DELETED or
            // ERROR broadcast.
            return true;
    	}
    }
    
	/**
	 * Sent only after a successful delete. It carries the path the file had, which no longer
	 * exists.
	 */
	private void broadcastDeleted(String fromURI, String filepath) {
        
		Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", filepath);
        
        sendBroadcast(broadcast);
	}

	/**
	 * Returns false once the map has been released in onDestroy.
	 */
	@Override
	public final boolean contains(String fromURI) {
		if (cache != null) {
			return cache.contains(fromURI);
		} else {
			return false;
		}
	}
	
/* AUDIOCACHESERVICE IMPLEMENTATION */

	public final boolean download(String fromURI, boolean overwrite, final boolean autoplay) {

		// Returns true when the file is already cached or a download was handed to FileDownloader.
		// It returns false for a missing map, an empty URI, or unavailable storage.
		boolean result = false;
		
		if (cache != null && fromURI != null && fromURI.length() > 0) {
	    	String filepath;
	    	// An item marked downloaded whose file has since disappeared falls through and is
	    	// downloaded again, because the exists check below fails.
	    	if (!overwrite && cache.isDownloaded(fromURI)) {
	    		filepath = cache.getFilePath(fromURI);
	    		File file = new File(filepath);
	    		// Example: download(uri, false, true) with the file on disk sets READY and
	    		// broadcasts ALREADY_IN_CACHE with AUTOPLAY true, and FileDownloader is never
	    		// started.
	    		if (file.exists()) {
	    			cache.setStatus(fromURI, CacheItem.Status.READY);
	    			Intent broadcast = new Intent();
			        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        
			        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
			        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", filepath);
			        broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
			        
			        sendBroadcast(broadcast);
			        
			        return true;
	    		}
	    	}
	    	// Storage is checked only for a new download; an already-cached file is reported even
	    	// when storage is unavailable.
	    	if (CacheSettings.isStorageAvailable()) {
            	cache.setStatus(fromURI, CacheItem.Status.QUEUED);

		        File file = new File(cache.getCacheDirectory());
		        file.mkdirs();
	        	// The path is built and stored before the downloader starts, so deleteCache and
	        	// later lookups find it while the download is still running.
	        	filepath = cache.buildFilePath(fromURI);
            	cache.setFilePath(fromURI, filepath);

		        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
		        // Reads the path back from the map, so FileDownloader writes to whatever
		        // setFilePath stored for this URI.
		        intent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getFilePath(fromURI));
		        intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
		        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
		        intent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
		        
		        // Set unacceptable Content-Type(s)
		        String[] UNACCEPTABLE_CONTENT_TYPE = {"text/html"};
		        // putStringArrayListExtra needs an ArrayList, so the array is copied into one.
		        // More types can be added to the array above.
		        ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
		        for(String type : UNACCEPTABLE_CONTENT_TYPE) {
		        	unacceptableContentTypes.add(type);
		        }
		        intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
		        
		        startService(intent);
		        result = true;
	    	}
		}

		return result;
	}

	@Override
	public void onCreate() {
		
		// The field initializer already creates a map, so this replaces the AudioCacheMap.EMPTY
		// instance or a null left behind by an earlier destroy.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
	    	cache = new AudioCacheMap();
		}
    	// Forwards every status change both as a STATUS_CHANGE broadcast and to the single
    	// external listener, if one is set.
    	cache.setListener(new CacheListener() {
    		public void onStatusChanged(String fileURI, CacheItem.Status status) {
    			broadcastStatus(fileURI, status);

    			if (listener != null) {
    				listener.onStatusChanged(fileURI, status);
    			}
    		}
    	});
		
		IntentFilter intentFilter;
		
		// Each receiver is created and registered only when absent, so a repeated onCreate does
		// not register a duplicate.
		if (downloaderReceiver == null) {
		
			intentFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			downloaderReceiver = new FileDownloaderReceiver();

	        if (downloaderReceiver != null) {
		        registerAppReceiver(downloaderReceiver, intentFilter);
	        }
		}
		
		
		if (saverReceiver == null) {
		
			intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        saverReceiver = new AudioCacheSaverReceiver();

	        if (saverReceiver != null) {

		        registerAppReceiver(saverReceiver, intentFilter);
	    		// Registering resets the in-flight save state, so a stale name cannot block or
	    		// mismatch the next save.
	    		saving = false;
		    	savingFileName = "";
	    	}
		}
		
		
		if (loaderReceiver == null) {
		
			intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        loaderReceiver = new AudioCacheLoaderReceiver();

	        if (loaderReceiver != null) {

		        registerAppReceiver(loaderReceiver, intentFilter);
	    		loading = false;
		    	loadingFileName = "";
	    	}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent by
		// this app; older releases take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		// Each bind gets a new ServiceBinder built around this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent i) {
	    // Returning true makes Android call onRebind, rather than onBind, when a client binds
	    // again after all clients have unbound.
	    return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The intent and its action must be non-null, because action.equals is called on them
		// directly. Incoming extras use the com.norsavio keys, while outgoing intents use the
		// com.example ones.
		String action = intent.getAction();

	    if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.START")) {
	    	// Nothing to do
	    } else if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.SAVE_CACHE")) {

	    	String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		// Without a name, save and load both fall back to the same fixed default file.
	    		filename = "com.example.audioplayer_cache.dat";
	    	}
	    	saveCache(filename);
	    	
		} else if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.LOAD_CACHE")) {
			
	    	String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		filename = "com.example.audioplayer_cache.dat";
	    	}
	    	loadCache(filename);
	    	
	    } else if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.SET_ITEM")) {
	    	// Nothing to do
        } else if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD")) {

	    	String fromURI = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI");
	    	boolean overwrite = intent.getBooleanExtra("com.norsavio.alidalfiiraqi.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", false);
	    	
	    	download(fromURI, overwrite, autoplay);
	    	
        } else if (action.equals("com.norsavio.alidalfiiraqi.AudioCache.action.DELETE")) {
	    	
        	// Delete cached file(s) on the device
            
	    	String fromURI = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI");
    		deleteCache(fromURI);
		}

		// START_NOT_STICKY means Android does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	
	}
	
	@Override
	public void onDestroy() {
		
		// Unregistering first stops any further replies from reaching this instance, including the
		// reply to the save started below.
		if (downloaderReceiver != null) {
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
	    }
		
		if (saverReceiver != null) {
	        unregisterReceiver(saverReceiver);
	        saverReceiver = null;
		    saving = false;
	    	savingFileName = "";
	    }
		
		if (loaderReceiver != null) {
	        unregisterReceiver(loaderReceiver);
	        loaderReceiver = null;
		    loading = false;
	    	loadingFileName = "";
	    }
		
		// savingFileName was reset just above, so this save is not blocked by an earlier one in
		// flight. It must run before cache is nulled, because saveCache requires a map.
		saveCache(loadedFileName);
		
		if (cache != null) {
			cache.setListener(null);
		}
	    
		// From here on, the delegating methods below return their defaults, for example NONE,
		// false, "" or CacheItem.empty().
		cache = null;
	}

	@Override
	public final void setListener(CacheListener cl) {
		// Only one listener is held; a new call replaces the previous one, and null stops
		// forwarding while broadcasts continue.
		listener = cl;
	}
	
	@Override
	public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() rather than null when no map is held, so callers need not
		// check for null.
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}

	@Override
	public final void setProgress(String fromURI, int progress) {
		if (cache != null) {
			cache.setProgress(fromURI, progress);
		}
	}

	@Override
	public final void updateProgress(String fromURI, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.updateProgress(fromURI, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromURI, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromURI, status);
		}
	}

	@Override
	public final void setFilePath(String fromURI, String filepath) {
		if (cache != null) {
			cache.setFilePath(fromURI, filepath);
		}
	}

	@Override
	public final void setDownloaded(String fromURI, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromURI, downloaded);
		}
	}

	@Override
	public final boolean isDownloaded(String fromURI) {
		if (cache != null) {
			return cache.isDownloaded(fromURI);
		} else {
			return false;
		}
	}

	@Override
	public final CacheItem.Status getStatus(String fromURI) {
		if (cache != null) {
			return cache.getStatus(fromURI);
		} else {
			// NONE is returned only when no map is held; the map decides what status an unknown
			// URI gets.
			return CacheItem.Status.NONE;
		}
	}

	@Override
	public final String getFilePath(String fromURI) {
		if (cache != null) {
			return cache.getFilePath(fromURI);
		} else {
			return "";
		}
	}

	@Override
	public final String getFileName(String uri) {
		if (cache != null) {
			return cache.getFileName(uri);
		} else {
			return "";
		}
		
	}

	@Override
	public final String buildFilePath(String uri) {
		if (cache != null) {
			// Returns "" after onDestroy, so callers that build files from this path must handle
			// an empty result.
			return cache.buildFilePath(uri);
		} else {
			return "";
		}
	}
	
}
