package app.fenrotra;

import android.content.Context;
import android.view.SurfaceView;

import java.util.List;

/** What the player screen needs from a playback engine. Times are in ms. */
public interface Engine {

    /** Engine events, delivered on the main thread. */
    interface Listener {
        void onReady();
        void onEnded();
        void onError(String message);
        /** The track lists changed; read them with audioTracks and textTracks. */
        void onTracks();
        void onVideoSize(int w, int h, float pixelRatio);
        void onPlaying(boolean playing);
        /** Text of the embedded subtitle now showing, lines joined; "" when none. */
        void onEmbeddedText(String text);
    }

    interface Factory {
        Engine create(Context c);
    }

    /** One audio or text track of the film. */
    final class Track {
        public final String id, lang, label;
        /** image: a bitmap subtitle format, which has no text to draw. */
        public final boolean selected, image, supported;

        public Track(String id, String lang, String label, boolean selected, boolean image,
                     boolean supported) {
            this.id = id; this.lang = lang; this.label = label;
            this.selected = selected; this.image = image; this.supported = supported;
        }
    }

    void setListener(Listener l);
    /** Shows the picture on this view's surface. */
    void attach(SurfaceView view);
    /** 0..1. */
    void setVolume(float v);
    void prepare(String uri);
    void play();
    void pause();
    /** True when asked to play and not ended, also while buffering. */
    boolean isPlaying();
    long position();
    /** 0 while unknown. */
    long duration();
    /** exact: to the frame; otherwise to the nearest key frame (faster). */
    void seekTo(long ms, boolean exact);
    List<Track> audioTracks();
    List<Track> textTracks();
    void selectAudio(String id);
    /** null turns embedded text off. */
    void selectText(String id);
    void release();
}
