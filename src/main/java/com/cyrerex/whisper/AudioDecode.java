/*
 * Turns the first audio track of a file into 16 kHz mono float samples. toMono16k feeds compressed
 * samples from MediaExtractor into a MediaCodec decoder until the extractor runs dry, and drains
 * decoded 16-bit PCM until the end-of-stream flag. It averages each frame's channels into a
 * growing buffer, then passes the filled length and the last reported rate to resample. The
 * decoder and extractor are released in finally, whether decoding succeeds or throws.
 */
package com.cyrerex.whisper;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** Any audio file -> 16 kHz mono float PCM in [-1, 1]. */
final class AudioDecode {
    private AudioDecode() {}

    static float[] toMono16k(String path) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec dec = null;
        try {
            ex.setDataSource(path);
            MediaFormat fmt = null;
            // Only the first track whose MIME type starts with "audio/" is selected, so the
            // extractor returns that track's samples alone.
            for (int i = 0; i < ex.getTrackCount() && fmt == null; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { ex.selectTrack(i); fmt = f; }
            }
            if (fmt == null) throw new Exception("в файле нет аудиодорожки");
            // These are only starting values; an output-format change below replaces them with the
            // decoder's own.
            int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE), ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            dec.configure(fmt, null, null, 0);
            dec.start();

            // Decoders give 16-bit PCM in native byte order, channels interleaved.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            float[] mono = new float[16000]; int n = 0;
            boolean inDone = false;
            while (true) {
                if (!inDone) {
                    // Waits up to 10 ms for an input slot; if none is free, output still drains
                    // and input is retried on the next turn.
                    int i = dec.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        int size = ex.readSampleData(dec.getInputBuffer(i), 0);
                        // A negative size means no samples are left, so one empty buffer flagged
                        // END_OF_STREAM is queued and input stops.
                        inDone = size < 0;
                        if (inDone) dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        else { dec.queueInputBuffer(i, 0, size, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int o = dec.dequeueOutputBuffer(info, 10000);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's own rate and channels count (HE-AAC doubles the container's rate).
                    MediaFormat out = dec.getOutputFormat();
                    rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE); ch = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (o >= 0) {
                    ShortBuffer s = dec.getOutputBuffer(o).order(ByteOrder.nativeOrder()).asShortBuffer();
                    int frames = s.remaining() / ch;
                    // Grows to double the capacity, or to exactly n + frames if that is larger, so
                    // long files need few copies.
                    if (n + frames > mono.length) mono = Arrays.copyOf(mono, Math.max(2 * mono.length, n + frames));
                    // downmix: the mean of a frame's channels, scaled from 16 bits to [-1, 1]
                    for (int f = 0; f < frames; f++, n++) {
                        int sum = 0;
                        for (int c = 0; c < ch; c++) sum += s.get();
                        // Example: a stereo frame of 16384 and -32768 sums to -16384, and -16384 /
                        // (2 * 32768) = -0.25.
                        mono[n] = sum / (ch * 32768f);
                    }
                    dec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            return resample(mono, n, rate);
        } finally {
            if (dec != null) dec.release();
            ex.release();
        }
    }

    /** Linear interpolation to 16 kHz: output sample i lies at input position i * rate / 16000. */
    private static float[] resample(float[] in, int n, int rate) {
        // The long product keeps n * 16000 from overflowing int on long inputs; for example, n =
        // 48000 at 48 kHz gives 16000 output samples.
        float[] out = new float[(int) ((long) n * 16000 / rate)];
        for (int i = 0; i < out.length; i++) {
            double pos = (double) i * rate / 16000;
            int a = (int) pos;
            float next = a + 1 < n ? in[a + 1] : in[a];
            // Example at 8 kHz: output 1 lies at position 0.5 and becomes the mean of in[0] and
            // in[1]; the last input sample has no neighbour, so it is held.
            out[i] = (float) (in[a] + (next - in[a]) * (pos - a));
        }
        return out;
    }
}
