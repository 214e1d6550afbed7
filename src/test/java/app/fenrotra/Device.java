package app.fenrotra;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part in the player tests: decoders registered through Robolectric's own shadows and a
 * SurfaceView whose holder gives a real Surface (Robolectric's gives none, so no video size arrives).
 */
final class Device {
    private Device() {}

    /**
     * Takes effect only in tests that list this shadow; it then stands in for every SurfaceView
     * they create.
     */
    @Implements(SurfaceView.class)
    public static class LiveSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls return the same object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Built once with the holder, so every getSurface call returns this same Surface.
            final Surface s = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return s; }
            // Reports an empty frame rectangle instead of a real surface size.
            @Override public Rect getSurfaceFrame() { return new Rect(); }
        };
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }

    static void decoders() {
        // Clears media3's cached decoder lists, so codecs registered below are seen even if an
        // earlier test already queried them.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat v = new MediaFormat();
        v.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // The AVC capabilities advertise High profile at level 5.2 and flexible YUV 4:2:0 output.
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        pl.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(v)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{pl})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        MediaFormat a = new MediaFormat();
        a.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(a)
                        .setIsEncoder(false).build()).build());
        // Both configs use 100_000-byte input and output buffers. The video callback marks each
        // input buffer fully read and writes nothing. The audio callback writes zero bytes, at
        // most 2048 and never more than the output buffer has room for.
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> in.position(in.limit())));
        // one AAC frame in, 1024 mono 16-bit samples out, so the audio clock keeps about real time
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> { in.position(in.limit()); out.put(new byte[Math.min(2048, out.remaining())]); }));
    }
}
