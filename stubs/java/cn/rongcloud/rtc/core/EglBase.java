// Stand-in for the media engine's EGL wrapper (no real EGL, no real media).
package cn.rongcloud.rtc.core;

/**
 * An EGL base with a context that other bases may share. Every base made is remembered by
 * EglBaseManager until it is released.
 */
public class EglBase {
    /** The sharable context of an EglBase. */
    public interface Context {
    }

    private final Context context = new EglContext();
    private volatile boolean released;

    private EglBase() {
    }

    public static EglBase create() {
        return create(null);
    }

    /**
     * @throws RuntimeException when {@code shared} belongs to a released EglBase
     */
    public static EglBase create(Context shared) {
        if (shared instanceof EglContext && ((EglContext) shared).owner().released) {
            throw new RuntimeException("Failed to create EGL context: shared context is released");
        }
        // No EGL context is made in this stub, while the engine's create sets up an EGL display
        // and context.
        EglBase eglBase = new EglBase();
        EglBaseManager.add(eglBase);
        return eglBase;
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Releases this base; later calls do nothing.
     */
    public void release() {
        released = true;
        EglBaseManager.remove(this);
    }

    private class EglContext implements Context {
        EglBase owner() {
            return EglBase.this;
        }
    }
}
