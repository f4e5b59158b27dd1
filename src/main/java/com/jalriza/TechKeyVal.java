/*
 * Extends KeyVal with a technician's crew-lead and schedule read-access flags, both fixed at
 * construction.
 */
package com.jalriza;

/**
 * A technician: employee id, display name and the flags Util.makeTechKeyValsFromCursor works out.
 * The schedule write access is taken by the constructor but not kept, since nothing asks for it.
 */
public class TechKeyVal extends KeyVal {
    private final boolean crewLead;
    private final boolean scheduleReadAccess;

    public TechKeyVal(int key, String name, boolean crewLead, boolean scheduleWriteAccess, boolean scheduleReadAccess) {
        super(key, name);
        this.crewLead = crewLead;
        this.scheduleReadAccess = scheduleReadAccess;
    }

    /**
     * The technician's name.
     */
    public String get() {
        // This is the same text that toString() returns through KeyVal.
        return value;
    }

    public boolean isCrewLead() {
        return crewLead;
    }

    /**
     * Returns the scheduleReadAccess flag, which is the fifth constructor argument.
     */
    public boolean hasReadAccess() {
        return scheduleReadAccess;
    }
}
