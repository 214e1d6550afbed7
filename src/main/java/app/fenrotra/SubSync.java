package app.fenrotra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Subtitle sync by points: each pins a cue's file time to the video time where it belongs (seconds).
 * The mapping from file time to video time passes through every point.
 */
public final class SubSync {

    private SubSync() {}

    public static final class Point {
        public final double subS, videoS;
        public final String text;
        public Point(double subS, double videoS, String text) {
            this.subS = subS;
            this.videoS = videoS;
            this.text = text;
        }
    }

    /**
     * File time → video time: one point shifts everything; more points are joined by straight
     * lines, and the first and last lines go on beyond the outer points.
     */
    public static DoubleUnaryOperator build(List<Point> points) {
        List<Point> p = new ArrayList<>(points);
        p.sort(Comparator.comparingDouble(q -> q.subS));
        if (p.size() == 1) {
            double d = p.get(0).videoS - p.get(0).subS;
            return s -> s + d;
        }
        return s -> {
            int i = 0;
            while (i < p.size() - 2 && s >= p.get(i + 1).subS) i++;
            Point a = p.get(i), b = p.get(i + 1);
            return a.videoS + (s - a.subS) * (b.videoS - a.videoS) / (b.subS - a.subS);
        };
    }

    /** The file time that build(points) maps to videoS. */
    public static double invert(List<Point> points, double videoS) {
        List<Point> swapped = new ArrayList<>();
        for (Point p : points) swapped.add(new Point(p.videoS, p.subS, p.text));
        return build(swapped).applyAsDouble(videoS);
    }

    /** Adds a point, replacing the one already there for the same cue (same file time). */
    public static void commit(List<Point> points, double subS, double videoS, String text) {
        points.removeIf(p -> Math.abs(p.subS - subS) < 0.0005);
        points.add(new Point(subS, videoS, text));
    }

    /** A time in ms through a mapping of seconds. */
    static long ms(DoubleUnaryOperator mapping, long ms) {
        return Math.round(mapping.applyAsDouble(ms / 1000.0) * 1000);
    }
}
