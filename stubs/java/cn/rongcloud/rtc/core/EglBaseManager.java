// Stand-in for the media engine's registry of EGL bases (no real EGL).
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers every EglBase made until it is released.
 */
public class EglBaseManager {
    private static final List<EglBase> eglBases = new ArrayList<>();

    static synchronized void add(EglBase eglBase) {
        eglBases.add(eglBase);
    }

    static synchronized void remove(EglBase eglBase) {
        eglBases.remove(eglBase);
    }

    /**
     * Releases every EglBase that is still open.
     */
    public static void releaseAll() {
        List<EglBase> open;
        synchronized (EglBaseManager.class) {
            open = new ArrayList<>(eglBases);
        }
        for (EglBase eglBase : open) {
            eglBase.release();
        }
    }
}
