/*
 * Handles a media detail screen: once parsing finishes it builds cast images, decides whether a
 * playable video URL exists and then refreshes the fragment. When only an unresolved video URL is
 * known, it resolves that URL asynchronously, adds the result to the media set, and refreshes and
 * notifies only after the callback runs. The fields hasPlayableVideoUrl and isVideoUrlResolved are
 * always set together through setHasPlayableVideoUrl. Image lookup prefers imageResourceSet and
 * otherwise falls back to media item images or the handler's own images. initializePlaylist wraps
 * the parsed fields into a single PlaylistItem, once.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.resolver.UriResolveCallback;
import com.lanmetra.util.resolver.UriResolverTask;
import com.lanmetra.util.cast.CastUtil;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaDetailHandler extends DetailHandler {
	@Expose public MediaSet media;

	public ImageResourceSet imageResourceSet = null;
	
	@Expose @SerializedName("extraSubtitles") public List<String> alternativeRows;
	@Expose public Date date;
	@Expose public int playPosition;
	
	/**
	 * A non-null value means the video URL still needs resolving; the resolver callback sets it
	 * back to null.
	 */
	public URL unresolvedVideoUrl;
	
	private boolean hasPlayableVideoUrl = false;
	private boolean isVideoUrlResolved = false;
	
	/**
	 * Built lazily by initializePlaylist and holds at most one item.
	 */
	private ArrayList<PlaylistItem> playlist = null;
	
	public ImageSet castImages;
	
	private static String TAG = "MediaDetailHandler";
	
	
	public MediaDetailHandler() {
		date = null;
		// -1 stands until a parsed value replaces it, and it is copied into the playlist item's
		// lastPlayedPosition.
		playPosition = -1;
		alternativeRows = new ArrayList<String>();
		type = HandlerType.MediaDetail;
		imageResourceSet = null;
		unresolvedVideoUrl = null;
	}
	

	/*  
	 * 
	 *  API Methods
	 * 
	 */
	
	@Override
	public ApiParser getParser() {
		return new DetailParser();
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		return MediaDetailActivity.class;
	}
	
	/** 
	 * Gets the fragment, creating a DetailFragment if needed
	 */
	@Override
	public HandlerFragment getFragment() {
		// The fragment is cached until resetFragment clears it, so repeated calls return the same
		// DetailFragment.
		if (fragment == null) {
			fragment = new DetailFragment(this);
		}
		
		return fragment;
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	public String getCastSubtitle() {
		if (StringUtils.isNotEmpty(subtitle)) {
			return subtitle;
		}
		else {
			return getExtraSubtitle(0);
		}
	}
	
	public String getExtraSubtitle(int position) {
		// A date takes row 0 and shifts the extra rows down by one: with a date, position 2
		// returns alternativeRows.get(1).
		if (date != null) {
			if (position == 0) {
				return DateFormat.getDateInstance(DateFormat.LONG).format(date);
			}
			
			position--;
		}
		
		// A position past the last row returns null.
		if (position < alternativeRows.size()) {
			return alternativeRows.get(position);
		}
		
		return null;	
	}
	
	public ArrayList<PlaylistItem> getPlaylist() {
		return playlist;
	}
	
	public PlaylistItem getPlaylistItem() {
		if (playlist != null && playlist.size() > 0) {
			return playlist.get(0);
		}
		
		return null;
	}
	
	public URL getAudioUrl() {
		if (media != null) {
			return media.getAudioUrl();
		}
		
		return null;
	}
	
	public URL getVideoUrl() {
		if (media != null) {
			return media.getVideoUrl();
		}
		
		return null;
	}
	
	
	public boolean hasAudio() {
		return getAudioUrl() != null;
	}
	
	public boolean hasVideo() {
		// This stays false until resolution has set the flag, even when getVideoUrl already
		// returns a URL.
		return hasPlayableVideoUrl();
	}
	
	public boolean hasPlayableVideoUrl() {
		return hasPlayableVideoUrl;
	}

	
	/*  
	 * 
	 *  Internal Methods
	 * 
	 */
	
	@Override
	protected void onParseCompleted() {
		this.dataState = DataState.DOWNLOAD_COMPLETE;
		
		// This runs before URL resolution, so the cast images come only from the parsed media and
		// images.
		initializeCastImages();
		
		// determine if we need to resolve play urls
		if (this.isVideoUrlResolved()) {
			initializeFragmentContent();	
		}
		else {
			// resolve url forwarding
			resolvePlayableVideoUrlAsync();
		}

	}
	
	private void resolvePlayableVideoUrlAsync() {
		String urlString = (unresolvedVideoUrl != null ? unresolvedVideoUrl.toString() : null);
		if (StringUtils.isNotEmpty(urlString)) {
			(new UriResolverTask(new UriResolveCallback() {

				@Override
				public void onResolved(Uri uri) {
					// extract the file extension from this url
					String ext = HttpUtil.getEncodedPath(uri);
					boolean hasPlayable = false;

					if (ext != null) {
						// The media set is created when absent so the resolved URL can be added,
						// and playability then depends on whether it now holds a video item.
						if (media == null) media = new MediaSet();
						media.addItem(NetUtil.toUrl(uri.toString()), ext);
						hasPlayable = (media.getVideoMediaItem() != null);
					}

					setHasPlayableVideoUrl(hasPlayable);

					unresolvedVideoUrl = null;

					initializeFragmentContent();
					// an activity host (MediaDetailActivity) redraws on this
					notifyChange();
				}

			})).resolve(urlString);

		}
		else {
			// With no URL to resolve, the content is marked resolved and not playable, and the
			// fragment updates at once.
			setHasPlayableVideoUrl(false);
			initializeFragmentContent();
		}
	}
	
	private void initializeFragmentContent() {
		HandlerFragment frag = this.getFragment();
		// getFragment creates the fragment if needed, but updateContent is skipped until that
		// fragment has a view.
		if (frag != null && frag.getView() != null) {
			frag.updateContent();
		}
	}
	
	private void setHasPlayableVideoUrl(boolean hasPlayableVideoUrl) {
		this.hasPlayableVideoUrl = hasPlayableVideoUrl;
		// Setting either value marks the URL as resolved, so isVideoUrlResolved() returns early on
		// later calls.
		this.isVideoUrlResolved = true;
	}
	
	public URL getImageUrl(boolean isWide, int size) {
		
		URL ret = null;
		
		
		if (imageResourceSet != null) {

			// Try each image type in turn; wide images start with album art
			ImageResourceSet.ImageType[] typeOrder = new ImageResourceSet.ImageType[] {
					ImageResourceSet.ImageType.POSTERIMAGE,
					ImageResourceSet.ImageType.IMAGE,
					ImageResourceSet.ImageType.ALBUMART
			};
			
			// The start index rotates the order: wide requests try ALBUMART, POSTERIMAGE, then
			// IMAGE, and others try POSTERIMAGE, IMAGE, then ALBUMART. The first non-null URL
			// wins.
			int at = (isWide ? 2 : 0);

			for (int i = 0; i < typeOrder.length; i++) {
				ret = imageResourceSet.getUrl(typeOrder[at++ % typeOrder.length]);
				if (ret != null) {
					return ret;
				}
			}
		}
		else {
			MediaItem audioItem = null;
			// Media item images are searched only for wide requests or when the handler has no
			// images; the first item with images is used.
			if (media != null && (isWide || images == null)) {
				for (int i = 0; i < media.size(); ++i) {
					MediaItem item = media.get(i);
					if (item.images != null) {
						audioItem = item;
						break;
					}
				}
			}
			
			ImageSet images = (audioItem != null ? audioItem.images : this.images);
			if (images != null) {
				ret = images.getOptimalUrl(size, 0, null);
			}
			
		}
		
		return ret;
	}
	

	
	private ImageSet getFallbackMediaImages() {
		if (imageResourceSet != null) {
			// use preferred first
			URL url = getImageUrl(true,DeviceUtils.getPreferredImageSize());
			if (url != null) {
				ImageSet imageSet = new ImageSet();
				imageSet.addItem(url, 0, null);
				return imageSet;
			}
		} else {
			// This may return null when the handler has no images.
			return images;
		}
		
		return null;
	}
	
	private void initializeCastImages() {
		castImages = new ImageSet();
		
		// Each cast size that yields a URL adds one entry; sizes with no URL are skipped.
		for (int i = 0; i < CastUtil.imageSizes.length; i++) {
			URL url = getImageUrl(true, CastUtil.imageSizes[i]);
			if (url != null) {
				castImages.addItem(url, CastUtil.imageSizes[i], null);
			}
		}
	}

	public void initializePlaylist() {
		// Later calls keep the item built on the first call, even if fields have changed since.
		if (playlist != null) {
			return;
		}
		
		PlaylistItem item = new PlaylistItem();
		item.appTitle = appTitle;
		item.title = title;
		item.artist = subtitle;
		item.alternativeRows = alternativeRows;
		item.date = date;
		// The item holds the same MediaSet reference, so the fallback images assigned below also
		// change this handler's media items.
		item.media = media;
		item.lastPlayedPosition = playPosition;
		
		if (item.media != null) {
			for (MediaItem mediaItem : item.media) {
				
				if(mediaItem.images == null){ // use the fallback if no images are available
					mediaItem.images = getFallbackMediaImages();
				}
				
			}
		}
		
		// A download state of UNKNOWN is treated as an online file.
		if (item.downloadState == DownloadState.UNKNOWN) {
			item.downloadState = DownloadState.ONLINE_FILE;
		}
		
		playlist = new ArrayList<PlaylistItem>();
		playlist.add(item);
	}
	
	
	private boolean isVideoUrlResolved() {
		if (isVideoUrlResolved) {
			return true;
		}

		// Here we determine if we have a video playable url
		if (hasPlayableVideoUrl || media != null && (media.getVideoMediaItem() != null)) {
			// Because && binds tighter than ||, this is playable when the flag is already set or
			// media has a video item. If neither holds but an unresolved URL exists, nothing is
			// set, so this returns false and onParseCompleted starts async resolution.
			setHasPlayableVideoUrl(true);
		}
		else if (unresolvedVideoUrl == null) {
			setHasPlayableVideoUrl(false);
		}
		
		return isVideoUrlResolved;
	}
	
}
