/*
 * Tracks one oscilloscope trace's measured value over time and turns it into display text. Each
 * addSample feeds a latest-value tracker and, for finite samples only, windowed min, max and
 * average trackers that all share the same windowSize. The get methods read those trackers and the
 * format methods render them. Rendering uses the custom ValueFormatter when one is set, otherwise
 * the SI-prefix helper with the format string, and shows "?" for NaN or infinite values.
 */
package com.selrora.minis.utilities;

import com.selrora.minis.oscilloscope.Trace;

public class ChannelMeasurement {

    public static String averageLabel = "";
    public static String peakToPeakLabel = "";
    public static String minLabel = "";
    public static String maxLabel = "";
    public static String meanLabel = "";
    public static String frequencyLabel = "";
    public static String rmsLabel = "";
    public static String dutyLabel = "";
    public static String periodLabel = "";
    public static String posWidthLabel = "";
    public static String negWidthLabel = "";
    public static String highLabel = "";
    public static String lowLabel = "";
    public static String amplitudeLabel = "";
    public static String posOvershootLabel = "";
    public static String negOvershootLabel = "";
    public static String riseTimeLabel = "";
    public static String fallTimeLabel = "";

    private Trace channel;
    private String unit = "";
    private String format = "";

    ValueFormatter formatter = null;

    /**
     * Unlike the windowed stats it has no size and is updated even for invalid samples, so it can
     * hold NaN or infinity.
     */
    private RunningStat latestStat = new LatestStat();
    private RunningStat minStat;
    private RunningStat maxStat;
    private RunningStat averageStat;

    /**
     * A windowSize of zero or less makes each window stat cover every sample since creation rather
     * than only the last windowSize ones.
     */
    private ChannelMeasurement(int windowSize) {
        minStat = new WindowMinStat(windowSize);
        maxStat = new WindowMaxStat(windowSize);
        averageStat = new WindowAverageStat(windowSize);
    }

    private ChannelMeasurement(int windowSize, Trace channel) {
        this(windowSize);
        this.channel = channel;
    }

    public ChannelMeasurement(int windowSize, Trace channel, String unit) {
        this(windowSize, channel);
        this.unit = unit;
    }

    public ChannelMeasurement(int windowSize, Trace channel, String unit, String format) {
        this(windowSize, channel, unit);
        this.format = format;
    }

    /**
     * A non-null formatter takes priority over the format string in every format method.
     */
    public ChannelMeasurement(int windowSize, Trace channel, String unit, String format, ValueFormatter formatter) {
        this(windowSize, channel, unit, format);
        this.formatter = formatter;
    }

    public interface ValueFormatter {
        String format(float in);
    }

    private boolean isValid(float value) {
        return !(Float.isNaN(value) || Float.isInfinite(value));
    }

    public float getAverage() {
        return averageStat.getValue();
    }

    /**
     * The latest value is recorded before the validity check, so a NaN or infinite sample shows as
     * "?" in formatLatest but never enters min, max or average.
     */
    public void addSample(float sample) {
        latestStat.update(sample);
        if (!isValid(sample)) {
            return;
        }
        minStat.update(sample);
        maxStat.update(sample);
        averageStat.update(sample);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public float getMax() {
        return maxStat.getValue();
    }

    public float getLatest() {
        return latestStat.getValue();
    }

    public float getMin() {
        return minStat.getValue();
    }

    /**
     * Before any valid sample the average is 0 and formats as a number, whereas min and max start
     * at positive and negative infinity and so format as "?".
     */
    public String formatAverage() {
        if (!isValid(getAverage())) {
            return "?";
        }
        if (formatter != null) {
            return formatter.format(getAverage());
        }
        return Utils.formatWithSiPrefix(getAverage(), format);
    }

    public String formatMax() {
        if (!isValid(getMax())) {
            return "?";
        }
        if (formatter != null) {
            return formatter.format(getMax());
        }
        return Utils.formatWithSiPrefix(getMax(), format);
    }

    public String formatLatest() {
        if (!isValid(getLatest())) {
            return "?";
        }
        if (formatter != null) {
            return formatter.format(getLatest());
        }
        return Utils.formatWithSiPrefix(getLatest(), format);
    }

    public String formatMin() {
        if (!isValid(getMin())) {
            return "?";
        }
        if (formatter != null) {
            return formatter.format(getMin());
        }
        return Utils.formatWithSiPrefix(getMin(), format);
    }

    public Trace getChannel() {
        return channel;
    }

    public String getUnit() {
        return unit;
    }
}
