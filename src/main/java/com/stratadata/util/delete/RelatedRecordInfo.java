package com.stratadata.util.delete;

/** Records of one kind that still refer to something being deleted. */
public record RelatedRecordInfo(String recordType, int count) {

    @Override
    public String toString() {
        return count + " " + recordType + (count == 1 ? "" : "s");
    }
}
