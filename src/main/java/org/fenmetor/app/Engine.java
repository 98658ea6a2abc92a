package org.fenmetor.app;

/** Thin wrapper over the native engine handle; {@link #close} frees it. */
public final class Engine implements AutoCloseable {

    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
        // Both libraries load once, when the class initializes, before any native method here can
        // run; onnxruntime is loaded first.
        System.loadLibrary("onnxruntime");
        System.loadLibrary("imengine");
    }

    /**
     * Zero means no engine: close() resets it to zero, so calling close() twice destroys only
     * once.
     */
    public long nativeHandle;

    /** Creates a native engine at 48 kHz and returns its handle. */
    public static final long create(int channels, int flags, String specPath, String backendPath) {
        // Native argument order differs from this method's: paths come first, then channels. The
        // rate is always 48000 and quant always false.
        return nativeCreate(specPath, backendPath, channels, 48000, false, flags);
    }

    public final void process(float[] input, float[] output, int channels) {
        nativeProcess(nativeHandle, input, output, channels);
    }

    /** Whether the engine behind {@code handle} has failed. */
    public static final boolean failed(long handle) {
        return nativeFailed(handle);
    }

    /** The native run-error value for {@code handle}. */
    public static final long runErrors(long handle) {
        return nativeRunErrors(handle);
    }

    /** Processes hops as a single channel. */
    public final void processHops(float[] input, float[] output) {
        // Always passes one channel, unlike process(), which takes the count from the caller.
        nativeProcessHops(nativeHandle, input, output, 1);
    }

    public final void setPolicy(int policy) {
        nativeSetPolicy(nativeHandle, policy);
    }

    public final void setMono(boolean mono) {
        nativeSetMono(nativeHandle, mono);
    }

    public static final int latency(long handle) {
        return nativeLatency(handle);
    }

    public final int alignedLatency() {
        return nativeAlignedLatency(nativeHandle);
    }

    /** The loaded model's name, or "?" when the native side returns none. */
    public final String modelName() {
        String name = nativeModelName(nativeHandle);
        return name != null ? name : "?";
    }

    /** Detector status of {@code engine}; no score array is passed. */
    public static int detectorStatus(Engine engine) {
        return nativeDetectorStatus(engine.nativeHandle, null);
    }

    @Override
    public final void close() {
        // Read once and zeroed after destroy; later calls see zero and skip the native call.
        long handle = this.nativeHandle;
        if (handle != 0L) {
            nativeDestroy(handle);
            this.nativeHandle = 0L;
        }
    }

    private static final native long nativeCreate(String specPath, String backendPath, int channels,
            int sampleRate, boolean quant, int flags);

    private static final native void nativeProcess(long handle, float[] input, float[] output, int channels);

    private static final native boolean nativeFailed(long handle);

    private static final native long nativeRunErrors(long handle);

    private static final native int nativeProcessHops(long handle, float[] input, float[] output, int channels);

    private static final native void nativeSetPolicy(long handle, int policy);

    private static final native boolean nativeSetMono(long handle, boolean mono);

    private static final native int nativeLatency(long handle);

    private static final native int nativeAlignedLatency(long handle);

    private static final native String nativeModelName(long handle);

    private static final native int nativeDetectorStatus(long handle, float[] out);

    private static final native void nativeDestroy(long handle);
}
