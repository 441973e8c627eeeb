/*
 * Encodes frames rendered into an EGL surface and raw audio frames with MediaCodec, muxes both
 * into one output file, and reports start, stop, progress and errors to a native peer through the
 * handle from nativeCreate. start resets the timing state and builds the output directory, the
 * video encoder with its EGL window surface, and the audio encoder, in that order. onVideoFrame
 * and onAudioFrame then feed the encoders on the callers' threads and post each drained packet to
 * one muxer HandlerThread. That thread buffers packets in two lists, opens the MediaMuxer once
 * both tracks have output, and writes audio only below the last written video timestamp. stop sets
 * the flags, frees EGL, queues muxer shutdown behind the pending packets and waits for both
 * encoders to be released; release also frees the native handle.
 */
package com.calvelin.xheycamerasdk.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.os.Handler;
import android.os.HandlerThread;

import annotation.Keep;
import com.calvelin.xheycamerasdk.Logger;
import com.calvelin.xheycamerasdk.camera.common.AudioFrame;
import com.calvelin.xheycamerasdk.utils.Releasable;
import core.ReleasableRegistry;
import core.StopCompletion;
import core.TaskExecutor;
import egl.EglBase;
import egl.EglSurface;
import logging.ErrorLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class MediaRecorderImpl implements Releasable {
    private static final String TAG = "MediaRecorderImpl";

    /**
     * Native peer entry points. Every call except nativeCreate goes through safeCallNativeMethod,
     * which skips it once nativeHandle is 0.
     */
    private native long nativeCreate();
    private native void nativeRelease(long handle);
    private native void nativeOnStart(long handle);
    private native void nativeOnStop(long handle);
    private native void nativeOnError(long handle, int code, String errorMessage);
    private native void nativeOnProgress(long handle, double progress);
    private native void nativeRunOnEncoderThread(long handle, Runnable callback);

    /**
     * 0 means there is no native peer. The constructor sets it and release zeroes it; start, stop
     * and safeCallNativeMethod do nothing while it is 0.
     */
    private long nativeHandle = 0;

    private MediaMuxer mediaMuxer;
    private VideoEncoderState videoEncoder;
    private AudioEncoderState audioEncoder;
    private EglBase eglBase;
    private EglSurface eglSurface;
    /**
     * Created by the first start and reused by later recordings. Muxer setup, packet writing and
     * muxer shutdown all run on its single thread, in the order they were posted.
     */
    private Handler muxerThreadHandler;
    /**
     * Both stay -1 until initMuxerIfNeeded adds the tracks.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * The code last passed to nativeOnError, or -1 if there has been none since the last start.
     * The muxer thread writes it and deferred lambdas read it later, so it is volatile.
     */
    private volatile int errorCode = -1;
    private int width = -1;
    private int height = -1;
    private String filePath = null;

    /**
     * First and last adjusted timestamps per stream, in the units passed to getVideoTimeStamp and
     * getAudioTimeStamp; -1 means not yet seen. writedFrameTime is the timestamp of the last
     * written video packet times 1000.
     */
    long startedVideoFrameTime = -1;
    long startedAudioFrameTime = -1;
    long lastVideoFrameTime = -1;
    long lastAudioFrameTime = -1;
    long writedFrameTime = 0;
    long pausedTotalTime = 0;
    long pausedTimestamp = 0;

    /**
     * These flags are read without locking by the frame callbacks, the muxer thread and stop.
     * finished also ends the drain loops and blocks creation of a new muxer.
     */
    final AtomicBoolean finished = new AtomicBoolean(false);
    final AtomicBoolean started = new AtomicBoolean(false);
    final AtomicBoolean paused = new AtomicBoolean(false);
    final AtomicBoolean errorOccurred = new AtomicBoolean(false);

    /**
     * Packets waiting to be written. Only muxer-thread tasks add or remove them; start clears
     * them.
     */
    List<EncodedPacket> videoPackets = new ArrayList<>();
    List<EncodedPacket> audioPackets = new ArrayList<>();

    /**
     * Registration lets ReleasableRegistry reach this recorder, and release unregisters it after
     * freeing the handle.
     */
    public MediaRecorderImpl() {
        this.nativeHandle = nativeCreate();
        ReleasableRegistry.getInstance().register(this);
    }

    private long getNativeHandle() {
        return this.nativeHandle;
    }

    public boolean isRecording() {
        return started.get();
    }

    /**
     * Flags are checked before the cast and again inside the try. A frame is dropped while
     * getAudioTimeStamp returns -1, which happens until the first video frame has set
     * startedVideoFrameTime.
     */
    public void onAudioFrame(Object audioFrameData) {
        if (!finished.get() && !errorOccurred.get() && started.get() && !paused.get()) {
            AudioFrame audioFrame = (AudioFrame) audioFrameData;
            try {
                if (!errorOccurred.get() && started.get() && !paused.get() && !finished.get()) {
                    // Traced example: with no pause, a first audio frame at 1,500,000 and this
                    // frame at 2,000,000, the values become 1,500,000,000 and 2,000,000,000. The
                    // offset is 500,000,000, which reaches queueInputBuffer divided by 1000 as
                    // 500,000.
                    long absoluteTimeNs = audioFrame.timestamp * 1000L;
                    long timestampNs = getAudioTimeStamp(absoluteTimeNs);
                    if (timestampNs < 0) {
                        return;
                    }

                    // An empty frame is still queued, as a zero-length input buffer.
                    ByteBuffer audioData = audioFrame.buffer.length > 0 ? ByteBuffer.wrap(audioFrame.buffer) : ByteBuffer.allocate(0);

                    Encoder state = audioEncoder;
                    int dataLength = audioFrame.buffer.length;
                    long timestampUs = timestampNs / 1000L;
                    ByteBuffer[] inputBuffers = state.codec.getInputBuffers();

                    // Retry until the encoder has a free input buffer; a failing encoder drops the frame
                    while (true) {
                        try {
                            int bufferIndex;
                            // The loop polls with a 10,000 µs timeout each time and does not leave
                            // until an input buffer index is free.
                            while ((bufferIndex = state.codec.dequeueInputBuffer(10000L)) < 0) {
                            }
                            ByteBuffer inputBuffer = inputBuffers[bufferIndex];
                            // clear resets the position, so put copies the frame from offset 0,
                            // matching the offset and size passed to queueInputBuffer.
                            inputBuffer.clear();
                            inputBuffer.put(audioData);
                            state.codec.queueInputBuffer(bufferIndex, 0, dataLength, timestampUs, 0);
                            state.lastTimestampMs = timestampUs;
                            break;
                        } catch (Exception e) {
                            ErrorLogger.log("encode error: ", e, "Encoder");
                            return;
                        }
                    }

                    // Drains without waiting and posts each packet as its own message, which keeps
                    // their order on the muxer thread. The loop stops on a null packet or once
                    // stop has set finished.
                    while (!finished.get()) {
                        EncodedPacket packet = audioEncoder.drain(0L);
                        if (packet == null) {
                            break;
                        }
                        muxerThreadHandler.post(() -> muxAudioFrame(packet));
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log("onAudioFrame error: ", e, "MediaRecorderImpl");
            }
        }
    }

    /**
     * Synchronized on the same monitor as stop, so a frame is never swapped while stop is
     * releasing the EGL surface.
     */
    public synchronized void onVideoFrame(long timestampMs) {
        if (!errorOccurred.get() && started.get() && !paused.get() && !finished.get()) {
            try {
                // Example: timestampMs 1000 on the first frame sets the origin to 1,000,000. A
                // later frame at 1040 becomes 1,040,000 and is presented at 40,000 after the
                // origin.
                long absoluteTimeNs = timestampMs * 1000L;
                long timestampNs = getVideoTimeStamp(absoluteTimeNs);
                EGLExt.eglPresentationTimeANDROID(eglSurface.base.display, eglSurface.surface, timestampNs);
                // A failed swap is only logged, and any output the encoder already has is still
                // drained below.
                if (!EGL14.eglSwapBuffers(eglSurface.base.display, eglSurface.surface)) {
                    Logger.e("EGLBase", "swap error:" + EGL14.eglGetError());
                }

                while (!finished.get()) {
                    EncodedPacket packet = videoEncoder.drain(0L);
                    if (packet == null) {
                        break;
                    }
                    muxerThreadHandler.post(() -> muxVideoFrame(packet));
                }
            } catch (Exception e) {
                ErrorLogger.log("onVideoFrame() failed: ", e, "MediaRecorderImpl");
            }
        }
    }

    /**
     * stop runs first, while nativeHandle is still non-zero, because stop returns at once when the
     * handle is 0.
     */
    @Override
    public void release() {
        Logger.i(TAG, "release");
        if (started.get()) {
            stop();
        }
        safeCallNativeMethod(() -> {
            // The handle is zeroed inside the lambda, so a second release finds 0 and returns
            // early.
            long handle = nativeHandle;
            if (handle == 0) {
                return;
            }
            nativeRelease(handle);
            nativeHandle = 0;
            ReleasableRegistry.getInstance().unregister(this);
        });
        if (muxerThreadHandler != null) {
            try {
                // quitSafely lets messages that are already due, such as a releaseMuxerAndNotify
                // posted by stop, run before the looper ends.
                muxerThreadHandler.getLooper().quitSafely();
            } catch (Exception e) {
                ErrorLogger.log("Error while quitting muxer thread: ", e, TAG);
            }
        }
    }

    public void start(String outputFilePath, int videoWidth, int videoHeight, EGLContext eglContext) {
        Logger.i(TAG, "start file_path:" + outputFilePath + ", width:" + videoWidth + ", height:" + videoHeight);
        // With no native peer, start returns without reporting anything. A second start while
        // recording reports code 11 and leaves the running session untouched.
        if (nativeHandle == 0) {
            return;
        }
        if (started.get()) {
            safeCallNativeMethod(() -> nativeOnError(nativeHandle, 11, "Already started"));
            return;
        }
        // All timing, packet and track state is reset, so nothing from an earlier recording leaks
        // into this one.
        this.filePath = outputFilePath;
        errorCode = -1;
        startedVideoFrameTime = -1;
        startedAudioFrameTime = -1;
        lastVideoFrameTime = -1;
        lastAudioFrameTime = -1;
        writedFrameTime = 0;
        pausedTotalTime = 0;
        pausedTimestamp = 0;
        videoPackets.clear();
        audioPackets.clear();
        width = videoWidth;
        height = videoHeight;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        if (muxerThreadHandler == null) {
            HandlerThread handlerThread = new HandlerThread("MuxerThread");
            handlerThread.start();
            muxerThreadHandler = new Handler(handlerThread.getLooper());
        }
        // Each helper reports its own error to the native side and sets errorOccurred. The flags
        // below change only when all three steps succeed.
        if (createDirectoriesIfNeeded(outputFilePath)) {
            if (initVideoEncoderIfNeeded(eglContext)) {
                if (initAudioEncoderIfNeeded()) {
                    // nativeOnStart is sent before started is set, so the frame callbacks stay
                    // idle until the native side has been told.
                    safeCallNativeMethod(() -> nativeOnStart(nativeHandle));
                    started.set(true);
                    paused.set(false);
                    finished.set(false);
                    errorOccurred.set(false);
                } else {
                    // The audio encoder failed, so what the video setup made is released too
                    eglSurface.release();
                    eglSurface = null;
                    eglBase.release();
                    eglBase = null;
                    videoEncoder.release();
                    videoEncoder = null;
                }
            }
        }
    }

    /**
     * 检查并创建文件所需的目录
     * @param filePath 文件路径
     * @return 成功返回true，失败返回false
     */
    private boolean createDirectoriesIfNeeded(String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        
        // A bare file name with no parent, or a parent that already exists, passes without
        // touching the disk. Only a failed mkdirs sets code 14.
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (created) {
                Logger.i(TAG, "Directories created: " + parentDir.getAbsolutePath());
                return true;
            } else {
                Logger.e(TAG, "Failed to create directories: " + parentDir.getAbsolutePath());
                errorCode = 14;
                errorOccurred.set(true);
                safeCallNativeMethod(() -> nativeOnError(nativeHandle, errorCode, "Failed to create directories"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false, reporting nothing, if an encoder is already held. Otherwise it reports code 2
     * when findAudioCodec returns null and code 4 when setup throws. On either error it releases
     * the half-built state and resets the field to null.
     */
    private boolean initAudioEncoderIfNeeded() {
        if (audioEncoder != null) {
            return false;
        }
        Logger.i(TAG, "initAudioEncoderIfNeeded");
        AudioEncoderState encoder = new AudioEncoderState();
        encoder.errorCode = 0;
        encoder.errorMessage = "";

        try {
            if (AudioEncoderState.findAudioCodec() == null) {
                String errorMsg = "Unable to find an appropriate codec for audio/mp4a-latm";
                Logger.e("AudioEncoder", errorMsg);
                encoder.errorCode = 2;
                encoder.errorMessage = errorMsg;
            } else {
                encoder.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                // The encoder is configured for AAC at 48000 Hz, two channels and 96000 bit/s.
                MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
                format.setInteger("aac-profile", 2);
                format.setInteger("channel-mask", 12);
                format.setInteger("bitrate", 96000);
                format.setInteger("channel-count", 2);
                encoder.codec.configure(format, null, null, 1);
                Logger.i("AudioEncoder", "mediaCodec configured");
                encoder.codec.start();
                Logger.i("AudioEncoder", "mediaCodec start");
            }
        } catch (Exception e) {
            ErrorLogger.log("AudioEncoder error: ", e, "AudioEncoder");
            encoder.errorCode = 4;
            encoder.errorMessage = "" + e;
        }
        // The state is stored even on failure, because the shared error path below reads errorCode
        // and errorMessage from the field.
        audioEncoder = encoder;

        Logger.i(TAG, "audioEncoder: " + audioEncoder);
        int encoderError = audioEncoder.errorCode;
        if (encoderError != 0) {
            errorCode = encoderError;
            errorOccurred.set(true);
            safeCallNativeMethod(() -> nativeOnError(nativeHandle, errorCode, audioEncoder.errorMessage));
            audioEncoder.release();
            audioEncoder = null;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false if an encoder already exists. It reports code 1 when no AVC codec is found and
     * code 3 when setup throws, releasing the encoder and resetting the field on either error.
     */
    private boolean initVideoEncoderIfNeeded(EGLContext eglContext) {
        if (videoEncoder != null) {
            return false;
        }
        Logger.i(TAG, "initVideoEncoderIfNeeded");
        Object encoderLock = VideoEncoderState.encoderLock;
        // width and height were set by start just before this call.
        int width = this.width;
        int height = this.height;
        VideoEncoderState encoder = new VideoEncoderState();
        encoder.errorCode = 0;
        encoder.errorMessage = "";

        try {
            MediaCodecInfo codecInfo = VideoEncoderState.findVideoCodec();
            if (codecInfo == null) {
                String errorMsg = "Unable to find an appropriate codec for video/avc";
                Logger.e("VideoEncoder", errorMsg);
                encoder.errorCode = 1;
                encoder.errorMessage = errorMsg;
            } else {
                encoder.codec = MediaCodec.createByCodecName(codecInfo.getName());
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
                format.setInteger("color-format", 2130708361);
                // Bitrate tiers by pixel count: 1920x1080 = 2,073,600 gives 8,000,000; 1280x720 =
                // 921,600 gives 3,000,000; anything smaller gives 1,500,000.
                int resolution = width * height;
                int bitrate = resolution >= 2073600 ? 8000000 : (resolution >= 921600 ? 3000000 : 1500000);
                format.setInteger("bitrate", bitrate);
                format.setInteger("frame-rate", 24);
                // With a 24 fps rate and an interval of 1 second, a key frame is requested about
                // every second.
                format.setInteger("i-frame-interval", 1);
                encoder.codec.configure(format, null, null, 1);
                Logger.i("VideoEncoder", "mediaCodec configured");
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                encoder.inputSurface = encoder.codec.createInputSurface();
                Logger.i("VideoEncoder", "mediaCodec createInputSurface");
                encoder.codec.start();
                Logger.i("VideoEncoder", "mediaCodec start");
            }
        } catch (Exception e) {
            ErrorLogger.log("VideoEncoder error: ", e, "VideoEncoder");
            encoder.errorCode = 3;
            encoder.errorMessage = "" + e;
        }
        videoEncoder = encoder;

        Logger.i(TAG, "videoEncoder: " + videoEncoder);
        int encoderError = videoEncoder.errorCode;
        if (encoderError != 0) {
            errorCode = encoderError;
            errorOccurred.set(true);
            safeCallNativeMethod(() -> nativeOnError(nativeHandle, errorCode, videoEncoder.errorMessage));
            videoEncoder.release();
            videoEncoder = null;
            return false;
        } else {
            // The EGL surface wraps the encoder's input surface, so the swaps in onVideoFrame send
            // frames to the encoder.
            eglBase = new EglBase(eglContext, true);
            eglSurface = new EglSurface(eglBase, videoEncoder.inputSurface);
            eglSurface.makeCurrent();
            eglSurface.makeCurrent();
            return true;
        }
    }

    /**
     * The muxer waits until both lists hold a packet, because MediaMuxer needs every track added
     * before start and both encoders must have produced output by then. A failure sets code 9 and
     * errorOccurred, which stops all further muxing.
     */
    private void initMuxerIfNeeded() {
        if (mediaMuxer == null && !finished.get()) {
            if (!videoPackets.isEmpty() && !audioPackets.isEmpty()) {
                try {
                    mediaMuxer = new MediaMuxer(filePath, 0);
                    Logger.i(TAG, "muxer output file: " + filePath);
                    mediaMuxer.setOrientationHint(0);
                    videoTrackIndex = mediaMuxer.addTrack(videoEncoder.codec.getOutputFormat());
                    Logger.i(TAG, "videoTrackIndex: " + videoTrackIndex + ", format: " + videoEncoder.codec.getOutputFormat());
                    audioTrackIndex = mediaMuxer.addTrack(audioEncoder.codec.getOutputFormat());
                    Logger.i(TAG, "audioTrackIndex: " + audioTrackIndex + ", format: " + audioEncoder.codec.getOutputFormat());
                    Logger.i(TAG, "MediaMuxer begin start");
                    mediaMuxer.start();
                } catch (Exception e) {
                    ErrorLogger.log("MediaMuxer start error: ", e, TAG);
                    errorCode = 9;
                    errorOccurred.set(true);
                    safeCallNativeMethod(() -> nativeRunOnEncoderThread(nativeHandle,
                            () -> safeCallNativeMethod(() -> nativeOnError(nativeHandle, errorCode, "" + e))));
                }
            }
        }
    }

    /**
     * Once an error has occurred, incoming packets are dropped rather than queued.
     */
    private void muxVideoFrame(EncodedPacket packet) {
        if (!errorOccurred.get()) {
            videoPackets.add(packet);
            muxPackets();
        }
    }

    private void muxAudioFrame(EncodedPacket packet) {
        if (!errorOccurred.get()) {
            audioPackets.add(packet);
            muxPackets();
        }
    }

    /**
     * Writes every queued video packet, then the audio packets that sort before the last written
     * video packet. Each inner loop always leaves its flag false, so the outer loop body runs once
     * per call.
     */
    private void muxPackets() {
        // After stop, packets queued before releaseMuxerAndNotify are still written
        if (!finished.get() || mediaMuxer != null) {
            initMuxerIfNeeded();
            if (!errorOccurred.get() && mediaMuxer != null) {
                boolean hasVideo = !videoPackets.isEmpty();
                boolean hasAudio = !audioPackets.isEmpty();

                while (hasVideo || hasAudio) {
                    while (!videoPackets.isEmpty()) {
                        EncodedPacket videoPacket = videoPackets.get(0);
                        muxSinglePacket(videoPacket, videoTrackIndex);
                        videoPackets.remove(0);
                        // Progress example: a video packet timestamp of 2,500,000 is stored as
                        // 2,500,000,000 and reported as 2.5.
                        writedFrameTime = videoPacket.timestamp * 1000L;
                        safeCallNativeMethod(() -> nativeRunOnEncoderThread(nativeHandle,
                                () -> safeCallNativeMethod(() -> nativeOnProgress(nativeHandle, writedFrameTime / 1E09F))));
                    }

                    hasVideo = !videoPackets.isEmpty();

                    // Audio is only written up to the timestamp of the last written video packet
                    while (true) {
                        hasAudio = !audioPackets.isEmpty();
                        if (audioPackets.isEmpty()) {
                            break;
                        }

                        EncodedPacket audioPacket = audioPackets.get(0);
                        // writedFrameTime / 1000 equals the last video packet's timestamp. If it
                        // is 40,000, audio at 30,000 is written and audio at 45,000 waits for
                        // later video.
                        if (audioPacket.timestamp >= writedFrameTime / 1000L) {
                            hasAudio = false;
                            break;
                        }

                        muxSinglePacket(audioPacket, audioTrackIndex);
                        audioPackets.remove(0);
                    }
                }
            }
        }
    }

    /**
     * The packet is wrapped whole, with offset 0, its full length and its own flags. A write
     * failure sets code 10 and errorOccurred, which halts all later writes.
     */
    private void muxSinglePacket(EncodedPacket packet, int trackIndex) {
        if (!errorOccurred.get() && mediaMuxer != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(packet.data);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.presentationTimeUs = packet.timestamp;
                bufferInfo.size = packet.data.length;
                bufferInfo.offset = 0;
                bufferInfo.flags = packet.flags;
                mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
            } catch (Exception error) {
                Logger.e(TAG, "mux packet error" + error + ", trackIndex: " + trackIndex);
                errorCode = 10;
                errorOccurred.set(true);
                safeCallNativeMethod(() -> nativeRunOnEncoderThread(nativeHandle,
                        () -> safeCallNativeMethod(() -> nativeOnError(nativeHandle, errorCode, "" + error))));
            }
        }
    }

    private void releaseAudioEncoder(StopCompletion completion) {
        // Completes after releasing the audio encoder, as the video side does.
        try {
            audioEncoder.release();
            audioEncoder = null;
        } catch (Exception e) {
            ErrorLogger.log("audioEncoder.release() failed: ", e, "MediaRecorderImpl");
        }

        // complete sits outside the try, so a release that throws still counts the latch down and
        // stop does not wait forever.
        completion.complete();
    }

    /**
     * Like the audio side, this completes even when release throws, so stop's two-count latch
     * always reaches zero.
     */
    private void releaseVideoEncoder(StopCompletion completion) {
        try {
            videoEncoder.release();
            videoEncoder = null;
        } catch (Exception e) {
            ErrorLogger.log("videoEncoder.release() failed: ", e, "MediaRecorderImpl");
        }

        completion.complete();
    }

    /**
     * Runs on the muxer thread after every packet that was posted before stop. nativeOnStop is
     * sent even if no muxer was ever opened or its stop threw.
     */
    private void releaseMuxerAndNotify() {
        try {
            if (mediaMuxer != null) {
                mediaMuxer.stop();
                mediaMuxer.release();
                mediaMuxer = null;
            }
        } catch (Exception e) {
            ErrorLogger.log("mediaMuxer.release() failed: ", e, "MediaRecorderImpl");
        }
        safeCallNativeMethod(() -> nativeRunOnEncoderThread(nativeHandle,
                () -> safeCallNativeMethod(() -> nativeOnStop(nativeHandle))));
    }

    /**
     * Returns -1 until video has started. Each result is offset from the first audio timestamp and
     * reduced by pausedTotalTime. A negative value is clamped to 0, and a value below the previous
     * result is raised to it, so the output never decreases.
     */
    private long getAudioTimeStamp(long timestamp) {
        if (startedVideoFrameTime == -1) {
            return -1;
        } else {
            if (startedAudioFrameTime == -1) {
                startedAudioFrameTime = timestamp;
            }
            timestamp = timestamp - startedAudioFrameTime - pausedTotalTime;
            if (timestamp < 0) {
                Logger.e(TAG, "audio frame time stamp error with: " + timestamp);
                timestamp = 0;
            }
            if (timestamp < lastAudioFrameTime) {
                Logger.e(TAG, "audio frame time stamp error with diff: " + (timestamp - lastAudioFrameTime));
                timestamp = lastAudioFrameTime;
            }
            lastAudioFrameTime = timestamp;
            return timestamp;
        }
    }

    /**
     * The first call becomes the origin, so the first frame maps to 0 minus pausedTotalTime,
     * clamped to 0. The same clamps as for audio keep the results non-decreasing.
     */
    private long getVideoTimeStamp(long timestamp) {
        if (startedVideoFrameTime == -1) {
            startedVideoFrameTime = timestamp;
        }
        timestamp = timestamp - startedVideoFrameTime - pausedTotalTime;
        if (timestamp < 0) {
            Logger.e(TAG, "video time stamp error with: " + timestamp);
            timestamp = 0;
        }
        if (timestamp < lastVideoFrameTime) {
            Logger.e(TAG, "video frame time stamp error with diff: " + (timestamp - lastVideoFrameTime));
            timestamp = lastVideoFrameTime;
        }
        lastVideoFrameTime = timestamp;
        return timestamp;
    }

    public synchronized void stop() {
        Logger.i(TAG, "stop");
        if (nativeHandle == 0) {
            return;
        }
        // A redundant stop, before start or after an earlier stop, still sends nativeOnStop, so
        // the native side receives a stop callback either way.
        if (!started.get()) {
            safeCallNativeMethod(() -> nativeOnStop(nativeHandle));
            return;
        }
        if (finished.get()) {
            safeCallNativeMethod(() -> nativeOnStop(nativeHandle));
            return;
        }
        // The flags change before teardown, so the frame callbacks and drain loops bail out
        // instead of touching the resources being freed.
        started.set(false);
        paused.set(false);
        finished.set(true);
        
        try {
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        } catch (Exception e) {
            ErrorLogger.log("eglBase.release() failed: ", e, TAG);
        }
        
        // Posted behind every packet already queued, so the muxer finishes writing them before it
        // is stopped.
        muxerThreadHandler.post(this::releaseMuxerAndNotify);
        // Block until both encoders have been released
        CountDownLatch latch = new CountDownLatch(2);
        // Each encoder release calls complete once, and two completions bring the latch to zero.
        StopCompletion completion = new StopCompletion(latch::countDown);
        TaskExecutor.execute(() -> releaseVideoEncoder(completion));
        TaskExecutor.execute(() -> releaseAudioEncoder(completion));
        android.support.v4.media.session.b_2.c(latch);
        Logger.i(TAG, "Encoder stop done.");
    }

    /**
     * Synchronized on this, as stop and onVideoFrame are, so native calls from any thread are
     * serialized with them. Exceptions are logged, not rethrown.
     */
    private synchronized void safeCallNativeMethod(Runnable runnable) {
        if (nativeHandle == 0) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            ErrorLogger.log("safeCallNativeMethod error: ", e, "MediaRecorderImpl");
        }
    }
}
