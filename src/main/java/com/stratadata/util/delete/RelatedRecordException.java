package com.stratadata.util.delete;

/** A record cannot be deleted because other records refer to it. */
public class RelatedRecordException extends Exception {

    private final RelatedRecordInfo info;

    public RelatedRecordException(RelatedRecordInfo info) {
        super("Cannot delete: used by " + info);
        this.info = info;
    }

    public RelatedRecordInfo getInfo() {
        return info;
    }
}
