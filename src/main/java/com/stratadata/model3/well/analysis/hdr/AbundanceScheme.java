package com.stratadata.model3.well.analysis.hdr;

import java.util.List;

/**
 * A semi-quantitative abundance scheme (tables ABNSCH, ABNSCH_ENTRY): ordered entries, each a name (e.g. "Rare")
 * and the lowest count it stands for (outputVal).
 */
public class AbundanceScheme {

    /** One class of the scheme: its name and the count it starts at. */
    public record AbundanceSchemeEntry(String entryName, int outputVal) {
    }

    private final int schID;
    private final String name;
    private final List<AbundanceSchemeEntry> entries;

    public AbundanceScheme(int schID, String name, List<AbundanceSchemeEntry> entries) {
        this.schID = schID;
        this.name = name;
        this.entries = List.copyOf(entries);
    }

    public int getID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public AbundanceSchemeEntry getEntry(int i) {
        return entries.get(i);
    }

    /** Index of the entry a count falls in (the last entry whose outputVal is at most count); -1 below the first. */
    public int getIndex(int count) {
        int index = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).outputVal() <= count) {
                index = i;
            }
        }
        return index;
    }

    /** Index of the entry an abundance code names: its name (case ignored) or its number (1 = first entry); -1 if none. */
    public int getIndex(String code) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).entryName().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return code != null && code.matches("\\d{1,9}") && Integer.parseInt(code) <= entries.size() ? Integer.parseInt(code) - 1 : -1;
    }

    @Override
    public String toString() {
        return name;
    }
}
