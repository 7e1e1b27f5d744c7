package ixtenix.core;

/**Told when another panel template becomes the default of its type.*/
public interface PanelIsDefaultListener {

    void defaultTemplateChanged(PanelTemplate newDefault);
}
