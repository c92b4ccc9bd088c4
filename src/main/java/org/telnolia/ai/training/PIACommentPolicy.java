/*
 * Holds separate on/off switches for PÍA comments in training and normal mode, and decides whether
 * a visible comment has stayed up long enough to be replaced.
 */
package org.telnolia.ai.training;

import java.io.Serializable;

/** Shared PÍA comment preferences. */
public final class PIACommentPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public volatile boolean enabled;
    private volatile boolean trainingEnabled = true;

    public boolean enabled(boolean training) {
        return training ? trainingEnabled : enabled;
    }

    public void setEnabled(boolean training, boolean value) {
        if (training)
            trainingEnabled = value;
        else
            enabled = value;
    }

    /**
     * A shownAt of 0 or less always allows replacement; shown at 10000 ms, it is still blocked at
     * 24999 and allowed at 25000.
     */
    public boolean canReplace(long shownAt, long now) {
        return shownAt <= 0 || now - shownAt >= MINIMUM_VISIBLE_MILLIS;
    }

    private static final long MINIMUM_VISIBLE_MILLIS = 15_000L;
}
