package ixtenix.core;

import util.SBException;

/**A stored panel template has a type that is not a PanelType.*/
public class UnknownPanelTypeException extends SBException {

    public UnknownPanelTypeException(String type) {
        super("Unknown panel type: " + type);
    }
}
