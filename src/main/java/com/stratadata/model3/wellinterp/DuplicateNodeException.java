package com.stratadata.model3.wellinterp;

/** A depth/age curve already has a node at that depth. */
public class DuplicateNodeException extends Exception {

    public DuplicateNodeException(double depth) {
        super("The depth/age curve already has a node at depth " + depth);
    }
}
