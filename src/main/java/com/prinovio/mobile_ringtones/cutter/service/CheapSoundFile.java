/*
 * Indexes a sound file's frames without decoding it. create sniffs the header; readMp3 or readWav
 * then fills three parallel arrays (offset, byte length, loudness) through addFrame, and every
 * other method reads those arrays. computeDoublesForAllZoomLevels has to run before SaveCache
 * writes the per-level values, and it also sets the mZoomLevel that pixelsToMillisecs scales by.
 * FilterData and the write methods need only the frame index. Writing copies byte ranges from the
 * source file, so that file must still be in place and unchanged when WriteFile or writewavfile
 * runs.
 */
package com.prinovio.mobile_ringtones.cutter.service;

import com.prinovio.mobile_ringtones.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A sound file read without decoding it. MP3 (MPEG-1, 2 and 2.5 layer III) is read frame by frame,
 * keeping each frame's offset and size and a loudness taken from the global_gain of its granules
 * in the side information. A 16-bit PCM WAV file is read as samples grouped in frames of 1024, each
 * with its RMS as loudness. From these come the waveform, the loud moments and sections written
 * back as MP3 (by copying frames) or WAV.
 */
public class CheapSoundFile {

    /**
     * Called after each MP3 frame or WAV block; create accepts a null listener and then reports
     * nothing.
     */
    public interface ProgressListener {
        // the part of the file read so far, from 0 to 1
        void reportProgress(double fractionComplete);
    }

    /**
     * A WAV frame is a block of 1024 samples per channel, for example 4096 bytes in 16-bit stereo;
     * the last block may be shorter.
     */
    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    // zoom level z shows 2^(ZOOM_LEVELS - 1 - z) frames a pixel: the last level one frame a pixel
    private static final int ZOOM_LEVELS = 4;
    /**
     * Layer III bit rates in kbit/s, indexed by the header's 4-bit field. Indexes 0 and 15 are
     * rejected before lookup. MPEG2_KBPS serves both MPEG-2 and MPEG-2.5.
     */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Indexed by the 2-bit sample-rate field. MPEG-2 halves these rates and MPEG-2.5 quarters
     * them, so index 0 gives 22050 and 11025.
     */
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    /**
     * Filled by FilterData, which clears it first.
     */
    public ArrayList<SelectionPoint> dataPointsArrayList = new ArrayList<>();
    /**
     * Pixels per zoom level, counting the trailing zero pixel.
     */
    public int[] mLenByZoomLevel;
    public int mZoomLevel;

    private final File mInputFile;
    private final boolean mWav;
    private int mSampleRate;
    private int mChannels;
    private int mSamplesPerFrame;
    private int mNumFrames;
    /**
     * Start capacity is 256. addFrame grows all three arrays together, so index i describes the
     * same frame in each.
     */
    private long[] mFrameOffsets = new long[256];
    private int[] mFrameLens = new int[256];
    private double[] mFrameLoudness = new double[256];
    private double[][] mValuesByZoomLevel;

    private CheapSoundFile(File file, boolean wav) {
        mInputFile = file;
        mWav = wav;
    }

    /**
     * Reads an MP3 or a 16-bit PCM WAV file; gives null for any other file or one with no frame.
     */
    public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            // A file shorter than 12 bytes gives null without reaching either reader.
            if (in.read(head) < 12) {
                return null;
            }
        }
        // Bytes 0–3 "RIFF" and 8–11 "WAVE" mark a WAV. Anything else goes to readMp3; when it
        // finds no frame, create returns null.
        boolean wav = new String(head, 0, 4, "ISO-8859-1").equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE");
        CheapSoundFile sound = new CheapSoundFile(file, wav);
        if (wav) {
            sound.readWav(listener);
        } else {
            sound.readMp3(listener);
        }
        return sound.mNumFrames > 0 ? sound : null;
    }

    private void readMp3(ProgressListener listener) throws IOException {
        // The whole file is held in memory, because frames are found by sliding a 4-byte window
        // one byte at a time.
        byte[] data = new byte[(int) mInputFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(mInputFile))) {
            in.readFully(data);
        }
        int pos = 0;
        // ID3v2 tag: "ID3", version, flags, size in four 7-bit bytes, then a footer if flagged
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // For example, size bytes 00 00 02 01 give 2<<7 | 1 = 257, so the search starts at 10
            // + 257 = 267, or at 277 when byte 5 has the footer flag 0x10.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        int firstHeader = 0;
        while (pos + 4 <= data.length) {
            // The 32-bit header at pos, read big-endian.
            int h = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            int version = (h >>> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int bitrateIndex = (h >>> 12) & 15;
            int rateIndex = (h >>> 10) & 3;
            // frame sync, layer III, a known bit rate and sample rate, the same stream as the first frame
            if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || ((h >>> 17) & 3) != 1 || bitrateIndex == 0
                    || bitrateIndex == 15 || rateIndex == 3 || (firstHeader != 0 && (h & 0xFFFE0C00) != (firstHeader & 0xFFFE0C00))) {
                // No frame here, so slide one byte. The mask 0xFFFE0C00 compares sync, version,
                // layer and sample rate with the first frame, which cuts down on sync-like bytes
                // inside audio being taken for frames.
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = MPEG1_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            // Frame bytes are 144 × bit rate / sample rate for MPEG-1, or 72 × for the 576-sample
            // MPEG-2/2.5 frames, with kbit/s scaled by 1000, plus the padding bit. For example,
            // 128 kbit/s at 44100 Hz gives 18432000 / 44100 = 417 by integer division, or 418 with
            // padding.
            int len = (mpeg1 ? 144000 * MPEG1_KBPS[bitrateIndex] : 72000 * MPEG2_KBPS[bitrateIndex]) / sampleRate + ((h >>> 9) & 1);
            // A frame that would run past the end is treated as a false sync, so a cut-off final
            // frame is dropped.
            if (pos + len > data.length) {
                pos++;
                continue;
            }
            // The first accepted frame fixes the sample rate and the samples per frame (1152 for
            // MPEG-1, 576 otherwise) that every time conversion uses.
            if (firstHeader == 0) {
                firstHeader = h;
                mSampleRate = sampleRate;
                mSamplesPerFrame = mpeg1 ? 1152 : 576;
            }
            // Channel mode 3 is mono; stereo, joint stereo and dual channel all count as 2.
            int channels = ((h >>> 6) & 3) == 3 ? 1 : 2;
            int sideInfo = pos + 4 + ((h & 0x10000) == 0 ? 2 : 0); // after the CRC, if present
            // Side information size in bytes: 17 or 32 for MPEG-1 mono or stereo, 9 or 17 for
            // MPEG-2 and 2.5.
            int sideLen = mpeg1 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17);
            // The Xing/Info tag sits right after the side information. A frame too short to hold
            // it gets the empty tag and counts as sound.
            String tag = sideInfo + sideLen + 4 <= pos + len ? new String(data, sideInfo + sideLen, 4, "ISO-8859-1") : "";
            // a Xing or Info frame holds the encoder's stream summary, not sound
            if (!tag.equals("Xing") && !tag.equals("Info")) {
                // skip main_data_begin, the private bits and, in MPEG-1, scfsi
                int bit = sideInfo * 8 + (mpeg1 ? (channels == 1 ? 18 : 20) : (channels == 1 ? 9 : 10));
                double loudness = 0;
                // There are 2 granules per channel in MPEG-1 and 1 otherwise; the frame keeps the
                // loudest block's value.
                for (int gc = 0; gc < (mpeg1 ? 2 : 1) * channels; gc++) {
                    // part2_3_length 0: the granule codes no sound; global_gain steps are 1.5 dB
                    if (bits(data, bit, 12) > 0) {
                        // global_gain starts 21 bits into the block, after the 12-bit
                        // part2_3_length and 9-bit big_values. The formula maps gain 210 to 1.0
                        // and doubles the result every 4 steps, so gain 218 gives 4.0.
                        loudness = Math.max(loudness, Math.pow(2, (bits(data, bit + 21, 8) - 210) / 4.0));
                    }
                    // The next granule-channel block starts 59 bits on in MPEG-1 and 63 in
                    // MPEG-2/2.5.
                    bit += mpeg1 ? 59 : 63;
                }
                // A frame whose granules are all empty still gets an entry with loudness 0, so
                // frame indices stay in step with time.
                addFrame(pos, len, loudness);
            }
            // Xing/Info frames add no entry, so frame 0 is the first sound frame.
            pos += len;
            if (listener != null) {
                listener.reportProgress((double) pos / data.length);
            }
        }
    }

    private static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            // Bits are read most significant first from bit offset bit. For example, bits(data, 4,
            // 8) over bytes 0xAB 0xCD gives 0xBC.
            value = value << 1 | (data[i >> 3] >> (7 - (i & 7))) & 1;
        }
        return value;
    }

    /**
     * Walks the RIFF chunks after the 12-byte header. pos tracks the file offset of the next
     * unread byte, so each frame records where its samples start.
     */
    private void readWav(ProgressListener listener) throws IOException {
        long length = mInputFile.length();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mInputFile)))) {
            in.skipBytes(12);
            long pos = 12;
            boolean pcm16 = false;
            byte[] chunk = new byte[8];
            while (true) {
                in.readFully(chunk);
                pos += 8;
                String id = new String(chunk, 0, 4, "ISO-8859-1");
                // Chunk sizes are unsigned 32-bit little-endian values; the mask keeps sizes of
                // 2^31 and up positive.
                long size = le(chunk, 4, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ") && size >= 16) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    // Format tag 1 (PCM) at byte 0 and 16 bits per sample at byte 14; the channel
                    // count is at byte 2 and the sample rate at byte 4.
                    pcm16 = le(fmt, 0, 2) == 1 && le(fmt, 14, 2) == 16;
                    mChannels = le(fmt, 2, 2);
                    mSampleRate = le(fmt, 4, 4);
                    mSamplesPerFrame = WAV_SAMPLES_PER_FRAME;
                    // Chunks are padded to an even length, so an odd size is followed by one pad
                    // byte.
                    in.skipBytes((int) (size & 1));
                    pos += size + (size & 1);
                } else if (id.equals("data")) {
                    // A data chunk reached without a usable fmt chunk ends the read with no
                    // frames, so create returns null.
                    if (!pcm16 || mChannels < 1 || mSampleRate < 1) {
                        return;
                    }
                    // Clamped to the file length, so a size field larger than the file stops at
                    // the file's end.
                    long end = Math.min(pos + size, length);
                    byte[] frame = new byte[WAV_SAMPLES_PER_FRAME * mChannels * 2];
                    while (pos + mChannels * 2 <= end) {
                        // Only whole sample frames are read. In stereo, 1001 bytes left gives 1001
                        // / 4 × 4 = 1000, and the odd byte is never read.
                        int len = (int) Math.min(frame.length, (end - pos) / (mChannels * 2) * mChannels * 2);
                        in.readFully(frame, 0, len);
                        double sum = 0;
                        for (int i = 0; i < len; i += 2) {
                            double sample = (short) le(frame, i, 2);
                            sum += sample * sample;
                        }
                        // RMS over every sample of every channel in the block, which holds len/2
                        // samples. For example, samples 3 and −4 give sqrt(25 / 2) ≈ 3.54.
                        addFrame(pos, len, Math.sqrt(sum / (len / 2)));
                        pos += len;
                        if (listener != null) {
                            listener.reportProgress((double) pos / end);
                        }
                    }
                    // Chunks after the data chunk are never read.
                    return;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                    pos += size + (size & 1);
                }
            }
        } catch (EOFException e) {
            // the file ended before a data chunk: no frames
        }
    }

    // little-endian number of count bytes
    private static int le(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            // For example, bytes 0x44 0xAC 0x00 0x00 give 0xAC44 = 44100. With count 4, a set top
            // bit makes the int negative, which is why the chunk size is masked.
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

    private void addFrame(long offset, int len, double loudness) {
        // Full arrays double in size, from 256 to 512 when the 257th frame arrives.
        if (mNumFrames == mFrameLens.length) {
            mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
            mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
            mFrameLoudness = Arrays.copyOf(mFrameLoudness, mNumFrames * 2);
        }
        mFrameOffsets[mNumFrames] = offset;
        mFrameLens[mNumFrames] = len;
        mFrameLoudness[mNumFrames++] = loudness;
    }

    private double maxLoudness() {
        // Gives 0 when there are no frames or every frame is silent.
        double max = 0;
        for (int i = 0; i < mNumFrames; i++) {
            max = Math.max(max, mFrameLoudness[i]);
        }
        return max;
    }

    /**
     * The waveform at every zoom level: each pixel the loudest of its frames, from 0 to 1 of the
     * loudest frame, plus a last pixel of 0 at the sound's end. Shows the finest level.
     */
    public void computeDoublesForAllZoomLevels() {
        double max = maxLoudness();
        mLenByZoomLevel = new int[ZOOM_LEVELS];
        mValuesByZoomLevel = new double[ZOOM_LEVELS][];
        for (int z = 0; z < ZOOM_LEVELS; z++) {
            int framesPerPixel = 1 << (ZOOM_LEVELS - 1 - z);
            // For example, with 10 frames, level 0 at 8 frames a pixel has (10 + 7) / 8 + 1 = 3
            // pixels, and level 3 has 10 + 1 = 11.
            double[] values = new double[(mNumFrames + framesPerPixel - 1) / framesPerPixel + 1];
            for (int i = 0; i < mNumFrames; i++) {
                // When max is 0, every pixel stays 0 and there is no division by zero.
                values[i / framesPerPixel] = Math.max(values[i / framesPerPixel], max > 0 ? mFrameLoudness[i] / max : 0);
            }
            mValuesByZoomLevel[z] = values;
            mLenByZoomLevel[z] = values.length;
        }
        mZoomLevel = ZOOM_LEVELS - 1;
    }

    public int pixelsToMillisecs(int pixels) {
        double framesPerPixel = 1 << (ZOOM_LEVELS - 1 - mZoomLevel);
        // For example, MPEG-1 at 44100 Hz on level 3: 100 pixels × 1152 × 1000 / 44100 ≈ 2612 ms.
        return (int) Math.round(pixels * framesPerPixel * mSamplesPerFrame * 1000.0 / mSampleRate);
    }

    public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame: 2 s at 44100 Hz with 1152 samples a frame is 76.56, which
        // gives 77.
        return (int) (seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    /**
     * The loud moments, one point a frame in time order (x the frame, y its loudness in percent,
     * start and end in ms): the frames louder than halfway between the median and the loudest.
     * A frame's loudness here is the median of the five frames around it, so that one loud frame
     * (such as an MP3 encoder's short block at an attack) makes no moment.
     */
    public void FilterData() {
        dataPointsArrayList.clear();
        double[] loudness = new double[mNumFrames];
        for (int i = 0; i < mNumFrames; i++) {
            // A window of up to five frames, shorter at the edges (frame 0 uses frames 0–2). The
            // middle of the sorted window is the median, the upper middle for an even length.
            double[] around = Arrays.copyOfRange(mFrameLoudness, Math.max(0, i - 2), Math.min(mNumFrames, i + 3));
            Arrays.sort(around);
            loudness[i] = around[around.length / 2];
        }
        double[] sorted = loudness.clone();
        Arrays.sort(sorted);
        double max = sorted[mNumFrames - 1];
        // For example, a median of 0.2 and a loudest frame of 1.0 give a threshold of 0.6.
        double threshold = (sorted[mNumFrames / 2] + max) / 2;
        double frameMs = mSamplesPerFrame * 1000.0 / mSampleRate;
        for (int i = 0; i < mNumFrames; i++) {
            // loudness > 0 leaves out a file whose frames are all silent, where the threshold
            // would be 0; it also keeps max nonzero in the percent below.
            if (loudness[i] > 0 && loudness[i] >= threshold) {
                int percent = (int) Math.round(100 * loudness[i] / max);
                // x is the frame index, and start and end are that frame's bounds in ms. Frame 10
                // of MPEG-1 at 44100 Hz spans about 261.2 to 287.3 ms.
                dataPointsArrayList.add(new SelectionPoint(i, percent, i * frameMs, (i + 1) * frameMs));
            }
        }
    }

    /**
     * Writes the MP3 frames from startFrame on (numFrames of them, as far as the sound has them)
     * as an MP3 file. Fades need decoding and are not applied: no caller asks for one.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames, boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        if (mWav) {
            throw new IOException("a WAV source can't be written as MP3 without encoding it");
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            // Frames are copied byte for byte, so the output has no ID3 tag and no Xing/Info
            // frame. Indexes outside 0 to mNumFrames − 1 are skipped.
            copyFrames(out, startFrame, numFrames);
        }
    }

    /**
     * Writes the frames from startFrame on as a 16-bit PCM WAV file; an MP3 source would need
     * decoding, so it throws. Fades are not applied: no caller asks for one.
     */
    public void writewavfile(File outputFile, int startFrame, int numFrames, boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        if (!mWav) {
            throw new IOException("an MP3 source can't be written as WAV without decoding it");
        }
        int dataLen = 0;
        // Uses the same clamped range as copyFrames, so the header sizes match the bytes written.
        // For example, frames 2–4 of 4096 bytes each give 12288, and a RIFF size of 12324.
        for (int i = Math.max(0, startFrame); i < Math.min(mNumFrames, startFrame + numFrames); i++) {
            dataLen += mFrameLens[i];
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
            out.writeBytes("RIFF");
            // RIFF fields are little-endian but DataOutputStream writes big-endian, hence
            // reverseBytes. The 36 counts "WAVE", the 24-byte fmt chunk and the 8-byte data
            // header.
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) mChannels));
            out.writeInt(Integer.reverseBytes(mSampleRate));
            // Byte rate is sample rate × channels × 2 bytes; the next field, block align, is one
            // sample frame in bytes.
            out.writeInt(Integer.reverseBytes(mSampleRate * mChannels * 2));
            out.writeShort(Short.reverseBytes((short) (mChannels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            copyFrames(out, startFrame, numFrames);
        }
    }

    private void copyFrames(OutputStream out, int startFrame, int numFrames) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r")) {
            byte[] buffer = new byte[0];
            for (int i = Math.max(0, startFrame); i < Math.min(mNumFrames, startFrame + numFrames); i++) {
                // The buffer grows to the largest frame seen so far and is reused for the rest.
                if (buffer.length < mFrameLens[i]) {
                    buffer = new byte[mFrameLens[i]];
                }
                in.seek(mFrameOffsets[i]);
                in.readFully(buffer, 0, mFrameLens[i]);
                out.write(buffer, 0, mFrameLens[i]);
            }
        }
    }

    /**
     * Writes the waveform to the music cache under the path's hash: per zoom level its length,
     * then its values.
     */
    public void SaveCache(String path) throws IOException {
        // This name must match the file Activity_Editor checks: the music cache folder plus
        // path.hashCode().
        File file = new File(App.getInstance().getMusicCache() + path.hashCode());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (double[] values : mValuesByZoomLevel) {
                // Values are stored as 4-byte floats. A reader takes, for each of levels 0 to 3 in
                // order, an int count and then that many floats.
                out.writeInt(values.length);
                for (double value : values) {
                    out.writeFloat((float) value);
                }
            }
        }
    }
}
