package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import org.jdom2.Element;

import model3.Audit;

import util.SB;

/**The XML of the templates: one element per object, one attribute per field, read back by the class that writes it.*/
public final class TemplateXML {

    private TemplateXML() {
    }

    /**Writes an element start "&lt;name a1="v1" ..." on its own line, null values left out; close: "/&gt;" else "&gt;".*/
    public static void element(BufferedWriter out, int indent, String name, boolean close, Object... attrs) throws IOException {
        StringBuilder b = new StringBuilder(SB.getXMLIndent(indent)).append('<').append(name);
        for (int i = 0; i < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                b.append(' ').append(attrs[i]).append("=\"")
                    .append(SB.getXMLstring(String.valueOf(attrs[i + 1])).replace("\n", "&#10;").replace("\r", "&#13;")).append('"');
            }
        }
        out.write(b.append(close ? "/>\n" : ">\n").toString());
    }

    /**@return attrs followed by the audit attributes (Creator, Created, Modifier, Modified); singleUserID &gt; 0 replaces the users.*/
    public static Object[] withAudit(Audit a, int singleUserID, Object... attrs) {
        if (a == null) {
            return attrs;
        }
        Object[] all = Arrays.copyOf(attrs, attrs.length + 8);
        System.arraycopy(new Object[] {"Creator", StoredTemplate.dbID(singleUserID > 0 ? singleUserID : a.getCreator()), "Created",
            instant(a.getCreated()), "Modifier", StoredTemplate.dbID(singleUserID > 0 ? singleUserID : a.getModifier()), "Modified",
            instant(a.getModified())}, 0, all, attrs.length, 8);
        return all;
    }

    private static Instant instant(Date d) {
        return d != null ? d.toInstant() : null;
    }

    /**@return the audit written by withAudit; missing dates are now, a missing user 0 (copyToDb makes it the current user).*/
    public static Audit audit(Element e) {
        return new Audit(date(e, "Created"), attInt(e, "Creator"), date(e, "Modified"), attInt(e, "Modifier"));
    }

    private static Date date(Element e, String name) {
        String s = e.getAttributeValue(name);
        return s != null ? Date.from(Instant.parse(s)) : new Date();
    }

    /**@return an int attribute, 0 when absent.*/
    public static int attInt(Element e, String name) {
        String s = e.getAttributeValue(name);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /**@return an Integer attribute, null when absent.*/
    public static Integer attInteger(Element e, String name) {
        return e.getAttribute(name) == null ? null : attInt(e, name);
    }

    /**@return a boolean attribute, false when absent.*/
    public static boolean attBool(Element e, String name) {
        return Boolean.parseBoolean(e.getAttributeValue(name));
    }
}
