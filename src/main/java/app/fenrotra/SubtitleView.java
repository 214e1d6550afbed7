package app.fenrotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

/**
 * The two subtitle lines over the video: white with a dark halo so they read on any picture,
 * centred, near the bottom (or the top) of the screen.
 */
public class SubtitleView extends FrameLayout {
    /** Text size at scale 1.0. */
    private static final float BASE_SP = 40f;
    private final LinearLayout box;
    private final TextView line1, line2;

    public SubtitleView(Context c) {
        super(c);
        box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        line1 = line(c);
        line2 = line(c);
        box.addView(line1);
        box.addView(line2);
        addView(box);
        setLook(0.65, 102, false);
    }

    private static TextView line(Context c) {
        TextView t = new TextView(c) {
            // Each pass adds to the shadow, so the halo turns solid enough to read on white.
            @Override protected void onDraw(Canvas cv) {
                for (int i = 0; i < 4; i++) super.onDraw(cv);
            }
        };
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setVisibility(GONE);
        return t;
    }

    /** Line 1 above line 2; spans are kept, null hides a line. */
    public void setTexts(CharSequence l1, CharSequence l2) {
        show(line1, l1);
        show(line2, l2);
    }

    private static void show(TextView t, CharSequence s) {
        // Called every tick, so an unchanged line is left alone.
        if (s == null) { t.setVisibility(GONE); t.setText(""); return; }
        if (!Objects.equals(s, t.getText())) t.setText(s);
        t.setVisibility(VISIBLE);
    }

    /**
     * scale times the base size; pos 0..150, larger is lower: at the bottom the lines sit
     * 150 - pos dp above the edge, at the top pos / 3 dp below it.
     */
    public void setLook(double scale, int pos, boolean top) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) (BASE_SP * scale),
                getResources().getDisplayMetrics());
        for (TextView t : new TextView[]{line1, line2}) {
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            t.setShadowLayer(Math.max(2f, px / 12), 0, 0, Color.BLACK);
        }
        int pad = Ui.dpFixed(getContext(), 16);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                top ? Gravity.TOP : Gravity.BOTTOM);
        lp.setMargins(pad, top ? Ui.dpFixed(getContext(), pos / 3f) : 0, pad,
                top ? 0 : Ui.dpFixed(getContext(), 150 - pos));
        box.setLayoutParams(lp);
    }
}
