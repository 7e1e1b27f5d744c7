package model3;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import util.SBPermissionException;

/** An environment scheme: ordered classes 1..n, each a term, abbreviation and colour (tables ENVSCH, ENVSCH_CLASS). */
public class EnvScheme {

    /** One class of the scheme. */
    public record EnvClass(String term, String abr, Color colour) {
    }

    private final int envSchID;
    private final String name;
    private final List<EnvClass> classes;
    private EnvScheme link;

    public EnvScheme(int envSchID, String name, List<EnvClass> classes) {
        this.envSchID = envSchID;
        this.name = name;
        this.classes = classes;
    }

    /** A workspace copy of a database scheme (same id), linked to it. */
    public static EnvScheme createCopy(EnvScheme dbScheme, SBdb ws) throws SBPermissionException {
        EnvScheme copy = new EnvScheme(dbScheme.envSchID, dbScheme.name, new ArrayList<>(dbScheme.classes));
        copy.link = dbScheme;
        return copy;
    }

    public int getID() {
        return envSchID;
    }

    public String getName() {
        return name;
    }

    public int getNClasses() {
        return classes.size();
    }

    public List<EnvClass> getClasses() {
        return classes;
    }

    /** The term of class i (1-based). */
    public String getTerm(int i) {
        return classes.get(i - 1).term();
    }

    /** The term or, when abr and one exists, the abbreviation of class i (1-based). */
    public String getTerm(int i, boolean abr) {
        EnvClass c = classes.get(i - 1);
        return abr && c.abr() != null && !c.abr().isEmpty() ? c.abr() : c.term();
    }

    /** The colour of class i (1-based). */
    public Color getColour(int i) {
        return classes.get(i - 1).colour();
    }

    public EnvScheme getLink() {
        return link;
    }

    public void setLink(EnvScheme link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
