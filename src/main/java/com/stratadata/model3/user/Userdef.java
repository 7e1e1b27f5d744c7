package com.stratadata.model3.user;

import java.util.Objects;

/** A user (table USERDEF user_id, abr, name, priv). In a workspace, getLink() is the matching database user. */
public class Userdef implements Comparable<Userdef> {

    /** priv value of a superuser (may do everything, ACLs ignored). */
    public static final int PRIV_SUPER = 9;

    private final int usrID;
    private final String abr;
    private final String name;
    private final int priv;
    private Userdef link;

    public Userdef(int usrID, String abr, String name, int priv) {
        this.usrID = usrID;
        this.abr = abr;
        this.name = name;
        this.priv = priv;
    }

    public static boolean isSuperUser(int priv) {
        return priv >= PRIV_SUPER;
    }

    public int getUsrID() {
        return usrID;
    }

    /** Same as getUsrID (callers use both names). */
    public int getUserID() {
        return usrID;
    }

    public String getAbr() {
        return abr;
    }

    public String getName() {
        return name;
    }

    public int getPriv() {
        return priv;
    }

    public Userdef getLink() {
        return link;
    }

    public void setLink(Userdef link) {
        this.link = link;
    }

    @Override
    public int compareTo(Userdef o) {
        return abr.compareToIgnoreCase(o.abr);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Userdef u && u.usrID == usrID && Objects.equals(u.abr, abr);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(usrID);
    }

    @Override
    public String toString() {
        return abr;
    }
}
