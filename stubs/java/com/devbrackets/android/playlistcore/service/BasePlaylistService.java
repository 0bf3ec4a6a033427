// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore) BasePlaylistService: plays the manager's
// current item through the AudioPlayerApi, reports state and progress, shows the playback notification.
package com.devbrackets.android.playlistcore.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.devbrackets.android.playlistcore.api.AudioPlayerApi;
import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.listener.MediaStatusListener;
import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;

public abstract class BasePlaylistService<I extends IPlaylistItem, M extends ListPlaylistManager<I>> extends PlaylistServiceCore
        implements MediaStatusListener, AudioManager.OnAudioFocusChangeListener {
    private static final String CHANNEL_ID = "playlistcore";
    private static final long PROGRESS_INTERVAL_MS = 1000;

    protected boolean immediatelyPause;
    protected final MediaProgressPoll mediaProgressPoll = new MediaProgressPoll();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioPlayerApi audioPlayer;
    private PlaybackState currentState = PlaybackState.STOPPED;
    private MediaProgress currentMediaProgress = new MediaProgress(0, 0, 0);
    private long seekToPosition;
    private MediaSession mediaSession;

    protected abstract AudioPlayerApi getNewAudioPlayer();

    protected abstract int getNotificationId();

    protected abstract float getAudioDuckVolume();

    protected abstract M getPlaylistManager();

    protected abstract PendingIntent getNotificationClickPendingIntent();

    protected abstract Bitmap getDefaultLargeNotificationImage();

    protected abstract Bitmap getDefaultLargeNotificationSecondaryImage();

    protected abstract Bitmap getLargeNotificationImage();

    protected abstract void updateLargeNotificationImage(int size, I playlistItem);

    protected abstract Bitmap getRemoteViewArtwork();

    protected abstract void updateRemoteViewArtwork(I playlistItem);

    protected abstract int getNotificationIconRes();

    protected abstract int getRemoteViewIconRes();

    public class MediaProgressPoll implements Runnable {
        void start() {
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getPlaylistManager().setPlaylistService(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        mediaSession = new MediaSession(this, CHANNEL_ID);
    }

    @Override
    public void onDestroy() {
        mediaProgressPoll.stop();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        mediaSession.release();
        getPlaylistManager().setPlaylistService(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_START:
                startItemPlayback(intent.getLongExtra(EXTRA_POSITION, 0), intent.getBooleanExtra(EXTRA_START_PAUSED, false));
                break;
            case ACTION_PLAY_PAUSE:
                performPlayPause();
                break;
            case ACTION_NEXT:
                performNext();
                break;
            case ACTION_PREVIOUS:
                performPrevious();
                break;
            case ACTION_STOP:
                performStop();
                break;
            case ACTION_SEEK_STARTED:
                mediaProgressPoll.stop();
                break;
            case ACTION_SEEK_ENDED:
                performSeek(intent.getLongExtra(EXTRA_POSITION, 0));
                break;
        }
        return START_NOT_STICKY;
    }

    public AudioPlayerApi getAudioPlayer() {
        return audioPlayer;
    }

    protected I getCurrentPlaylistItem() {
        return getPlaylistManager().getCurrentItem();
    }

    protected MediaProgress getCurrentMediaProgress() {
        return currentMediaProgress;
    }

    protected boolean currentItemIsType(int mediaType) {
        I item = getCurrentPlaylistItem();
        return item != null && item.getMediaType() == mediaType;
    }

    protected void setPlaybackState(PlaybackState state) {
        currentState = state;
        getPlaylistManager().onPlaybackStateChanged(state);
    }

    protected boolean onProgressUpdated(MediaProgress mediaProgress) {
        return getPlaylistManager().onProgressUpdated(mediaProgress);
    }

    private void updateProgress() {
        if (audioPlayer != null) {
            reportProgress(audioPlayer.getCurrentPosition());
        }
    }

    private void reportProgress(long position) {
        currentMediaProgress = new MediaProgress(position, audioPlayer.getBufferedPercent(), audioPlayer.getDuration());
        onProgressUpdated(currentMediaProgress);
    }

    private void startItemPlayback(long position, boolean startPaused) {
        I item = getCurrentPlaylistItem();
        if (item == null) {
            performStop();
            return;
        }
        M manager = getPlaylistManager();
        manager.onPlaylistItemChanged(item, manager.isNextAvailable(), manager.isPreviousAvailable());
        mediaProgressPoll.stop();
        if (audioPlayer == null) {
            audioPlayer = getNewAudioPlayer();
            audioPlayer.setMediaStatusListener(this);
            audioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }
        audioPlayer.reset();
        seekToPosition = position;
        immediatelyPause = startPaused;
        currentMediaProgress = new MediaProgress(position, 0, 0);
        setPlaybackState(PlaybackState.PREPARING);
        updateLargeNotificationImage(getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), item);
        updateRemoteViewArtwork(item);
        startForeground(getNotificationId(), buildNotification());
        updateRemoteViews();
        try {
            String uri = item.getDownloadedMediaUri();
            audioPlayer.setDataSource(Uri.parse(uri != null ? uri : item.getMediaUrl()));
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            onError(audioPlayer);
        }
    }

    private void performPlayPause() {
        if (currentState == PlaybackState.PREPARING) {
            immediatelyPause = !immediatelyPause;
        } else if (currentState == PlaybackState.PLAYING) {
            performPause();
        } else if (currentState == PlaybackState.PAUSED) {
            performPlay();
        } else {
            startItemPlayback(0, false);
        }
    }

    @SuppressWarnings("deprecation")
    private void performPlay() {
        getSystemService(AudioManager.class).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioPlayer.play();
        setPlaybackState(PlaybackState.PLAYING);
        mediaProgressPoll.start();
        startForeground(getNotificationId(), buildNotification());
        updateRemoteViews();
    }

    protected void performPause() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        mediaProgressPoll.stop();
        setPlaybackState(PlaybackState.PAUSED);
        stopForeground();
        updateNotification();
        updateRemoteViews();
    }

    protected void performNext() {
        M manager = getPlaylistManager();
        if (manager.isNextAvailable()) {
            manager.next();
            startItemPlayback(0, false);
        } else {
            performStop();
        }
    }

    private void performPrevious() {
        M manager = getPlaylistManager();
        if (manager.isPreviousAvailable()) {
            manager.previous();
            startItemPlayback(0, false);
        }
    }

    @SuppressWarnings("deprecation")
    private void performStop() {
        mediaProgressPoll.stop();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        getSystemService(AudioManager.class).abandonAudioFocus(this);
        setPlaybackState(PlaybackState.STOPPED);
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(getNotificationId());
        mediaSession.setActive(false);
        stopSelf();
    }

    private void performSeek(long position) {
        if (currentState == PlaybackState.PREPARING) {
            seekToPosition = position;
        } else if (audioPlayer != null && (currentState == PlaybackState.PLAYING || currentState == PlaybackState.PAUSED)) {
            audioPlayer.seekTo(position);
            reportProgress(position);
            if (currentState == PlaybackState.PLAYING) {
                mediaProgressPoll.start();
            }
        }
    }

    protected void performOnMediaCompletion() {
        performNext();
    }

    @Override
    public void onPrepared(AudioPlayerApi player) {
        if (seekToPosition > 0) {
            audioPlayer.seekTo(seekToPosition);
        }
        reportProgress(seekToPosition);
        seekToPosition = 0;
        if (immediatelyPause) {
            immediatelyPause = false;
            performPause();
        } else {
            performPlay();
        }
    }

    @Override
    public void onCompletion(AudioPlayerApi player) {
        mediaProgressPoll.stop();
        performOnMediaCompletion();
    }

    @Override
    public boolean onError(AudioPlayerApi player) {
        mediaProgressPoll.stop();
        setPlaybackState(PlaybackState.ERROR);
        stopForeground();
        updateNotification();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (audioPlayer == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioPlayer.setVolume(getAudioDuckVolume(), getAudioDuckVolume());
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioPlayer.setVolume(1f, 1f);
        } else if (currentState == PlaybackState.PLAYING) {
            performPause();
        }
    }

    protected void stopForeground() {
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    protected void updateNotification() {
        if (currentState != PlaybackState.STOPPED) {
            getSystemService(NotificationManager.class).notify(getNotificationId(), buildNotification());
        }
    }

    protected void onLargeNotificationImageUpdated() {
        updateNotification();
    }

    protected void onRemoteViewArtworkUpdated() {
        updateRemoteViews();
    }

    protected void updateRemoteViews() {
        I item = getCurrentPlaylistItem();
        if (item == null) {
            return;
        }
        Bitmap artwork = getRemoteViewArtwork();
        if (artwork == null) {
            artwork = BitmapFactory.decodeResource(getResources(), getRemoteViewIconRes());
        }
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, item.getTitle())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, item.getAlbum())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, item.getArtist())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, currentMediaProgress.getDuration())
                .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, getDefaultLargeNotificationSecondaryImage())
                .build());
        mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(currentState == PlaybackState.PLAYING ? android.media.session.PlaybackState.STATE_PLAYING
                        : android.media.session.PlaybackState.STATE_PAUSED, currentMediaProgress.getPosition(), 1f)
                .build());
        mediaSession.setActive(true);
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, getClass()).setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        I item = getCurrentPlaylistItem();
        Bitmap largeImage = getLargeNotificationImage();
        boolean playing = currentState == PlaybackState.PLAYING || currentState == PlaybackState.PREPARING;
        M manager = getPlaylistManager();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIconRes())
                .setLargeIcon(largeImage != null ? largeImage : getDefaultLargeNotificationImage())
                .setContentIntent(getNotificationClickPendingIntent())
                .setContentTitle(item != null ? item.getTitle() : null)
                .setContentText(item != null ? item.getAlbum() : null)
                .setSubText(item != null ? item.getArtist() : null)
                .setShowWhen(false)
                .setOngoing(playing)
                .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()));
        if (manager.isPreviousAvailable()) {
            builder.addAction(android.R.drawable.ic_media_previous, "", actionIntent(ACTION_PREVIOUS));
        }
        builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, "", actionIntent(ACTION_PLAY_PAUSE));
        if (manager.isNextAvailable()) {
            builder.addAction(android.R.drawable.ic_media_next, "", actionIntent(ACTION_NEXT));
        }
        return builder.build();
    }
}
