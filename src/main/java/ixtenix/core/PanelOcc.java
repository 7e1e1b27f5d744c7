package ixtenix.core;

import java.util.Objects;

/**An occurrence of a panel template in a block template (a CHTBLOCKMBR row):
 * the panel, and the interpretation, captions and scheme it is shown with.*/
public class PanelOcc {

    private final int panelID;
    private final Integer interpID;
    private final String caption;
    private final String subCaption;
    private final Integer capOrient;
    private final int schID;
    /**Position in the block (CHTBLOCKMBR.panel_no); null for a new occurrence.*/
    private Integer panelNo;

    public PanelOcc(int panelID) {
        this(panelID, null, null, null, null, 0);
    }

    /**@param interpID null for the block's interpretation
     * @param capOrient caption orientation, null for the panel's default*/
    public PanelOcc(int panelID, Integer interpID, String caption, String subCaption, Integer capOrient, int schID) {
        this.panelID = panelID;
        this.interpID = interpID;
        this.caption = caption;
        this.subCaption = subCaption;
        this.capOrient = capOrient;
        this.schID = schID;
    }

    public static PanelOcc copy(PanelOcc o) {
        PanelOcc c = new PanelOcc(o.panelID, o.interpID, o.caption, o.subCaption, o.capOrient, o.schID);
        c.panelNo = o.panelNo;
        return c;
    }

    public int getPanelID() {
        return panelID;
    }

    public Integer getInterpID() {
        return interpID;
    }

    public String getCaption() {
        return caption;
    }

    public String getSubCaption() {
        return subCaption;
    }

    public Integer getCapOrient() {
        return capOrient;
    }

    public int getSchID() {
        return schID;
    }

    public Integer getPanelNo() {
        return panelNo;
    }

    public void setPanelNo(Integer panelNo) {
        this.panelNo = panelNo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PanelOcc p && panelID == p.panelID && schID == p.schID && Objects.equals(interpID, p.interpID)
            && Objects.equals(caption, p.caption) && Objects.equals(subCaption, p.subCaption)
            && Objects.equals(capOrient, p.capOrient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(panelID, interpID, caption, subCaption, capOrient, schID);
    }

    @Override
    public String toString() {
        return "PanelOcc[" + panelID + (caption != null ? " " + caption : "") + "]";
    }
}
