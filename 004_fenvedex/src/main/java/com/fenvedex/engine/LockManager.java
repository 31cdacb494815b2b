package com.fenvedex.engine;

import javax.persistence.LockModeType;

/**
 * Maps JPA lock modes to the engine's lock levels (0 for none).
 */
public final class LockManager {

    private static final LockModeType[] LEVELS = { LockModeType.NONE, LockModeType.OPTIMISTIC,
        LockModeType.OPTIMISTIC_FORCE_INCREMENT, LockModeType.PESSIMISTIC_READ, LockModeType.PESSIMISTIC_WRITE,
        LockModeType.PESSIMISTIC_FORCE_INCREMENT };

    private LockManager() {
    }

    public static int toLockLevel(LockModeType mode) {
        if (mode == null) return 0;
        if (mode == LockModeType.READ) mode = LockModeType.OPTIMISTIC;
        if (mode == LockModeType.WRITE) mode = LockModeType.OPTIMISTIC_FORCE_INCREMENT;
        return java.util.Arrays.asList(LEVELS).indexOf(mode);
    }

    /** The lock mode of a level; -1 (no lock requested) and 0 are NONE. */
    public static LockModeType toLockModeType(int level) {
        return (level <= 0 || level >= LEVELS.length) ? LockModeType.NONE : LEVELS[level];
    }

    public static LockModeType toLockMode(int level) {
        return toLockModeType(level);
    }
}
