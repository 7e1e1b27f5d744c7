package com.stratadata.util.delete;

/** A record cannot be deleted because other records refer to it. */
public class RelatedRecordException extends Exception {

    public RelatedRecordException(RelatedRecordInfo info) {
        super("Cannot delete: used by " + info);
    }
}
