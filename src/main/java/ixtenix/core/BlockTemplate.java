package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import ixtenix.block.BlockType;

import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**A stored block template: a CHTBLOCK row and its panel occurrences
 * (CHTBLOCKMBR rows, in panel_no order). A parent template may have per-well
 * child templates that override its panels for one well.*/
public abstract class BlockTemplate extends ChartTemplateBase {

    protected final BlockType type;
    protected List<PanelOcc> panels = new ArrayList<>();
    private BlockTemplate link;

    protected BlockTemplate(ChartManager cm, int id, BlockType type, String name, String comments, int projID,
        Audit audit, int acm) {
        super(cm, id, name, comments, projID, audit, acm);
        this.type = type;
    }

    public BlockType getType() {
        return type;
    }

    /**@return the parent's ID for a child template, else null.*/
    public abstract Integer getParentID();

    /**@return the well of a child template, else 0.*/
    public abstract int getWellID();

    /**@return the name of the parent template (own name for a parent).*/
    public String getParentName() throws SQLException {
        return getParentID() != null ? getBlockTemplate(getParentID()).getName() : getName();
    }

    /**@return the panel occurrences (the list itself).*/
    public List<PanelOcc> getPanels() {
        return panels;
    }

    public List<Integer> getPanelIDs() {
        return panels.stream().map(PanelOcc::getPanelID).toList();
    }

    public PanelTemplate getPanelTemplate(int panelID) throws SQLException, SBException {
        return cm.getPanelTemplate(panelID);
    }

    public void addPanel(PanelOcc occ) {
        panels.add(occ);
    }

    public void setPanelOccs(List<PanelOcc> occs) {
        panels = new ArrayList<>(occs);
    }

    /**Loads the panel occurrences (CHTBLOCKMBR rows of block_id, by panel_no).*/
    public void loadPanels(SBdb sbdb, Statement stmt) throws SQLException {
        // TODO fill: SELECT panel_no, panel_id, interp_id, caption, subcaption, cap_orient, sch_id
        // FROM CHTBLOCKMBR WHERE block_id=id ORDER BY panel_no; rows through
        // BlockTemplateLoadingHelper.getPanelOccFromResultSet
    }

    /**Replaces every occurrence of panel oldID by newID, in the database and in memory.*/
    public void replacePanel(SBdb sbdb, int oldID, int newID) throws SQLException, SBException {
        // TODO fill: UPDATE CHTBLOCKMBR SET panel_id=newID WHERE block_id=id AND panel_id=oldID, then the occurrences
        throw new UnsupportedOperationException("TODO");
    }

    /**Removes the occurrences of a panel (workspace only).*/
    public void excludePanel(int panelID) {
        panels.removeIf(o -> o.getPanelID() == panelID);
    }

    /**Inserts the template (new ID from nextControl("CHTBLOCK","BLOCK_ID")) and its panel occurrences.*/
    public void store(SBdb sbdb) throws SQLException, InvalidFieldException, SBException {
        // TODO fill: check the name (ChartManager.checkNewTemplateName), INSERT CHTBLOCK (block_id,
        // parent_id, well_id, type, descr, comments, proj_id, acm, audit columns) and the CHTBLOCKMBR rows
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        // TODO fill: DELETE CHTBLOCKMBR, CHTBLOCK_ACL, children (parent) and the CHTBLOCK row
        throw new UnsupportedOperationException("TODO");
    }

    /**Takes the state of a freshly loaded copy and notifies the observers.*/
    public void refresh(BlockTemplate loaded) {
        name = loaded.name;
        comments = loaded.comments;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        panels = new ArrayList<>(loaded.panels);
        notifyObservers();
    }

    public BlockTemplate getLink() {
        return link;
    }

    public void setLink(BlockTemplate link) {
        this.link = link;
    }

    /**@return one update per occurrence (its copy, no properties change).*/
    public static List<ChartPanelSnapshot> createPanelOccUpdates(List<PanelOcc> occs) {
        List<ChartPanelSnapshot> list = new ArrayList<>();
        for (PanelOcc occ : occs) {
            list.add(new ChartPanelSnapshot(PanelOcc.copy(occ), null, null));
        }
        return list;
    }

    /**Writes a &lt;BlockTemplate&gt; element with its &lt;PanelOcc&gt; (and child template) elements.*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        // TODO fill: attributes BlockID Type Name Comments ProjID (+ ParentID, WellID); read back by parseXML
        throw new UnsupportedOperationException("TODO");
    }

    public static BlockTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // TODO fill: the reverse of writeXML (TemplateFactory makes the parent/child)
        throw new UnsupportedOperationException("TODO");
    }
}
