/*
 * Gives Java Sound one mixer, and only while on is true; every call on it and on its lines is
 * answered by invoke through dynamic proxies. getMixer wraps a new SoundDevice as a Mixer, and its
 * getLine wraps another as a SourceDataLine, so each line keeps its own format. A write sleeps for
 * as long as its bytes would take to play, then reports them all as taken. Calls not matched by
 * name get false, zero or null according to their return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for machines that have none, found by Java Sound through META-INF/services: while
 * on is set it offers one mixer whose lines take the samples at a real device's pace and drop them.
 */
public class SoundDevice extends MixerProvider implements InvocationHandler {
    static volatile boolean on;
    private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {};
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);

    public Mixer.Info[] getMixerInfo() {
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class);
    }

    private Object proxy(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new SoundDevice());
    }

    public Object invoke(Object self, Method m, Object[] a) throws InterruptedException {
        String n = m.getName();
        if(n.equals("getMixerInfo"))
            return INFO;
        if(n.equals("getSourceLineInfo") || n.equals("getLineInfo")) {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            // getSourceLineInfo returns an array and getLineInfo a single info, so the return type
            // picks the shape.
            return m.getReturnType().isArray() ? new Line.Info[] {info} : info;
        }
        if(n.equals("isLineSupported"))
            return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
        if(n.equals("getLine"))
            return proxy(SourceDataLine.class);
        if(n.equals("getMaxLines"))
            return AudioSystem.NOT_SPECIFIED;
        // An open() with no arguments passes a as null, and the earlier format is kept.
        if(n.equals("open") && a != null)
            format = (AudioFormat) a[0];
        if(n.equals("getFormat"))
            return format;
        if(n.equals("getBufferSize") || n.equals("available"))
            return 8192;
        if(n.equals("write")) {
            // Sleeps 1 ms plus the bytes' playing time: 8192 bytes of 16-bit stereo at 44100 Hz
            // give 8192000 / 176400 = 46 ms, so 47 ms.
            Thread.sleep(1 + ((Integer) a[2]).intValue() * 1000L / (format.getFrameSize() * (int) format.getFrameRate()));
            return a[2];
        }
        Class t = m.getReturnType();
        if(t == boolean.class)
            return Boolean.FALSE;
        if(t == int.class)
            return Integer.valueOf(0);
        if(t == long.class)
            return Long.valueOf(0);
        return t == float.class ? (Object) Float.valueOf(0) : null;
    }
}
