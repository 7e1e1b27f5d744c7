package ixtenix.core;
import com.stratadata.model3.user.Userdef;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelType;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;
import ixtenix.tag.ChartTagTemplate;
import model3.Audit;
import model3.LogDef;
import model3.SBEvent;
import model3.SBdb;
import model3.Well;
import model3.WsWell;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Provides an API for storing and retrieving ChartTemplate objects in the database or, if not connected
 * to the database, in the workspace.
 */

public class ChartManager {
  final SBdb sbdb;
  private final HashMap<Integer, PanelTemplate> panelsByID;
  private final HashMap<Integer, BlockTemplate> blocksByID;
  private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
  private List<BlockTemplateInfo> blockInfoList;
  private final HashMap<Integer, ChartTemplate> charts;
  private final HashMap<Integer, CorrelationTemplate> corrTemplates;
  private final ShapeStoreService shapeStoreService;

  /**
   * Clears all template connections to database records.
   */
  private void clearLinks() {
    if (sbdb.isConnected()) {
      throw new IllegalStateException("Attempt to clear links in database");
    }
    for (BlockTemplate block : blocksByID.values()) {
      block.setLink(null);
    }
    for (PanelTemplate panel : panelsByID.values()) {
      panel.setLink(null);
    }
    for (CorrelationTemplate corr : corrTemplates.values()) {
      corr.setLink(null);
    }
    for (ChartTemplate chartTemplate : charts.values()) {
      chartTemplate.setLink(null);
    }
  }

  private static PanelTemplate copyToDBpanel(ChartManager wsCM, ChartManager dbCM, int dbProjID,
      PANEL_STORE_OPTION panelStoreOption, int panelID) throws SQLException, SBException {
    PanelTemplate wsPanel = wsCM.getPanelTemplate(panelID);
    if (wsPanel.getLink() != null) {
      return wsPanel.getLink();
    }
// Build new PanelProperties
    PanelPropertiesBuilder builder = new PanelPropertiesBuilder(wsPanel.getType(),
        wsPanel.getProperties().getPropertiesString());
    PanelProperties wsProperties = wsPanel.getProperties();
// Add age curve
    if (wsProperties.getAgeCurveID() > 0) {
      builder.ageCurveID(wsCM.sbdb.getAgeCurve(wsProperties.getAgeCurveID()).getLink().getCurveID());
    }
// Add analyst if possible
    if (wsProperties.getAnalystList() != null) {
      for (Object o : wsProperties.getAnalystList()) {
        if (o instanceof String) {
          builder.analyst(wsCM.sbdb.getUser((String) o).getLink());
        } else { // its  Userdef
          builder.analyst(((Userdef) o).getLink());
        }
      }
    }
// Add composite standard if possible
    if (wsProperties.getCmpStdID() > 0) {
      builder.cmpStdID(wsCM.sbdb.getCompositeStandard(wsProperties.getCmpStdID()).getLink().getID());
    }
// Add environment scheme if possible
    if (wsProperties.getEnvSchID() > 0) {
      builder.envSchID(wsCM.sbdb.getEnvScheme(wsProperties.getEnvSchID()).getLink().getID());
    }
// Add IGD scheme if possible
    if (wsProperties.getIGDSchemeID() > 0) {
      builder.schID(wsCM.sbdb.getIGDScheme(wsProperties.getIGDSchemeID()).getLink().getID());
    }
// Add taxon group if possible
    if (wsProperties.getGrpSetID() > 0) {
      builder.grpSetID(wsCM.sbdb.getTxGroupSet(wsProperties.getGrpSetID()).getLink().getID());
    }
// Add taxon synonmy if possible - Not implemented...
    if (wsProperties.getSynSchID() > 0) {
      assert false;
    }
    if (wsProperties.getBlockMbrTemplateID() > 0) {
      if (wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID()).getLink() == null) {
        copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, wsProperties.getBlockMbrTemplateID());
      }
      builder.mbrBlock((ChartBlock) ChartFactory
          .createBlock(dbCM.sbdb, dbCM.getBlockTemplate(wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID())
              .getLink().getID())));
    }
    HashMap<String, String> logDefs = wsProperties.getLogDefs();
    if (logDefs != null) {
      for (Map.Entry<String, String> e : logDefs.entrySet()) {
        String key = e.getKey();
        if (wsCM.sbdb.getLogDef(key) != null) { // Might be a local or alias log definition
// If alias, use the alias, else use global log definition but preserve plotting scheme
          key = wsCM.sbdb.getLogDef(key).getLink().getAbr();
          if (e.getValue() != null && !e.getValue().startsWith(key)) {
            LogDef wsLD = new LogDef(e.getValue());
            LogDef dbLD = wsCM.sbdb.getLogDef(key).getLink();
            wsLD.update(dbLD.getAbr(), dbLD.getTitle());
            e.setValue(wsLD.getProperties());
          }
        }
        builder.logDef(key, e.getValue());
      }
    }
    if (PanelType.isTaxonPanel(wsProperties.getPanelType())) { // Copy the inner panels
      for (PanelTaxonOcc wsOcc : ((PanelTaxonGroupProperties) wsProperties).getInnerPanels()) {
        builder.innerPanel(PanelTaxonOcc.copyToDb(wsOcc, wsCM.sbdb, dbCM.sbdb));
      }
    }
    if (wsProperties.getShapeStoreID() > 0) {
      builder.shapeStoreID(wsCM.shapeStoreService.getShapeStore(wsProperties.getShapeStoreID()).getLink()
          .getShapeStoreID());
    }
    PanelProperties newDbProperties = builder.build(dbCM.sbdb, dbCM.shapeStoreService);
    PanelTemplate dbPanel = null;
    switch (panelStoreOption) {
    case ASIS:
    case DECOUPLE:
      break;
    case SIMILAR:
      if (wsPanel.isVisible()) {
        List<PanelTemplate> similar = dbCM.findSimilar(newDbProperties, dbProjID);
        if (!similar.isEmpty()) {
          for (PanelTemplate s : similar) { // Prefer the current project
            if (s.getProjID() == dbProjID) {
              dbPanel = s;
              System.out.println("Used similar panel: " + dbPanel.getName());
              break;
            }
          }
          if (dbPanel == null) { // Use the first choice
            dbPanel = similar.get(0);
            System.out.println("Used similar panel: " + dbPanel.getName());
          }
        }
      }
      break;
    default:
      assert false;
      break;
    }
    if (dbPanel == null) {  // Create a new panel and copy the workspace panel to it
      String name = wsPanel.getName();
      boolean isVisible = panelStoreOption.equals(PANEL_STORE_OPTION.DECOUPLE) ? false : wsPanel.isVisible();
      if (isVisible) {
        int i = 2;
        while (!dbCM.checkNewTemplateName(name, wsPanel.getType(), dbProjID)) {
          name = wsPanel.getName() + " (" + i++ + ")";
        }
      }
      int ID = dbCM.sbdb.nextControl("CHTPANL", "PANEL_ID");
      dbPanel = new PanelTemplate(wsPanel.getType(), ID, isVisible, name, wsPanel.getComments(), false,
          newDbProperties, dbProjID, new Audit(dbCM.sbdb, wsCM.sbdb, wsPanel.getAuditCopy()), 0);
      dbPanel.store(dbCM.sbdb);
      dbCM.sbdb.commit();
      dbCM.putPanelTemplate(dbPanel); 
      System.out.println("Copied panel: " + dbPanel.getName());
    }
    if (dbPanel == null) {
      throw new SBException("Panel copy failed: " + wsPanel.getName());
    }    
    wsPanel.setLink(dbPanel);
    return dbPanel;
  }


  private static void copyToDBShapeStore(ChartManager wsCM, ChartManager dbCM, SBShapeStore shapeStore) {
    for (SBShapeStore dbSS : dbCM.shapeStoreService.getAllShapeStores()) {
      if (dbSS.getName().equals(shapeStore.getName())) {
        shapeStore.setLink(dbSS);
        return;
      }
    }
    SBShapeStore dbSS = new SBShapeStore(shapeStore);
    dbCM.shapeStoreService.storeShapeStore(dbSS);
    shapeStore.setLink(dbSS);
  }

  private static void copyToDBblock(ChartManager wsCM, ChartManager dbCM, int dbProjID,
      PANEL_STORE_OPTION panelStoreOption, int blockID) throws SQLException, SBException {
    BlockTemplate wsBlock = wsCM.getBlockTemplate(blockID);
    if (wsBlock.getLink() != null) {
      return;
    }
    BlockTemplate dbBlock = TemplateFactory.newBlockTemplateForDatabase(dbCM, wsCM, wsBlock, dbProjID);
// Add panels
    for (PanelOcc wspOcc : wsBlock.getPanels()) {
      PanelTemplate wsPanel = wsCM.getPanelTemplate(wspOcc.getPanelID());
      if (wsPanel.getLink() == null) {
        copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, wsPanel.getID());
      }
      int panelID = wsPanel.getLink().getID();
      Integer interpID = null;
      if (wspOcc.getInterpID() != null) {
        interpID = wsCM.sbdb.getInterp(wspOcc.getInterpID()).getLink().getInterpID();
      }
      int schID = 0;
      if (wspOcc.getSchID() > 0) {
        schID = wsCM.sbdb.getIGDScheme(wspOcc.getSchID()).getLink().getID();
      }
      dbBlock.addPanel(new PanelOcc(panelID, interpID, wspOcc.getCaption(),
          wspOcc.getSubCaption(), wspOcc.getCapOrient(), schID));
    }
    try {
      dbBlock.store(dbCM.sbdb);
      dbCM.sbdb.commit(); 
      dbCM.putBlockTemplate(dbBlock);
      wsBlock.setLink(dbBlock); 
      System.out.println("Copied block: " + dbBlock.getName());
    } catch (InvalidFieldException e) {
      throw new SBException(e.getMessage(), e); 
    }
  }

  private static void copyToDBcorr(ChartManager wsCM, ChartManager dbCM, int dbProjID, int corrID)
      throws SQLException, SBException {
    CorrelationTemplate wsCorr = wsCM.corrTemplates.get(corrID);
    if (wsCorr.getLink() != null) {
      return;
    }
    String name = wsCorr.getName();
    int i = 1;
    while (!dbCM.checkNewTemplateName(name, wsCorr.getType(), dbProjID)) {
      name = wsCorr.getName() + " (" + i++ + ")";
    }
    try {
      CorrelationTemplate dbCorr = CorrelationTemplate.copyToDB(wsCM.sbdb, dbCM.sbdb, wsCorr, name, dbProjID);
      dbCM.sbdb.commit(); 
      dbCM.putCorrTemplate(dbCorr);
    } catch (InvalidFieldException | SBPermissionException e) {
      throw new SBException(e.getMessage(), e); 
    }
  }

  private static void copyToDBchart(ChartManager wsCM, ChartManager dbCM, int dbProjID, int chartID)
      throws SQLException, SBException {
// This is not infallible: If anything goes wrong halfway through, you end up with a half-copied chart.
// This cannot realistically recover from an exception.
    ChartTemplate ws = wsCM.charts.get(chartID);
    if (ws.getLink() != null) {
      return;
    }
    String name = ws.getName();
    int i = 1;
    while (!dbCM.checkNewTemplateName(name, null, dbProjID)) {
      name = ws.getName() + " (" + i++ + ")";
    }
    int schID = 0;
    if (ws.getSchID() > 0) {
      schID = wsCM.sbdb.getIGDScheme(ws.getSchID()).getLink().getID();
    }
    ChartTemplate dbChart = new ChartTemplate(dbCM, 0, name, ws.getComments(), dbProjID, 0, ws.getProperties(),
        schID, ws.getHeaderProperties(), ws.getKeyProperties(), new Audit(dbCM.sbdb, wsCM.sbdb,
        ws.getAuditCopy()), 0);
    try {
      dbChart.store(dbCM.sbdb);
    } catch (InvalidFieldException e) {
      throw new SBException(e.getMessage(), e);
    }
// The chart is stored first and then updated with its contents.
    try {
      LinkedList<ChartTemplate.BlockOcc> blockOccCopies = new LinkedList<>();
      for (ChartTemplate.BlockOcc bOcc : ws.getBlocks()) {
        blockOccCopies.add(new ChartTemplate.BlockOcc( // Block, well, wellListID, interp, props, caption
            wsCM.getBlockTemplate(bOcc.getBlockID()).getLink().getID(),
            bOcc.getWellID() > 0 ? ((WsWell) wsCM.sbdb.getWell(bOcc.getWellID())).getLink().getWellID() : 0,
            bOcc.getWellListID() > 0 ? dbProjID : 0, wsCM.sbdb.getInterp(bOcc.getInterpID()).getLink()
                .getInterpID(), bOcc.getProps(), bOcc.getCaption()));
      }
      Set<CorrTemplateOcc> corrOccCopies = new HashSet<>();
      for (CorrTemplateOcc cOcc : ws.getCorrOccs()) {
        corrOccCopies.add(cOcc.copy(wsCM.corrTemplates.get(cOcc.getCorrschID()).getLink().getID(),
                                wsCM.sbdb.getInterp(cOcc.getInterpID()).getLink().getInterpID()));
      }
      Set<CorrStdOcc> corrStdOccCopies = new HashSet<>();
      for (CorrStdOcc csOcc : ws.getCorrStdOccs()) {
        int csOccSchID = csOcc.getSchID() > 0 ? wsCM.sbdb.getIGDScheme(csOcc.getSchID()).getLink().getID() : 0;
        corrStdOccCopies.add(csOcc.copy(wsCM.sbdb.getInterp(csOcc.getInterpID()).getLink().getInterpID(),
                        csOccSchID));
      }
      Set<ChartTagTemplate> tagCopies = new HashSet<>();
      for (ChartTagTemplate t : ws.getTagTemplates()) {
        tagCopies.add(t);
      }
      dbChart.update(dbCM.sbdb, blockOccCopies, corrOccCopies, corrStdOccCopies, tagCopies, 
              dbChart.getProperties(), dbChart.getHeaderProperties(), dbChart.getKeyProperties(), schID);
    } catch (IOException | SBPermissionException ioe) {
      throw new SBException("Unexpected exception storing charts", ioe);
    }
    dbCM.sbdb.commit();
    ws.setLink(dbChart);
    dbCM.putChartTemplate(dbChart);
    if (dbProjID > 0) {
      try {
// Add any wells in this chart to the project.
        for (ChartTemplate.BlockOcc bOcc : dbChart.getBlocks()) {
          if (bOcc.getWellID() > 0) {
            Well well = dbCM.sbdb.getWell(bOcc.getWellID());
            if (!well.getDataModel().getWellListService().isWellProjectMember(dbProjID, well.getID())) {
              dbCM.sbdb.addWellToProject(well, dbProjID);
            }
          } else if (bOcc.getWellListID() > 0) {
// Well lists are not added to the project.
          }
        }
      } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission excepting adding wells to project", pe);
      }
      dbCM.sbdb.commit();
    }
  }

  public static void repairLocalPanels(ChartManager dbCM) {
    try {
      String sql = "select p.PANEL_ID from chtpanl p, CHTBLOCKMBR m, CHTBLOCK b where p.ISVISIBLE='N' and p.PANEL_ID=m.PANEL_ID and m.BLOCK_ID=b.BLOCK_ID group by  p.PANEL_ID having count(p.panel_id) > 1";
      Statement stmt = dbCM.sbdb.getDatabase().createStatement();
      Statement stmt2 = dbCM.sbdb.getDatabase().createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      int nUpdated = 0;
      while (rs.next()) {
        int panelID = rs.getInt("panel_id");
        sql = "SELECT b.block_id,b.descr FROM CHTBLOCKMBR m, CHTBLOCK b WHERE m.block_id=b.block_id AND m.panel_id="
            + panelID;
        int blockID = 0;
        String blockDescr = "";
        ResultSet rs2 = stmt2.executeQuery(sql);
        while (rs2.next()) {
          int bID = rs2.getInt("block_id");
          String bDescr = rs2.getString("descr");
          if (bID > blockID) {
            blockID = bID;
            blockDescr = bDescr;
          }
        }
        String comments = "Local to well block template [" + blockDescr + "]";
        PanelTemplate pt = dbCM.getPanelTemplate(panelID);
        PanelTemplate ptCopy = dbCM.addPanelTemplate(pt.getName(), comments, pt.getProjID(), pt, false);
        sql = "UPDATE CHTBLOCKMBR SET panel_id=" + ptCopy.getID() + " WHERE panel_id=" + panelID
            + " AND block_id=" + blockID;
        int nRows = stmt2.executeUpdate(sql);
        if (nRows != 1) {
          System.out.println("Error updating: " + sql);
          dbCM.sbdb.doRollback();
        }
        nUpdated++;
      }
      int opt;
      if ( (opt = JOptionPane.showConfirmDialog(null, "Number updated: " + nUpdated + ", Commit?" )) == 0) {
        dbCM.sbdb.commit();
      } else {
        dbCM.sbdb.doRollback();
      }
      stmt2.close(); stmt.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      dbCM.sbdb.doRollback();
    }
  }
  
  public void updateBlockTemplateInfo(int templateId, String name, String comments, int projID) {
    if (blockInfoList != null) {
      Optional<BlockTemplateInfo> info = blockInfoList.stream()
          .filter(i -> i.getID() == templateId).findFirst();
      
      if (info.isPresent()) {
        info.get().updateDescr(name, comments, projID);
      }
    }
  }

  /**
   *  Load the block templates in the background.
   */
  public void preloadBlockTemplates() {
    BlockTemplateBulkLoadTask loader = new BlockTemplateBulkLoadTask(this, (loadedTemplates) -> {
      integrateBulkLoadedBlockTemplates(loadedTemplates);
    });
    loader.execute();
  }

  /**
   *  When the background loading task completes it calls this method to update the cache. It is not intended that 
   *  any of these loaded block templates replace an existing block template on this connection.
   * @param templates the newly loaded block templates
   */
  private void integrateBulkLoadedBlockTemplates(Collection<BlockTemplateParent> templates) {
    synchronized (blocksByID) {
      templates.stream().forEach(parentTemplate -> {
        if (!blocksByID.containsKey(parentTemplate.getID())) {
          blocksByID.put(parentTemplate.getID(), parentTemplate);
        }
      });

      synchronized (blocksByType) {
        Map<BlockType, List<BlockTemplate>> allBlocksByType = blocksByID.values().stream()
            .collect(Collectors.groupingBy(t -> t.getType()));

        blocksByType.clear();
        blocksByType.putAll(allBlocksByType);
      }
    }
  }

  /**
   * An occurrence of a template in a chart.
   */
  public static final class ChartOcc {

    /**
     * The kind of occurrence.
     */
    public final Object type;

    /**
     * The template that this is an occurrence of.
     */
    public final Object what;

    /**
     * A printable location for the chart occurrence.
     */
    public final String where;

    ChartOcc(Object type, Object what, String where) {
      this.type = type;
      this.what = what;
      this.where = where;
    }
  }

  /**
   * A TemplateComparator sorts different templates for display.
   */
  public static class TemplateComparator implements Comparator<TemplateDescr> {

    public static enum Sort {

      ALPHA,
      MODIFIED
    }
    private Sort sort = Sort.ALPHA;

    public void setSort(Sort sort) {
      this.sort = sort;
    }

    /**
     * Compare by project ID, modification date or alphabetically.
     */
    @Override
    public int compare(TemplateDescr o1, TemplateDescr o2) {
// First priority is type if both are PanelTemplate
      if (o1 instanceof PanelTemplate && o2 instanceof PanelTemplate) {
        if (((PanelTemplate) o1).getType() != ((PanelTemplate) o2).getType()) {
          return ((PanelTemplate) o1).getType().compareTo(((PanelTemplate) o2).getType());
        }
      }
// Next priority to default panel templates
      if (o1 instanceof PanelTemplate && ((PanelTemplate) o1).isDefaultTemplate()) return -1;
      if (o2 instanceof PanelTemplate && ((PanelTemplate) o2).isDefaultTemplate()) return 1;
      if (o1.getProjID() < o2.getProjID()) return -1;
      if (o1.getProjID() > o2.getProjID()) return 1;
      switch (sort) {
        case MODIFIED:
          if (o1.getModified() != null && o2.getModified() != null) {
            return o1.getModified().compareTo(o2.getModified());
          } else if (o1.getModified() == null ^ o2.getModified() == null) {
            return o1.getModified() != null ? 1 : -1;
          }
          break;
      }
      return StringUtils.compare(o1.getName(), o2.getName());
    }
  }

  public static class TaxonMerge {

    HashSet<Integer> panelSet;
    HashSet<Integer> corrTemplIDs;
    HashMap<SBEvent, SBEvent> eventMatches = new HashMap<SBEvent, SBEvent>();
  }

  public static enum PANEL_STORE_OPTION {
    ASIS("Import all panel templates as-is"),
    SIMILAR("Use similar panel templates where possible"),
    DECOUPLE("Save all panels as decoupled templates");
    private final String descrip;
    private PANEL_STORE_OPTION(String descrip) {
      this.descrip = descrip;
    }
    @Override
    public String toString() {
      return descrip;
    }
  }
}
