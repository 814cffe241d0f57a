package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. (Skeleton: playback comes with issue 4.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static Playlist playlist;

    public int playerType;
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static void expandPlaylist(Playlist basePlaylist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getItem(trackIndex) : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        return "";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isPlayingCachedFile() {
        return false;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setActive(boolean active) {
    }

    public String getPlayAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
