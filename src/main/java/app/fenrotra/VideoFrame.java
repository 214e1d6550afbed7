package app.fenrotra;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** Holds the video surface and sizes it for fit (0), crop (1) or stretch (2). */
public class VideoFrame extends FrameLayout {
    /** Handed to Engine.attach. */
    public final SurfaceView surface;
    private int videoW, videoH, mode;
    private float ratio = 1f;

    public VideoFrame(Context c) {
        super(c);
        surface = new SurfaceView(c);
        addView(surface);
    }

    /** Size in pixels and the width/height ratio of one pixel. */
    public void setVideoSize(int w, int h, float pixelRatio) {
        videoW = w; videoH = h; ratio = pixelRatio;
        requestLayout();
    }

    public void setMode(int m) {
        mode = m;
        requestLayout();
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        setMeasuredDimension(w, h);
        int sw = w, sh = h;
        if (mode != 2 && videoW > 0 && videoH > 0 && w > 0 && h > 0) {
            // Fit keeps the whole picture inside, crop fills the frame and cuts the overflow.
            double aspect = videoW * ratio / videoH;
            boolean wider = aspect > (double) w / h;
            if (wider == (mode == 0)) sh = (int) Math.round(w / aspect);
            else sw = (int) Math.round(h * aspect);
        }
        surface.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int sw = surface.getMeasuredWidth(), sh = surface.getMeasuredHeight();
        int x = (r - l - sw) / 2, y = (b - t - sh) / 2;
        surface.layout(x, y, x + sw, y + sh);
    }
}
