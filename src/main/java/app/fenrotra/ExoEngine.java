package app.fenrotra;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Engine over media3 ExoPlayer. Made on the main thread, so the player calls back on it too.
 * Track ids are "group:track" indexes into the player's current track groups.
 */
public class ExoEngine implements Engine, Player.Listener {
    private final ExoPlayer p;
    private Listener l;
    /** Last isPlaying() told to the listener. */
    private boolean playing;
    /** The wanted text track (null = off), applied again whenever the tracks change, because
     *  it is often chosen before the film's tracks are known. */
    private String textId;

    public ExoEngine(Context c) {
        p = new ExoPlayer.Builder(c).build();
        p.addListener(this);
    }

    @Override public void setListener(Listener l) { this.l = l; }
    @Override public void attach(SurfaceView view) { p.setVideoSurfaceView(view); }
    @Override public void setVolume(float v) { p.setVolume(v); }

    @Override
    public void prepare(String uri) {
        p.setMediaItem(MediaItem.fromUri(uri));
        p.prepare();
    }

    @Override public void play() { p.play(); }
    @Override public void pause() { p.pause(); }

    @Override
    public boolean isPlaying() {
        int s = p.getPlaybackState();
        return p.getPlayWhenReady() && s != Player.STATE_IDLE && s != Player.STATE_ENDED;
    }

    @Override public long position() { return p.getCurrentPosition(); }

    @Override
    public long duration() {
        long d = p.getDuration();
        return d == C.TIME_UNSET ? 0 : d;
    }

    @Override
    public void seekTo(long ms, boolean exact) {
        p.setSeekParameters(exact ? SeekParameters.EXACT : SeekParameters.CLOSEST_SYNC);
        p.seekTo(ms);
    }

    @Override public List<Track> audioTracks() { return tracks(C.TRACK_TYPE_AUDIO); }
    @Override public List<Track> textTracks() { return tracks(C.TRACK_TYPE_TEXT); }
    @Override public void selectAudio(String id) { select(id, C.TRACK_TYPE_AUDIO); }

    @Override
    public void selectText(String id) {
        textId = id;
        if (id != null) select(id, C.TRACK_TYPE_TEXT);
        else p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }

    @Override public void release() { p.release(); }

    private List<Track> tracks(int type) {
        List<Track> out = new ArrayList<>();
        List<Tracks.Group> gs = p.getCurrentTracks().getGroups();
        for (int i = 0; i < gs.size(); i++) {
            Tracks.Group g = gs.get(i);
            if (g.getType() != type) continue;
            for (int j = 0; j < g.length; j++) {
                Format f = g.getTrackFormat(j);
                out.add(new Track(i + ":" + j, f.language == null ? "" : f.language,
                        label(f, out.size() + 1), g.isTrackSelected(j), isImage(f),
                        g.isTrackSupported(j)));
            }
        }
        return out;
    }

    /** Puts an override on the track unless it is already selected; ids that name no track of
     *  that type in the current groups are left for a later call. */
    private void select(String id, int type) {
        String[] s = id.split(":");
        int gi = Integer.parseInt(s[0]), ti = Integer.parseInt(s[1]);
        List<Tracks.Group> gs = p.getCurrentTracks().getGroups();
        if (gi >= gs.size() || gs.get(gi).getType() != type || ti >= gs.get(gi).length) return;
        Tracks.Group g = gs.get(gi);
        if (!g.isTrackSelected(ti)) {
            p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), ti))
                    .build());
        }
    }

    /** Subtitles parsed while reading the file carry their own format in codecs. */
    private static String mime(Format f) {
        return MimeTypes.APPLICATION_MEDIA3_CUES.equals(f.sampleMimeType) ? f.codecs : f.sampleMimeType;
    }

    private static boolean isImage(Format f) {
        String m = mime(f);
        return MimeTypes.APPLICATION_PGS.equals(m) || MimeTypes.APPLICATION_VOBSUB.equals(m)
                || MimeTypes.APPLICATION_DVBSUBS.equals(m);
    }

    /** E.g. "English · Director · AAC 2ch"; "#n" stands in for an unknown language. */
    private static String label(Format f, int n) {
        String lang = f.language == null ? "" : Locale.forLanguageTag(f.language).getDisplayLanguage();
        StringBuilder b = new StringBuilder(lang.isEmpty() ? "#" + n : lang);
        if (f.label != null && !f.label.isEmpty()) b.append(" · ").append(f.label);
        String m = mime(f);
        if (m != null) {
            b.append(" · ").append(MimeTypes.AUDIO_AAC.equals(m) ? "AAC"
                    : m.substring(m.indexOf('/') + 1).replace("x-", "").replace("vnd.", "")
                    .toUpperCase(Locale.ROOT));
        }
        if (f.channelCount > 0) b.append(' ').append(f.channelCount).append("ch");
        return b.toString();
    }

    // --- Player.Listener ---

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) l.onReady();
        else if (state == Player.STATE_ENDED) l.onEnded();
    }

    @Override public void onPlayerError(PlaybackException e) { l.onError(e.getErrorCodeName()); }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (textId != null) select(textId, C.TRACK_TYPE_TEXT);
        l.onTracks();
    }

    @Override
    public void onVideoSizeChanged(VideoSize v) {
        if (v.width > 0 && v.height > 0) l.onVideoSize(v.width, v.height, v.pixelWidthHeightRatio);
    }

    @Override
    public void onCues(CueGroup g) {
        StringBuilder b = new StringBuilder();
        for (androidx.media3.common.text.Cue c : g.cues) {
            if (c.text == null) continue;
            if (b.length() > 0) b.append('\n');
            b.append(c.text);
        }
        l.onEmbeddedText(b.toString());
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        boolean now = isPlaying();
        if (now != playing) { playing = now; l.onPlaying(now); }
    }
}
