/*
 * Wraps the Google Cast framework in static helpers: building metadata with app-specific keys,
 * loading media, reading playback state and position, and rebuilding a playlist handler from the
 * media on the receiver. loadRequest parks a request in pendingRequest while a session has no
 * client, for reloadListener to replay on session start; otherwise it preloads the URL over HTTP
 * to learn its Content-Type before loading. seekTo sets savedPosition, which getPosition returns
 * until getPlayerState sees a non-buffering state. initCast must run first to register the
 * cast-state, reload and tracking listeners.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;
import com.lanmetra.util.trigger.TriggerKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastUtil {

    public static String TAG = "CastUtil";

    /**
     * Listeners added through addListener; notifyListeners is their only use here, to report start
     * failures.
     */
    private static List<MediaStatusListener> listeners = new ArrayList<>();
    /**
     * Small then large image width in pixels. toImageUris emits images in this order, and
     * toImageSet reads image i as width imageSizes[i]. Resolved from app resources when the class
     * loads.
     */
    public final static int[] imageSizes = {
            TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.cast_image_small),
            TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.cast_image_large)
    };

    /**
     * The subtitle is stored under SUBTITLE for metadata type 1 (video) and under ARTIST
     * otherwise, and buildPlaylistHandler reads it back by the same rule. Null arguments are left
     * out, but sapSenderUID is written every time, which isSentFromThisApp relies on.
     */
    public static MediaMetadata buildMetadata(int metadataType,
                                  String sapId, String mediaTitle, String mediaSubtitle,
                                  MediaSet mediaSet,
                                  ImageSet images, PlayTrackingData playData, SharingData sharingData) {

        // build cast metadata
        MediaMetadata metadata = new MediaMetadata(metadataType);
        if (sapId != null)
            metadata.putString("sapid", sapId);
        if (mediaTitle != null)
            metadata.putString("com.google.android.gms.cast.metadata.TITLE", mediaTitle);
        if (mediaSubtitle != null)
            metadata.putString(metadataType == 1 ? "com.google.android.gms.cast.metadata.SUBTITLE"
                    : "com.google.android.gms.cast.metadata.ARTIST", mediaSubtitle);
        if (mediaSet != null)
            metadata.putString("media", mediaSet.toJson());
        ArrayList<WebImage> imageUris = toImageUris(images);
        if (imageUris != null) {
            for (WebImage uri : imageUris)
                metadata.addImage(uri);
        }
        metadata.putString("sapSenderUID", AppUtil.getInstallId());
        if (playData != null)
            metadata.putString("sapPlayTracking", playData.toJson());
        if (sharingData != null)
            metadata.putString("sapSharing", SharingData.toXml(sharingData));
        return metadata;
    }

    /**
     * Reverses toImageUris for the playlist handler; null in gives null out.
     */
    private static ImageSet toImageSet(List<WebImage> uris) {
        if (uris == null)
            return null;

        ImageSet imageSet = new ImageSet();

        // Only the first imageSizes.length images are used, so with three images the third is
        // ignored. An image whose URL can't be parsed is skipped without shifting the widths of
        // the others.
        for (int i = 0; i < uris.size() && i < imageSizes.length; i++) {
            URL url = NetUtil.toUrl(uris.get(i).getUrl().toString());
            if (url != null)
                imageSet.addItem(url, imageSizes[i], null);
        }

        return imageSet;
    }

    private static ArrayList<WebImage> toImageUris(ImageSet imageSet) {
        if (imageSet == null)
            return null;

        ArrayList<WebImage> uris = new ArrayList<>();

        for (int sizeIdx = 0; sizeIdx < imageSizes.length; sizeIdx++) {
            // One optimal URL is picked per target width, so the result has at most two images;
            // sizes with no usable URL are left out.
            Uri uri = ColorUtil.toUri(imageSet.getOptimalUrl(imageSizes[sizeIdx], 0, null));
            if (uri != null)
                uris.add(new WebImage(uri));
        }

        return uris;
    }

    /**
     * Asks the trigger manager to show the Google Cast trigger anchored on the route menu item.
     */
    public static void showCastButton() {
        ApplicationInstance.getCurrentInstance().getTriggerManager().showTrigger(TriggerKey.GOOGLECAST, R.id.media_route_menu_item);
    }

    /**
     * Every listener gets the current session, which may be null, and the code; loadRequest sends
     * 2100 when the media can't be played.
     */
    public static void notifyListeners(int errorCode) {
        for (MediaStatusListener listener : listeners)
            listener.onSessionStartFailed(getCurrentSession(), errorCode);
    }

    /**
     * Does nothing without Play services, and inflates the route button only if the menu lacks it,
     * so repeated calls add one item. context must be an AppCompatActivity or the cast throws.
     */
    public static void addCastMenuItem(Menu menu, Context context) {
        if (!isCastAvailable())
            return;
        else if (menu.findItem(R.id.media_route_menu_item) == null) {
            ((AppCompatActivity) context).getMenuInflater()
                    .inflate(R.menu.cast_action_provider, menu);
            CastButtonFactory.setUpMediaRouteButton(TheChurchApp.getInstance(), menu,
                    R.id.media_route_menu_item);
        }
    }

    public static void addListener(MediaStatusListener listener) {
        getCastContext().getSessionManager().addSessionManagerListener(listener, CastSession.class);
        // The client is registered only if a session already has one; otherwise
        // MediaStatusListener's own onSessionStarted registers it later.
        if (getRemoteMediaClient() != null)
            getRemoteMediaClient().registerCallback(listener);
        listeners.add(listener);
    }

    /**
     * Goes through loadRequest, so the media may be parked or preloaded rather than loaded at
     * once.
     */
    public static void castMedia(String contentUrl, MediaMetadata metadata, boolean autoplay, int startPosition) {
        loadRequest(new CastRequest(contentUrl, metadata, autoplay, startPosition));
    }

    public static boolean isCastingUrl(String url) {
        return isPlayingUrl(url, false);
    }

    /**
     * With includePending, a parked or preloading request wins over what the receiver reports:
     * casting A with B pending, B matches and A doesn't. url must not be null.
     */
    public static boolean isPlayingUrl(String url, boolean includePending) {
        if (!isCastAvailable())
            return false;

        String currentUrl = null;
        if (getCurrentMediaInfo() != null)
            currentUrl = getCurrentMediaInfo().getContentId();
        if (includePending && pendingRequest != null && pendingRequest.contentUrl != null)
            currentUrl = pendingRequest.contentUrl;
        return currentUrl != null && url.equals(currentUrl);
    }

    /**
     * Mirrors addListener; a listener that onSessionStarted attached to a client is unregistered
     * here only if a client still exists.
     */
    public static void removeListener(MediaStatusListener listener) {
        getCastContext().getSessionManager()
                .removeSessionManagerListener(listener, CastSession.class);
        if (getRemoteMediaClient() != null)
            getRemoteMediaClient().unregisterCallback(listener);
        listeners.remove(listener);
    }

    public static class CastRequest {
        public String contentUrl;
        public MediaMetadata metadata;
        public boolean autoplay;
        public int startPosition;

        public CastRequest(String contentUrl,
                           MediaMetadata metadata,
                           boolean autoplay,
                           int startPosition) {
            this.contentUrl = contentUrl;
            this.metadata = metadata;
            this.autoplay = autoplay;
            this.startPosition = startPosition;
        }
    }

    /**
     * A request waiting for a client or for its preload. reloadListener replays it. It is cleared
     * when the session drops, when its preload fails or when getPlayerState sees state 4.
     */
    private static CastRequest pendingRequest;

    /**
     * Parks the request if a session is active but has no client yet. Otherwise it loads new media
     * when hasMediaSession() is false or the URL differs from what is casting. For the same URL it
     * only calls play(), and only when autoplay is set and isPaused() holds. Without a session the
     * calls below throw and end in the outer catch, so the request is dropped.
     */
    private static void loadRequest(final CastRequest request) {
        if (request == null)
            return;

        // A session that is connected, or connecting with a device, but has no client yet parks
        // the request for reloadListener; refreshSessionState also clears stale state when there
        // is no session.
        if (refreshSessionState() && getRemoteMediaClient() == null)
            pendingRequest = request;
        else {
            try {
                // New media is loaded when the receiver has none or is casting another URL; a
                // request with a null URL against a live media session falls to the play-only
                // branch.
                if (!getRemoteMediaClient().hasMediaSession()
                        || ((request.contentUrl != null && !isCastingUrl(request.contentUrl)))) {
                    // do not stream if not supported
                    if (request.metadata != null && !hasCapability(request.metadata.getMediaType()))
                        notifyListeners(2100);
                    else {
                        // Set before the preload so isPlayingUrl with includePending already sees
                        // this URL while the HTTP call runs.
                        pendingRequest = request;

                        // preload to check mime type
                        HttpClient httpRequest = new HttpClient(new HttpCallback() {

                            @Override
                            public void onFailure(Exception e) {
                                // the failed URL is no longer pending
                                pendingRequest = null;
                                notifyListeners(2100);
                            }

                            @Override
                            public void onResponse(byte[] response, int statusCode, Map<String, String> headers) {
                                String contentType = (headers != null && StringUtils.isNotEmpty(headers.get("Content-Type"))) ? headers.get("Content-Type") : null;
                                try {
                                    // A missing Content-Type or an error status counts as a
                                    // failure, so pendingRequest is cleared and 2100 is sent.
                                    if (contentType == null || HttpUtil.isErrorStatus(statusCode)) {
                                        onFailure((Exception) null);
                                        return;
                                    }

                                    // load media onto cast device
                                    MediaInfo mediaInfo = new MediaInfo.Builder(request.contentUrl)
                                            .setContentType(contentType).setMetadata(request.metadata).setStreamType(1).build();
                                    MediaLoadOptions mediaOptions = new MediaLoadOptions.Builder()
                                            .setAutoplay(request.autoplay).setPlayPosition(request.startPosition)
                                            .build();
                                    // pendingRequest stays set after load until getPlayerState
                                    // sees buffering or the session drops.
                                    CastUtil.getRemoteMediaClient().load(mediaInfo, mediaOptions);
                                } catch (Exception e) {
                                    onFailure(e);
                                }
                            }
                        });

                        // preload to check mime type
                        httpRequest.execute(request.contentUrl);
                        return;
                    }
                } else if (getRemoteMediaClient().hasMediaSession() && getRemoteMediaClient().isPaused()) {
                    if (request.autoplay)
                        getRemoteMediaClient().play();
                }
            } catch (Exception e) {
                Log.d(TAG, "unable to cast media");
            }
        }
    }

    /**
     * Replays the parked request once a session starts. It overrides onSessionStarted, so it
     * neither registers itself with the client nor touches tracking.
     */
    private static final MediaStatusListener reloadListener = new MediaStatusListener() {

        @Override
        public void onSessionStarted(CastSession s, String sessionId) {
            // load the pending request
            if (pendingRequest != null)
                loadRequest(pendingRequest);
        }
    };

    public static boolean isCastAvailable() {
        return AppUtil.isPlayServicesAvailable(TheChurchApp.getInstance());
    }

    /**
     * Maps media type 1 to video out and type 3 to audio out; any other type, or no device, gives
     * false. Example: when loadRequest gets metadata of a type such as 0, it notifies 2100 instead
     * of loading.
     */
    public static boolean hasCapability(int type) {
        CastDevice castDevice = getCastDevice();

        if (castDevice == null)
            return false;

        // get capability for the requested video (1) or audio (3) media type
        int capability = -1;
        switch(type) {
            case 1:
                capability = CastDevice.CAPABILITY_VIDEO_OUT;
                break;
            case 3:
                capability = CastDevice.CAPABILITY_AUDIO_OUT;
                break;
        }

        return (capability != -1) && castDevice.hasCapability(capability);
    }

    /**
     * Without Play services nothing is registered, so no replay or tracking happens. The reload
     * listener is added before the tracking one.
     */
    public static void initCast() {
        if (!isCastAvailable())
            return;

        getCastContext().addCastStateListener(sessionEndListener);
        addListener(reloadListener);
        addListener(trackingListener);
    }

    /**
     * Sends remote status and session events to a single CastPlaybackTracker.
     */
    private static final MediaStatusListener trackingListener = new MediaStatusListener(new CastPlaybackTracker());

    /**
     * Runs until the first state other than 1 arrives outside a showcase, then removes itself, so
     * the cast button is offered at most once per initCast.
     */
    private static final CastStateListener sessionEndListener = new CastStateListener() {

        @Override
        public void onCastStateChanged(int newState) {
            if (newState == 1)
                return;

            // do not show the cast button while showcase handlers are active
            if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null)
                return;

            // The button is shown only for state 2 with no pending handlers, and triggers are
            // dispatched right away only if MainActivity is resumed.
            if (newState == 2 && TheChurchApp.pendingHandlers.size() == 0) {
                showCastButton();
                if (TheChurchApp.getCurrentActivity() instanceof MainActivity && (
                        (MainActivity) TheChurchApp.getCurrentActivity()).resumed)
                    ApplicationInstance.getCurrentInstance().getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
            }

            getCastContext().removeCastStateListener(sessionEndListener);
        }
    };

    public static void seekTo(int position) {
        try {
            // Saved before seeking so getPosition reports the target while the receiver buffers;
            // failures, such as no client, are ignored.
            savedPosition = position;
            getRemoteMediaClient().seek(position);
        } catch (Exception e) {
        }
    }

    public static CastContext getCastContext() {
        return CastContext.getSharedInstance(TheChurchApp.getInstance());
    }

    private static CastSession getCurrentSession() {
        return getCastContext().getSessionManager().getCurrentCastSession();
    }

    private static CastDevice getCastDevice() {
        return (getCurrentSession() != null) ? getCurrentSession().getCastDevice() : null;
    }

    public static RemoteMediaClient getRemoteMediaClient() {
        return (getCurrentSession() != null) ? getCurrentSession().getRemoteMediaClient() : null;
    }

    public static MediaInfo getCurrentMediaInfo() {
        try {
            return getRemoteMediaClient().getMediaInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceName() {
        return (isCastAvailable() && getCastDevice() != null) ? getCastDevice().getFriendlyName() : null;
    }

    public static int getStreamDuration() {
        try {
            // The stream duration is a long cast to int; any failure, such as no session, gives
            // -1.
            return (int) getCurrentSession().getRemoteMediaClient().getStreamDuration();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getPosition() {
        try {
            // A pending seek target wins over the receiver's estimate; the result is 0 when no
            // client can be reached.
            return (savedPosition > -1) ? savedPosition : (int) getRemoteMediaClient().getApproximateStreamPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * -1 means no seek is pending.
     */
    private static int savedPosition = -1;

    /**
     * Side effect: any state but buffering clears savedPosition. With no client, the unknown state
     * is returned.
     */
    public static int getPlayerState() {
        if (getRemoteMediaClient() != null) {
            int playerState = getRemoteMediaClient().getPlayerState();
            if (playerState != RemoteMediaClient.PLAYER_STATE_BUFFERING)
                savedPosition = -1;
            else
                pendingRequest = null;
            return playerState;
        } else
            return RemoteMediaClient.PLAYER_STATE_UNKNOWN;
    }

    /**
     * Reads the tracking JSON that buildMetadata stored under sapPlayTracking; null when nothing
     * is loaded.
     */
    public static PlayTrackingData getPlayTrackingData() {
        if (getCurrentMediaInfo() != null)
            return PlayTrackingData.fromJson(getCurrentMediaInfo().getMetadata().getString("sapPlayTracking"));
        else
            return null;
    }

    public static void pausePlayback() {
        try {
            getRemoteMediaClient().pause();
        } catch (Exception e) {
        }
    }

    // clears the session state if not connected
    public static boolean refreshSessionState() {
        // Connecting counts only once a device is known.
        boolean sessionActive = isSessionConnected() || isSessionConnectedWithDevice();

        if (!sessionActive) {
            // With no session, a parked request and a seek target would be stale, so both are
            // reset.
            pendingRequest = null;
            savedPosition = -1;
        }

        return sessionActive;
    }

    public static boolean isSessionConnected() {
        return isCastAvailable() && getCurrentSession() != null && getCurrentSession().isConnected();
    }

    public static boolean isSessionConnectedWithDevice() {
        return isCastAvailable() && getCurrentSession() != null && getCurrentSession().isConnecting() &&
                getCastDevice() != null;
    }

    /**
     * Media counts as this app's when the sapSenderUID that buildMetadata wrote equals this
     * install's ID; media from other senders lacks it or holds a different one.
     */
    public static boolean isSentFromThisApp() {
        if (getCurrentMediaInfo() != null)
            return AppUtil.getInstallId().equals(getCurrentMediaInfo().getMetadata().getString("sapSenderUID"));
        else
            return false;
    }

    /**
     * True only while the receiver reports playing; false when paused or with no client.
     */
    public static boolean isMediaLoaded() {
        try {
            return getRemoteMediaClient().isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a one-item video or audio playlist from the current media's metadata; returns null
     * when nothing is loaded or the type is neither 1 nor 3.
     */
    public static ActionHandler buildPlaylistHandler() {
        ActionHandler handler = null;
        if (getCurrentMediaInfo() != null) {
            PlaylistItem playItem = null;
            int mediaType = getCurrentMediaInfo().getMetadata().getMediaType();
            String artistKey = (mediaType == 1) ?
                    "com.google.android.gms.cast.metadata.SUBTITLE" : "com.google.android.gms.cast.metadata.ARTIST";
            // only video (1) and audio (3) media
            if (mediaType == 3
                    || mediaType == 1)
            {
                // The created handler must be a PlaylistHandler or the cast throws.
                handler = (PlaylistHandler) NavigationHandler.CreateHandler((mediaType
                        == 1)
                        ? "video"
                        : "audio", (Uri) null);
                MediaSet mediaSet = MediaSet.fromJson(getCurrentMediaInfo().getMetadata().getString("media"));
                // Media cast without a media set gets a single default item, filled in below from
                // the Cast metadata.
                if (mediaSet == null) {
                    mediaSet = new MediaSet();
                    mediaSet.add(mediaSet.CreateMediaItem());
                }
                for (MediaSet.MediaItem item : mediaSet) {
                    if (!StringUtils.isNotEmpty(item.sapId))
                        item.sapId = getCurrentMediaInfo().getMetadata().getString("sapid");
                    // The format falls back first to a format key in the metadata, then to one
                    // derived from the content MIME type.
                    if (!StringUtils.isNotEmpty(item.formatString)) {
                        item.formatString = getCurrentMediaInfo().getMetadata().getString("format");
                    }
                    if (!StringUtils.isNotEmpty(item.formatString))
                        item.formatString = MediaSet.resolveFormatOfMimeType(getCurrentMediaInfo().getContentType());
                    // Image widths come from imageSizes by position, as toImageSet assigns them.
                    if (item.images == null)
                        item.images = toImageSet(getCurrentMediaInfo().getMetadata()
                                .getImages());
                    // The content ID is the URL that loadRequest loaded.
                    if (item.url == null)
                        item.url = NetUtil.toUrl(getCurrentMediaInfo().getContentId());
                }
                playItem = new PlaylistItem();
                playItem.title = getCurrentMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE");
                playItem.artist = getCurrentMediaInfo().getMetadata().getString(artistKey);
                playItem.media = mediaSet;
                playItem.playTrackingData = PlayTrackingData.fromJson(getCurrentMediaInfo()
                        .getMetadata().getString("sapPlayTracking"));
                ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
                playlistItems.add(playItem);
                ((PlaylistHandler) handler).playlist = playlistItems;
                ((PlaylistHandler) handler).requestsVideo = (mediaType == 1);

                ((PlaylistHandler) handler).sharingData = SharingData.parseSharingData(
                        getCurrentMediaInfo().getMetadata()
                        .getString("sapSharing"));
            }
        }
        return handler;
    }

}
