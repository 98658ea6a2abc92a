/*
 * Stand-in for the phone's screen capture, which Robolectric does not provide: while a virtual display
 * (made from the media projection that CaptureHost hands over) has an image reader's surface, about 10
 * frames a second of "the screen" reach that surface, each at its buffer's size in RGBA_8888. The screen
 * is the picture that `@frame <png file>` gives, scaled to the frame, or plain mid grey before one is
 * given. Frames stop when the display is released or the projection ends. The image the reader hands
 * out holds the frame's pixels in its one plane, which Robolectric's image leaves out.
 */
package host;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class ScreenCapture {
    /** The screen (`@frame`); mid grey while null. */
    private static volatile BufferedImage screen;
    /** The virtual displays made and neither released nor ended with the projection. */
    private static final Set<VirtualDisplay> displays = ConcurrentHashMap.newKeySet();
    /** Each reader's last frame: its pixels and when it was sent, which the next image it hands out holds. */
    private static final Map<ImageReader, Frame> sent = Collections.synchronizedMap(new WeakHashMap<>());
    private static Thread sender;

    private record Frame(byte[] pixels, long time) {
    }

    /** Starts the frames' sender (once), with no displays and the grey screen. */
    static synchronized void install() {
        screen = null;
        displays.clear();
        sent.clear();
        if (sender != null) return;
        sender = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                sendFrames();
            }
        }, "screen-capture");
        sender.setDaemon(true);
        sender.start();
    }

    /** What the screen shows from now on: a picture file (PNG) that ImageIO reads. Returns its size. */
    public static String show(File png) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (picture == null) throw new IllegalArgumentException("not a picture: " + png);
        screen = picture;
        return picture.getWidth() + "x" + picture.getHeight();
    }

    /** The projection ended: its displays get no more frames. */
    static void end() {
        displays.clear();
    }

    private static void sendFrames() {
        for (VirtualDisplay display : displays) {
            if (display.getToken() == null) {
                displays.remove(display);
                continue;
            }
            Surface surface = display.getSurface();
            // Only an image reader's surface (Robolectric's FakeSurface) takes frames here.
            if (surface == null || surface.getClass().getEnclosingClass() != ShadowImageReader.class) continue;
            ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            sent.put(reader, new Frame(pixels(reader.getWidth(), reader.getHeight()), System.nanoTime()));
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    /** The screen scaled to width x height, as RGBA_8888 bytes. */
    private static byte[] pixels(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        BufferedImage picture = screen;
        if (picture == null) {
            g.setColor(new java.awt.Color(128, 128, 128));
            g.fillRect(0, 0, width, height);
        } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, width, height, null);
        }
        g.dispose();
        byte[] rgba = new byte[width * height * 4];
        int[] argb = frame.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return rgba;
    }

    /** The virtual display's shadow: each display made is one the frames may go to. */
    @Implements(VirtualDisplay.class)
    public static class CaptureDisplay {
        @RealObject
        private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            displays.add(real);
        }
    }

    /** The reader's image: it holds the frame last sent to its reader, and that frame's time. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CaptureImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;
        private Frame frame;

        /** Robolectric's reader stamps each image it hands out; the stamp here is the frame's. */
        @Override
        public void setTimeStamp(long count) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            frame = sent.get(reader);
            if (frame == null) frame = new Frame(pixels(reader.getWidth(), reader.getHeight()), count);
            super.setTimeStamp(frame.time());
        }

        /** The image's one plane: a direct buffer of its pixels, pixel stride 4, row stride width * 4. */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws ClassNotFoundException {
            ByteBuffer buffer = ByteBuffer.allocateDirect(frame.pixels().length);
            buffer.put(frame.pixels()).rewind();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, image.getWidth() * 4), ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, buffer)));
            return planes;
        }
    }

    private ScreenCapture() {
    }
}
