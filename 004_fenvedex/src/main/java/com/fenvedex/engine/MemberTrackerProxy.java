/*
 * Forwards change notifications from an embedded object to the tracker of its owner. Before any
 * member of the embedded object changes, the owner tracker is told that the owner's own embedded
 * slot is being modified; when orphan collection is on, it also receives that member's current
 * value before it is replaced. afterModify passes straight through.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.Tracker;

/**
 * A tracker for embedded objects of the active owner entity.
 *
 */
public final class MemberTrackerProxy extends AbstractTracker {

    private final Object owner;
    private final UserType type;
    private final Tracker tracker;
    private final int memberIx;
    private final boolean collectOrphans;

// ------------------------------------------------------------------------------

    public MemberTrackerProxy(Object owner, UserType type, Tracker tracker, OMember member, boolean collectOrphans) {
        this.owner = owner;
        this.type = type;
        this.tracker = tracker;
        // -1 stands for no member.
        this.memberIx = member != null ? member.getMemberIx() : -1;
        this.collectOrphans = collectOrphans;
    }

    /**
     * Returns the owner tracker of this object.
     */
    public Tracker getTracker() {
        return tracker;
    }

// ------------------------------------------------------------------------------

    @Override
    public boolean beforeModifyMember(int memberIx) {
        // Uses the owner's slot index stored in this.memberIx, not the embedded member index
        // passed in, and returns the owner's answer.
        boolean flag = tracker.beforeModifyEmbedded(this.memberIx);

        MemberMeta member = type.getMetaData().getMember(memberIx);
        if (collectOrphans) {
            tracker.collectTrackableOrphan(member.getValue(owner));
        }

        return flag;
    }

    @Override
    public void afterModify() {
        tracker.afterModify();
    }
}
