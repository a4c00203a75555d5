/*
 * Normalizes and noise-gates a buffer of 16-bit little-endian PCM samples. It measures the peak
 * and RMS of the whole buffer, returns silence when both are under the noise thresholds, and
 * otherwise returns a new buffer in which each sample is scaled by one gain and small results are
 * zeroed.
 */
package com.pelratec.earphone.media;

/**
 * 对录音 PCM 做轻量级归一化与静音门限。
 */
public final class PcmAudioPreprocessor {

    private static final int TARGET_SPEECH_PEAK = 6000;
    private static final double MAX_GAIN = 3.0d;
    private static final int FRAME_NOISE_PEAK_THRESHOLD = 420;
    private static final int FRAME_NOISE_RMS_THRESHOLD = 120;
    private static final int MIN_SAMPLE_GATE = 48;
    private static final int MAX_SAMPLE_GATE = 220;

    private PcmAudioPreprocessor() {
    }

    public static byte[] process(byte[] pcm) {
        // Null input or input under two bytes is returned as the same reference.
        if (pcm == null || pcm.length < 2) return pcm;

        // A trailing odd byte is dropped, so 5 bytes give 4 bytes, or two samples.
        int evenLength = pcm.length - (pcm.length % 2);
        if (evenLength <= 0) return pcm;

        int sampleCount = evenLength / 2;
        int framePeak = 0;
        long frameSquareSum = 0L;

        for (int i = 0; i < evenLength; i += 2) {
            int sample = readSample(pcm, i);
            int absSample = Math.abs(sample);
            framePeak = Math.max(framePeak, absSample);
            frameSquareSum += (long) absSample * absSample;
        }

        int rms = (int) Math.sqrt((double) frameSquareSum / sampleCount);
        // Only when both peak and RMS are quiet does it return an all-zero buffer of evenLength
        // bytes.
        if (framePeak <= FRAME_NOISE_PEAK_THRESHOLD && rms <= FRAME_NOISE_RMS_THRESHOLD) {
            return new byte[evenLength];
        }

        double gain = resolveGain(framePeak);
        // The gate is rms/3 clamped to 48..220; an RMS of 900 gives 300, which is clamped to 220.
        int sampleGate = Math.max(MIN_SAMPLE_GATE, Math.min(MAX_SAMPLE_GATE, rms / 3));
        byte[] processed = new byte[evenLength];

        for (int i = 0; i < evenLength; i += 2) {
            int sample = readSample(pcm, i);
            // Gain is applied before the gate, so the gate compares amplified values.
            int amplified = clampToShort((int) Math.round(sample * gain));
            if (Math.abs(amplified) < sampleGate) {
                amplified = 0;
            }
            writeSample(processed, i, (short) amplified);
        }

        return processed;
    }

    private static double resolveGain(int framePeak) {
        if (framePeak <= 0 || framePeak >= TARGET_SPEECH_PEAK) {
            return 1.0d;
        }
        // A peak of 1500 gives 4.0, which is capped at 3.0; a peak of 3000 gives 2.0.
        return Math.min(MAX_GAIN, (double) TARGET_SPEECH_PEAK / framePeak);
    }

    private static short readSample(byte[] pcm, int index) {
        int low = pcm[index] & 0xFF;
        // Shifting the signed high byte keeps the sign, while the low byte is masked to avoid sign
        // extension.
        int high = pcm[index + 1] << 8;
        return (short) (high | low);
    }

    private static void writeSample(byte[] pcm, int index, short sample) {
        pcm[index] = (byte) (sample & 0xFF);
        pcm[index + 1] = (byte) ((sample >> 8) & 0xFF);
    }

    private static int clampToShort(int value) {
        if (value > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (value < Short.MIN_VALUE) return Short.MIN_VALUE;
        return value;
    }
}
