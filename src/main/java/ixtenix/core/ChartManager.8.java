package ixtenix.core;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.analysis.SpeciesType;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ixtenix.block.ChartBlock;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;
import model3.Audit;
import model3.EnvScheme;
import model3.IGDScheme;
import model3.SBEvent;
import model3.SBdb;
import model3.Taxon;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.Well;
import model3.WsWell;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {
  
  public static class TaxonMerge {
    // a null value here indicates the merge has not yet been evaluated; the first merge
    // calculates these sets so that later merges can reuse them
    HashSet<Integer> panelSet; // set of panel templates that reference the spec_id of the donor
    HashSet<Integer> corrTemplIDs; // set of correlation templates that reference events
                                   // of the donor taxon
    HashMap<SBEvent, SBEvent> eventMatches = new HashMap<>();
    // donor events that have a matching name in the target taxon
  }
  
  final SBdb sbdb;
  
  private final HashMap<Integer, PanelTemplate> panelsByID;
  private final HashMap<Integer, BlockTemplate> blocksByID;
  private final HashMap<Integer, CorrelationTemplate> corrTemplates;
  private final ShapeStoreService shapeStoreService;
  
  private void refreshChart(Connection conn, ChartTemplate chart)
      throws SQLException, SBException, IOException {
    int chartID = ((ChartTemplate) chart).getID();
    String sql = "SELECT descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,"
        + Audit.sqlFieldString() + ",acm"
        + " FROM " + sbdb.DBTableName("CHART") + " WHERE chart_id=" + chartID;
    try (Statement stmt = conn.createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        ChartTemplate temp = createChartTemplateFromResultSet(chartID, rs);
        temp.loadMbrs(this.sbdb, stmt);
        ((ChartTemplate) chart).refresh(temp,this.sbdb);
      }
    }
  }
  
  
  /**
   * Merges donor into target in panel templates and correlation templates.
   *
   * @param donor the taxon being merged away
   * @param target the taxon that receives the donor's references
   * @param taxonMerge if null all merging is done.
   * If the reference of an existing object, the panels, correlation templates and
   * matched events found during a prior merge are not recalculated; instead the
   * in-memory templates identified during that merge are updated
   *
   * @throws SQLException on database errors
   *
   * @return the merge state, for reuse in later merges
   */
  public TaxonMerge mergeTaxa(Taxon donor, Taxon target, TaxonMerge taxonMerge)
      throws SQLException, SBException, SBPermissionException {
    if (taxonMerge == null) {
      taxonMerge = new TaxonMerge();
    }
    
    // Merge taxon panels
    if (taxonMerge.panelSet == null) { // normal path of a newly called method
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        String sql = "SELECT DISTINCT panel_id FROM " + sbdb.DBTableName("CHTPANLMBR") +
            " WHERE spec_id=" + donor.getSpecID();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        taxonMerge.panelSet = new HashSet<>();
        while (rs.next()) {
          taxonMerge.panelSet.add(rs.getInt("panel_id"));
        }
        sql = "UPDATE " + sbdb.DBTableName("CHTPANLMBR") + " SET spec_id=" + target.getSpecID() +
            " WHERE spec_id=" + donor.getSpecID();
        stmt.executeUpdate(sbdb.modQuery(sql));
      }
    } else {
      // the panels were already detected so there is no need to execute that sql again
      for (Integer panelID : taxonMerge.panelSet) {
        if (panelsByID.get(panelID) != null) { // if the panel is in-memory
          PanelTemplate templ = getPanelTemplate(panelID);
          templ.mergeTaxa(donor, target);
        }
      }
    }
    
    // Merge taxon correlation events, keeping track of which correlations were affected
    
    if (taxonMerge.corrTemplIDs == null) {
      taxonMerge.corrTemplIDs = new HashSet<>();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        // get set of correlation line templates that have events of the donor taxon
        String sql = "SELECT corrsch_id FROM " + sbdb.DBTableName("CHTLN_EV") +
            " WHERE ev_id IN" +
            "(SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") +
            " WHERE spec_id=" + donor.getSpecID() + ")";
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          taxonMerge.corrTemplIDs.add(rs.getInt("corrsch_id"));
        }
        if (taxonMerge.corrTemplIDs.isEmpty()) {
          return taxonMerge;
        }
        
        // Get a list of events in both taxa
        List<SBEvent> donorEvents = sbdb.getSBEvents(donor.getSpecID());
        List<SBEvent> targetEvents = sbdb.getSBEvents(target.getSpecID());
        
        // For each donor event, if there is a matching target event,
        // move the donor's correlation line references to the target event,
        // otherwise do nothing
        for (SBEvent donorEvent : donorEvents) {
          SBEvent foundTarget = null;
          boolean donorNameIsTaxonName = false;
          if (donor.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
            donorNameIsTaxonName = true;
          }
          for (SBEvent targetEvent : targetEvents) {
            if (targetEvent.getName().equalsIgnoreCase(
                donorEvent.getName())) {
              foundTarget = targetEvent;
              break;
            } else if (donorNameIsTaxonName && target.toString(false, false).equalsIgnoreCase(
                targetEvent.getName())) {
              /*
               * if the donor event is named after the donor taxon and the target event is
               * named after the target taxon, the two events are treated as matching
               * */
              foundTarget = targetEvent;
              break;
            }
          }
          
          if (foundTarget == null) {
            continue;
          }
          
          /*
           * deletions have to be made from correlation lines for duplicate events
           * before updating the donor event id to the target because otherwise
           * unique key constraint would fail.
           */
          sql = "SELECT count(1) as count, corrsch_id, ev_type FROM " + sbdb.DBTableName("CHTLN_EV") +
              " WHERE ev_id=" + donorEvent.getEvID() + " or ev_id=" + foundTarget.getEvID() +
              " GROUP BY corrsch_id, ev_type";
          rs = stmt.executeQuery(sbdb.modQuery(sql));
          
          HashMap<Integer, EventType> deletions = new HashMap<>();
  
          // first capture our deletions before running the deletion query in order to keep
          // the query resultset object intact
          while (rs.next()) {
            int count = rs.getInt("count");
            if (count > 1) {  // if it is less than 2 then there is no duplicate entry
              int templID = rs.getInt("corrsch_id");
              EventType evType = EventType.valueOf(rs.getString("ev_type"));
              deletions.put(templID, evType);
            }
          }
  
          if (!deletions.isEmpty()) {
            // delete the donor's duplicate correlation line entries
            for (Map.Entry<Integer, EventType> entry : deletions.entrySet()) {
              sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV") +
                  " WHERE ev_id=" + donorEvent.getEvID() +
                  " AND corrsch_id=" + entry.getKey() +
                  " AND ev_type=" + SB.DBString(entry.getValue().name());
              stmt.executeUpdate(sbdb.modQuery(sql));
              System.out.println("deleted correlation line co-occurrence: " +
                  donorEvent + " " + entry.getValue() + "/" + entry.getKey());
            }
          }
  
          // with the deletions done, update all remaining donor event references
          // to the target event without violating db key constraints
          sql = "UPDATE " + sbdb.DBTableName("CHTLN_EV") +
              " SET ev_id=" + foundTarget.getEvID() +
              " WHERE ev_id=" + donorEvent.getEvID();
          stmt.executeUpdate(sbdb.modQuery(sql));
  
          taxonMerge.eventMatches.put(donorEvent, foundTarget);
        }
      }
      
      return taxonMerge;
      
    } else { // the event matches and corrTemplIDs are known, so now we can just update
      // any in-memory correlation template that involves the donor
      // with the matched target event
      for (SBEvent donorEvent : taxonMerge.eventMatches.keySet()) {
        for (Integer corrTemplID : taxonMerge.corrTemplIDs) {
          CorrelationTemplate templ = corrTemplates.get(corrTemplID);
          if (templ != null) {
            templ.mergeEvents(donorEvent, taxonMerge.eventMatches.get(donorEvent));
          }
        }
      }
    }
    
    return taxonMerge;
  }
  
  public void mergeEventCorrelationLines(SBEvent donor, SBEvent target) {
    for (CorrelationTemplate templ : corrTemplates.values()) {
      if (templ != null) {
        templ.mergeEvents(donor, target);
      }
    }
  }
  
  public void unloadEventCorrelationLines(SBEvent event) {
    for (CorrelationTemplate templ : corrTemplates.values()) {
      if (templ != null) {
        templ.unloadEvent(event);
      }
    }
  }
  
  boolean isConnected() {
    return sbdb.isConnected();
  }
  
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, Chart chart,
                              Set<Integer> dataTypes) throws SQLException, SBException {
    
    assert dbCM.sbdb.isConnected();
    assert !wsCM.sbdb.isConnected();
    
    for (ChartBlock block : chart.getChartBlocks()) {
      
      //get wells
      for (Well dbWell : block.getWells()) {
        
        // copy well
        WsWell wsWell = wsCM.sbdb.addWellToWorkspace(dbWell);
        
        //copy cores
        if (chart.getProperties().correctDepths || chart.getProperties().correctCuttings) {
          wsWell.fillCores(null,null,true);
        }
        
        // copy TVD data for depth-converted scales
        switch (block.getProp().getScaleType()) {
          case TVD:
          case SUBSIDENCE:
            wsWell.fillTVD(false);
            dataTypes.add(25);
            break;
          default:
            break;
        }
        
        //Copy Well Header audit details
        wsWell.getHeader().fillAuditWorkspace(dbCM.sbdb, wsCM.sbdb);
      }
      
      // copy block well data. Wells must be done first.
      block.fillWorkspaceWellData(wsCM.sbdb, dataTypes);
      
      // Copy interps
      if (wsCM.sbdb.getInterp(block.getInterpID()) == null) {
        wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(block.getInterpID()));
      }
    }
    
    // Copy chart template
    if (chart.getTemplate() != null) {
      // Get chart template from the database chart manager
      ChartTemplate dbChartTempl = dbCM.getChartTemplate(chart.getTemplate().getID());
      
      // Copy chart template data
      if (dbChartTempl.getSchID() > 0) {
        if (wsCM.sbdb.getIGDScheme(dbChartTempl.getSchID()) == null) {
          wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb,
              dbCM.sbdb.getIGDScheme(dbChartTempl.getSchID())));
        }
      }
      ChartTemplate wsChartTempl = new ChartTemplate(wsCM, dbChartTempl.getID(),
          dbChartTempl.getName(), dbChartTempl.getComments(), 0, 0,
          dbChartTempl.getProperties(), dbChartTempl.getSchID(), dbChartTempl.getHeaderProperties(),
          dbChartTempl.getKeyProperties(), dbChartTempl.getAuditCopy(), 0);
      
      // Copy user audit details
      wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getCreator());
      wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getModifier());
      
      // Copy block templates (and panel and panel templates)
      for (ChartTemplate.BlockOcc occ : dbChartTempl.getBlocks()) {
        copyToWs(dbCM, wsCM, occ.getBlockID());
        wsChartTempl.addOcc(new ChartTemplate.BlockOcc(
            occ.getBlockID(), occ.getWellID(), occ.getWellListID(), occ.getInterpID(),
            occ.getProps(), occ.getCaption()));
      }
      
      // Copy correlation templates
      for (CorrTemplateOcc occ : dbChartTempl.getCorrOccs()) {
        if (wsCM.corrTemplates.get(occ.getCorrschID()) == null) {
          wsCM.putCorrTemplate(CorrelationTemplate
              .copyToWorkspace(wsCM.sbdb, dbCM.sbdb, dbCM.getCorrTemplate(occ.getCorrschID())));
        }
        wsChartTempl.addOcc(occ.copy());
      }
      
      //Copy standard correlation line details
      for (CorrStdOcc occ : dbChartTempl.getCorrStdOccs()) {
        if (occ.getSchID() > 0) {
          wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
        }
        wsChartTempl.addOcc(occ.copy());
      }
      
      wsCM.putChartTemplate(wsChartTempl);
      
    } else {
      // Copy block templates (and panel and panel templates)
      for (ChartBlock block : chart.getChartBlocks()) {
        copyToWs(dbCM, wsCM, block.getTemplate().getID());
      }
    }
  }
  
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, int blockTemplateID)
      throws SQLException, SBException {
    
    assert dbCM.sbdb.isConnected();
    assert !wsCM.sbdb.isConnected();
    if (wsCM.blocksByID.get(blockTemplateID) != null) {
      return;
    }
    
    // Get block template
    BlockTemplate blockTemplate = dbCM.getBlockTemplate(blockTemplateID);
    // Copy block template object
    BlockTemplate copy = TemplateFactory.newBlockTemplateForWorkspace(wsCM, blockTemplate);
    
    // Copy user audit details
    wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getCreator());
    wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getModifier());
    
    // Copy panel templates
    for (PanelOcc occ : blockTemplate.getPanels()) {
      if ((wsCM.panelsByID.get(occ.getPanelID())) == null) {
        copyToWs(dbCM, wsCM, dbCM.getPanelTemplate(occ.getPanelID()));
      }
      if (occ.getSchID() > 0) {
        wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
      }
      if (occ.getInterpID() != null) {
        wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(occ.getInterpID()));
      }
      
      copy.addPanel(new PanelOcc(occ.getPanelID(), occ.getInterpID(), occ.getCaption(),
          occ.getSubCaption(),occ.getCapOrient(), occ.getSchID()));
    }
    wsCM.putBlockTemplate(copy);
  }
  
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, PanelTemplate panelTemplate)
      throws SQLException, SBException {
    if (wsCM.panelsByID.get(panelTemplate.getID()) != null) {
      return;
    }
    if (dbCM.getPanelTemplate(panelTemplate.getID()) != panelTemplate) {
      throw new IllegalArgumentException(
          "Panel to copy to workspace does not belong to db chart manager");
    }
    PanelProperties p = panelTemplate.getProperties();
    
    if (p.getAgeCurveID() > 0) {
      wsCM.sbdb.fillAgeCurve(dbCM.sbdb, p.getAgeCurveID());
    }
    
    //Copy analyst details
    if (p.getAnalystList() != null) {
      for (Object o : p.getAnalystList()) {
        if (o instanceof String) {
          wsCM.sbdb.fillUser(dbCM.sbdb, dbCM.sbdb.getUser((String) o).getUsrID());
        } else {
          wsCM.sbdb.fillUser(dbCM.sbdb, ((Userdef) o).getUsrID());
        }
      }
    }
    
    //Composite standard details
    if ((p.getCmpStdID() > 0) && (wsCM.sbdb.getCompositeStandard(p.getCmpStdID()) == null)) {
      wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(p.getCmpStdID()));
    }
  
    //Environmental scheme details
    if ((p.getEnvSchID() > 0) && (wsCM.sbdb.getEnvScheme(p.getEnvSchID()) == null)) {
      // copy the database envscheme into a workspace envscheme
      try {
        wsCM.sbdb.addEnvScheme(EnvScheme.createCopy(dbCM.sbdb.getEnvScheme(p.getEnvSchID()),
            wsCM.sbdb));
      } catch (SBPermissionException pe) {
        throw new RuntimeException("Unexpected Permission Exception", pe);
      }
    }
    
    //IGD scheme details
    if (p.getIGDSchemeID() > 0 && wsCM.sbdb.getIGDScheme(p.getIGDSchemeID()) == null) {
      wsCM.sbdb.addIGDScheme(
          IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(p.getIGDSchemeID())));
    }
    
    // Taxon group and taxon group sets
    if (p.getGrpSetID() > 0 && wsCM.sbdb.getTxGroupSet(p.getGrpSetID()) == null) {
      wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, p.getGrpSetID());
    }
    
    // Synonym schemes are not copied
    if (p.getSynSchID() > 0) {
    }
    
    // Block member template
    if (p.getBlockMbrTemplateID() > 0 && wsCM.blocksByID.get(p.getBlockMbrTemplateID()) == null) {
      copyToWs(dbCM, wsCM, p.getBlockMbrTemplateID());
    }
    
    //log def details
    HashMap<String, String> logDefs = p.getLogDefs();
    if (logDefs != null) {
      for (Map.Entry<String, String> e : logDefs.entrySet()) {
        if (e.getValue() == null) {
          wsCM.sbdb.fillLogDef(dbCM.sbdb.getLogDef(e.getKey()));
        }
      }
    }
    
    if (p.getShapeStoreID() > 0) {
      wsCM.fillShapeStore(dbCM, p.getShapeStoreID());
    }
    
    if (panelTemplate.isTaxonPanelTemplate()) {
      // Taxon panels
      PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties) p;
      
      // Category details
      for (Category category : txProp.getFilterCats()) {
        wsCM.sbdb.fillCategory(dbCM.sbdb, category);
      }
      
      // Taxon details
      assert dbCM.sbdb.getDatabase() != null;
      Statement dbStmt = dbCM.sbdb.getDatabase().createStatement();
      for (PanelTaxonOcc pOcc : txProp.getInnerPanels()) {
        if (pOcc.getFilterSpec() != null && wsCM.sbdb.getTaxon(pOcc.getFilterSpec().getSpecID())
            == null) {
          wsCM.sbdb.fillTaxon(dbCM.sbdb, pOcc.getFilterSpec());
        }
        if (pOcc.getFilterGroup() != null && wsCM.sbdb.getTxGroup(pOcc.getFilterGroup().getID())
            == null) {
          wsCM.sbdb.fillTxGroup(dbCM.sbdb, pOcc.getFilterGroup().getID());
        }
        if (pOcc.getFilterSet() != null && wsCM.sbdb.getTxGroupSet(pOcc.getFilterSet().getID())
            == null) {
          wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, pOcc.getFilterSet().getID());
        }
        
        if (pOcc.getStdID() != null && wsCM.sbdb.getCompositeStandard(pOcc.getStdID()) == null) {
          wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(pOcc.getStdID()));
        }
        
        // taxon properties details (granular)
        if (pOcc.getProperties() instanceof PanelTaxonProperties) {
          PanelTaxonProperties prop = (PanelTaxonProperties) pOcc.getProperties();
          // header scheme
          IGDScheme hdrScheme = (IGDScheme) prop.getProperty(51);
          if (hdrScheme != null) {
            if (wsCM.sbdb.getIGDScheme(hdrScheme.getID()) == null) {
              wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, hdrScheme));
            }
          }
          
          if ((prop.getExclGrpID() != null) && (wsCM.sbdb.getTxGroup(prop.getExclGrpID()) == null)) {
            wsCM.sbdb.fillTxGroup(dbCM.sbdb, prop.getExclGrpID());
          }
          
          // highlight group
          TxGroup highlightGroup = (TxGroup) prop.getProperty(48);
          if (highlightGroup != null) {
            if (wsCM.sbdb.getTxGroup(highlightGroup.getID()) == null) {
              wsCM.sbdb.fillTxGroup(dbCM.sbdb, highlightGroup.getID());
            }
          }
          
          // relative abundance group set
          TxGroupSet relativeGroupSet = (TxGroupSet) prop
              .getProperty(16);
          if (relativeGroupSet != null) {
            if (wsCM.sbdb.getTxGroupSet(relativeGroupSet.getID()) == null) {
              wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, relativeGroupSet.getID());
            }
          }
          
          // SpeciesSubTypeDetails
          if (prop.getSubTypes() != null) {
            for (Integer subType : prop.getSubTypes()) {
              wsCM.sbdb.getSpeciesTypeService().addSpeciesType(
                  (SpeciesType) dbCM.sbdb.getSpeciesTypeService().getSpeciesType(subType).get());
            }
          }
          
        }
      }
      dbStmt.close();
    }
    
    // Create a new panelTemplate object with copied audit details
    PanelProperties propCopy = wsCM.copyPanelProperties(panelTemplate.getProperties());
    PanelTemplate copy =
        new PanelTemplate(p.getPanelType(), panelTemplate.getID(), panelTemplate.isVisible(),
            panelTemplate.getName(), panelTemplate.getComments(), false, propCopy, 0,
            panelTemplate.getAuditCopy(), 0);
    
    // Copy user audit details
    if (panelTemplate.getCreator() > 0) {
      wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getCreator());
    } else {
      System.out.println("Template creator audit record is zero in ChartManager.copyToWs");
    }
    if (panelTemplate.getModifier() > 0) {
      wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getModifier());
    } else {
      System.out.println("Template modifier audit record is zero in ChartManager.copyToWs");
    }
    
    wsCM.putPanelTemplate(copy);
  }
  
  public void fillShapeStore(ChartManager dbCM, int shapestoreID) {
    SBShapeStore dbSS = dbCM.getShapeStoreService().getShapeStore(shapestoreID);
    SBShapeStore wsSS = SBShapeStore.createShapeStore(dbSS.getShapeStoreID(), dbSS.getStoreType(),
        dbSS.getName(), dbSS.getUrl(), dbSS.isLongitudeFirst());
    shapeStoreService.putShapeStore(wsSS);
  }
  
}
