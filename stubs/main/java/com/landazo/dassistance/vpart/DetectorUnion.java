// Stand-in for the native vision engine (libAdasCamera's DetectorUnion): finds the lead vehicle and the lane lines in a YV12 frame with plain OpenCV steps.
package com.landazo.dassistance.vpart;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames are YV12 (the Y plane is the first rows * 2/3 rows). The calibration lines are given for a
 * width x height frame and scaled to the frame handed in. The cascade prefixes, camera position and
 * vehicle type are not needed by these plain methods.
 */
public class DetectorUnion {
    /** Assumed height of a car in metres and focal length in pixels for a 1280 px wide frame. */
    private static final double CAR_HEIGHT_M = 1.5;
    private static final double CAR_WIDTH_M = 1.8;
    private static final double FOCAL_PX = 1000.0;
    /** Below this standard deviation (grey levels) the search area is flat: a covered lens or a dark garage, no vehicle. */
    private static final double MIN_CONTRAST = 4.0;

    private final int width;
    private final int height;
    private final int vanishingLine;
    private final int bonnetLine;
    private final int centerLine;

    public DetectorUnion(int width, int height, String dayCascadePrefix, String nightCascadePrefix,
                         int vanishingLine, int bonnetLine, int centerLine, int camPos, int vehicleType) {
        this.width = width;
        this.height = height;
        this.vanishingLine = vanishingLine;
        this.bonnetLine = bonnetLine;
        this.centerLine = centerLine;
    }

    /** True in the day window, 06:01 to 20:59. */
    public boolean isInWindow(int hour, int min) {
        return (hour == 6 && min > 0) || (hour > 6 && hour < 21);
    }

    /** {top row, bottom row, centre column} of the road ahead in the frame's Y plane. */
    private int[] lines(Mat y) {
        int top = Math.max(0, Math.min(y.rows() - 1, vanishingLine * y.rows() / height));
        int bottom = Math.max(top + 1, Math.min(y.rows(), bonnetLine * y.rows() / height));
        return new int[]{top, bottom, Math.max(0, Math.min(y.cols() - 1, centerLine * y.cols() / width))};
    }

    private static double[] meanStdDev(Mat m) {
        MatOfDouble mean = new MatOfDouble(), std = new MatOfDouble();
        Core.meanStdDev(m, mean, std);
        return new double[]{mean.toArray()[0], std.toArray()[0]};
    }

    /**
     * The lane lines are the longest bright segments between the vanishing and bonnet lines that
     * lean down to the left (left line) and down to the right (right line). Each goes out as
     * Rect(x1, y1, x2, y2), upper point first. ldws[0] is 1 (left) or 2 (right) when a line, extended to the bonnet line, reaches
     * the centre line, else 0.
     */
    public void detectLane(Mat frame, MatOfRect left, MatOfRect right, int[] ldws, int kmh) {
        Mat y = frame.submat(0, frame.rows() * 2 / 3, 0, frame.cols());
        int[] l = lines(y);
        Mat roi = y.submat(l[0], l[1], 0, y.cols());
        double[] stats = meanStdDev(roi);
        Mat mask = new Mat(), segments = new Mat();
        Imgproc.threshold(roi, mask, Math.min(250, stats[0] + 1.5 * stats[1]), 255, Imgproc.THRESH_BINARY);
        Imgproc.HoughLinesP(mask, segments, 1, Math.PI / 180, 30, (l[1] - l[0]) / 4.0, 10);
        double[] bestLength = new double[]{0, 0};
        int[][] found = new int[2][];
        for (int i = 0; i < segments.rows(); i++) {
            double[] s = segments.get(i, 0);
            // Upper point first, in frame rows.
            boolean flip = s[1] > s[3];
            int x1 = (int) (flip ? s[2] : s[0]), y1 = (int) (flip ? s[3] : s[1]) + l[0];
            int x2 = (int) (flip ? s[0] : s[2]), y2 = (int) (flip ? s[1] : s[3]) + l[0];
            if (y2 - y1 < 0.3 * Math.abs(x2 - x1)) {
                continue;
            }
            // A lane line leans towards the vanishing point: the left one down to the left.
            int side = x2 != x1 ? (x2 < x1 ? 0 : 1) : (x1 < l[2] ? 0 : 1);
            double length = Math.hypot(x2 - x1, y2 - y1);
            if (length > bestLength[side]) {
                bestLength[side] = length;
                found[side] = new int[]{x1, y1, x2, y2};
            }
        }
        ldws[0] = 0;
        for (int side = 0; side < 2; side++) {
            int[] p = found[side];
            if (p == null) {
                continue;
            }
            (side == 0 ? left : right).fromArray(new Rect(p[0], p[1], p[2], p[3]));
            double xAtBonnet = p[0] + (double) (p[2] - p[0]) * (l[1] - p[1]) / Math.max(1, p[3] - p[1]);
            if (ldws[0] == 0 && (side == 0 ? xAtBonnet >= l[2] : xAtBonnet <= l[2])) {
                ldws[0] = side + 1;
            }
        }
        mask.release();
        segments.release();
    }

    /**
     * The lead vehicle is the largest dark region (by day; by night the largest group of bright
     * lights, its box raised to a car's proportions) between the vanishing and bonnet lines in the
     * middle half of the frame around the centre line. vehicles gets its box, dist[0] its distance
     * by pinhole from the box height (0 when there is none, or when the area is flat). Signs,
     * pedestrians, cyclists and other objects are not detected.
     */
    public void detectVehicle(Mat frame, MatOfRect vehicles, MatOfRect signs, MatOfRect pedestrians,
                              MatOfRect cyclists, MatOfRect objects, float[] dist, int kmh, int hour, int min) {
        Mat y = frame.submat(0, frame.rows() * 2 / 3, 0, frame.cols());
        int[] l = lines(y);
        int x0 = Math.max(0, l[2] - y.cols() / 4), x1 = Math.min(y.cols(), l[2] + y.cols() / 4);
        Mat roi = y.submat(l[0], l[1], x0, x1);
        double[] stats = meanStdDev(roi);
        boolean day = isInWindow(hour, min);
        Mat mask = new Mat(), hierarchy = new Mat();
        if (day) {
            Imgproc.threshold(roi, mask, Math.max(0, stats[0] - stats[1]), 255, Imgproc.THRESH_BINARY_INV);
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
        } else {
            // Lamps are near saturation, brighter than lit road markings.
            Imgproc.threshold(roi, mask, Math.max(200, Math.min(250, stats[0] + 2 * stats[1])), 255, Imgproc.THRESH_BINARY);
            // Joins a pair of tail lights into one region.
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(roi.cols() / 3 + 1, 5)));
        }
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Rect lead = null;
        double leadArea = 0.002 * roi.rows() * roi.cols();
        for (MatOfPoint contour : contours) {
            Rect r = Imgproc.boundingRect(contour);
            double area = day ? Imgproc.contourArea(contour) : r.area();
            // At night only flat groups count (a pair of lights, not a lane line).
            if (area > leadArea && r.width >= 16 && (day || r.height * 2 <= r.width)) {
                leadArea = area;
                lead = r;
            }
            contour.release();
        }
        dist[0] = 0f;
        if (lead != null && stats[1] >= MIN_CONTRAST) {
            lead.x += x0;
            lead.y += l[0];
            if (!day) {
                int h = (int) (lead.width * CAR_HEIGHT_M / CAR_WIDTH_M);
                lead.y = Math.max(l[0], lead.y + lead.height - h);
                lead.height = h;
            }
            vehicles.fromArray(lead);
            // Pinhole: distance = f * H / h, f scaled to the frame width.
            dist[0] = (float) (FOCAL_PX * y.cols() / 1280.0 * CAR_HEIGHT_M / lead.height);
        }
        mask.release();
        hierarchy.release();
    }
}
