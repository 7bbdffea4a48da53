/*
 * Keeps the team as a hash set of byte member ids, so adding an id already present changes
 * nothing.
 */
package com.alvobex.app;

import java.util.HashSet;
import java.util.Set;

/**
 * The player's team, by member id.
 */
public class Team {
    private final Set<Byte> members = new HashSet<Byte>();

    public boolean hasMember(byte member) {
        return members.contains(member);
    }

    public void addMember(byte member) {
        members.add(member);
    }
}
