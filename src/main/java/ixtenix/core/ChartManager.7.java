package ixtenix.core;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import ixtenix.block.BlockType;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChart;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.legacy.LegacyChartConverter;
import ixtenix.legacy.LegacyChartPanelOption;
import ixtenix.legacy.LegacyChartType;
import ixtenix.panel.PanelType;
import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {
  
  /** Current database */
  final SBdb sbdb;
  
  /** Static panel templates registered by their ID numbers */
  private final HashMap<Integer, PanelTemplate> panelsByID;
  
  /** Static panel templates registered by their panel type */
  private final EnumMap<PanelType, List<PanelTemplate>> panelsByType;
  
  /** Static block templates registered by their ID numbers */
  private final HashMap<Integer, BlockTemplate> blocksByID;
  
  /** Static block templates registered by their block type */
  private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
  
  /** Cached block info, reset when blocks are deleted or refreshed */
  private List<BlockTemplateInfo> blockInfoList;
  
  // Registered charts
  private final HashMap<Integer, ChartTemplate> charts;
  
  // Correlations templates
  private final HashMap<Integer, CorrelationTemplate> corrTemplates;
  
  // Correlations templates by type
  private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;
  
  // Meta data cache for chart search operations
  private final LegacyChartCache legacyChartCache = new LegacyChartCache();
  
  private final WeakHashMap<PanelIsDefaultListener, Object> panelDefaultListeners = new WeakHashMap<>();
  
  private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<>();

  // --------
  // Updates
  // --------
  
  
    
  /** delete project model
   */    
  public void deleteProjectModel(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) {
    assert projID>0;
    blockInfoList=null;
    if (deletePanels!=null) {
      LinkedList<PanelTemplate> panelsToRemove=null;
      synchronized(panelsByID) {
        for (PanelTemplate pTempl : panelsByID.values()) {
          if (pTempl.getProjID()==projID) {
            if (deletePanels) {
              if (panelsToRemove==null) {
                panelsToRemove = new LinkedList<>();
              }
              panelsToRemove.add(pTempl);
            } else {
              pTempl.setGlobal();
            }
          }}
        if (panelsToRemove!=null) {
          for (PanelTemplate pTempl : panelsToRemove) {
            panelsByID.remove(pTempl.getID());
            if (panelsByType.get(pTempl.getType())!=null) {
              panelsByType.get(pTempl.getType()).remove(pTempl);
            }
          }
        }
      }
    }
    if (deleteBlocks!=null) {
      LinkedList<BlockTemplate> blocksToRemove=null;
      synchronized(blocksByID) {
        for (BlockTemplate bTempl : blocksByID.values()) {
          if (bTempl.getProjID()==projID) {
            if (deleteBlocks) {
              if (blocksToRemove==null) {
                blocksToRemove = new LinkedList<>();
              }
              blocksToRemove.add(bTempl);
            } else {
              bTempl.setGlobal();
            }
          }
        }
        if (blocksToRemove!=null) {
          for (BlockTemplate bTempl : blocksToRemove) {
            for (ChartContainer l : chartContainers.keySet()) {
              l.blockWillBeDeleted(bTempl.getID(), false);
            }
            blocksByID.remove(bTempl.getID());
            if (blocksByType.get(bTempl.getType())!=null) {
              blocksByType.get(bTempl.getType()).remove(bTempl);
            }
          }
        }
      }
    }
    if (deleteCorr!=null) {
      LinkedList<CorrelationTemplate> corrToRemove=null;
      synchronized(corrTemplates) {
        for (CorrelationTemplate corrTempl : corrTemplates.values()) {
          if (corrTempl.getProjID()==projID) {
            if (deleteCorr) {
              if (corrToRemove==null) {
                corrToRemove = new LinkedList<>();
              }
              corrToRemove.add(corrTempl);
            } else {
              corrTempl.setGlobal();
            }
          }
        }
        if (corrToRemove!=null) {
          for (CorrelationTemplate corrTempl : corrToRemove) {
            corrTemplates.remove(corrTempl.getID());
            if (corrByType.get(corrTempl.getType())!=null) {
              corrByType.get(corrTempl.getType()).remove(corrTempl);
            }
          }
        }
      }
    }
    if (deleteCharts!=null) {
      LinkedList<ChartTemplate> chartsToRemove=null;
      synchronized(charts) {
        for (ChartTemplate cTempl : charts.values()) {
          if (cTempl.getProjID()==projID) {
            if (deleteCharts) {
              if (chartsToRemove==null) {
                chartsToRemove = new LinkedList<>();
              }
              chartsToRemove.add(cTempl);
            } else {
              cTempl.setGlobal();
            }
          }}
        if (chartsToRemove!=null) {
          for (ChartTemplate cTempl : chartsToRemove) {
            for (ChartContainer l : chartContainers.keySet()) {
              l.chartWillBeDeleted(cTempl.getID());
            }
            charts.remove(cTempl.getID());
          }
        }
      }
    }
  }
  
  /** Get recently saved templates
   * 
   * @param n maximal number of templates wanted
   * @throws SQLException
   */    
  public ChartTemplateBase[] getRecentTemplates(int n) 
  throws SQLException {
    String[] tables={"CHART","CHTBLOCK"};
    String[] idFields={"chart_id","block_id"};
    List<ChartTemplateBase> templates = new LinkedList<>();
    Statement stmt=sbdb.getDatabase().createStatement();
    Statement chtstmt=sbdb.getDatabase().createStatement();
    int i,j;
    try {
      for (j=0; j<tables.length; j++) {
        String sql="SELECT "+idFields[j]+",updated FROM "+sbdb.DBTableName(tables[j])+
                   " WHERE updated IS NOT NULL"+
                   " AND updater="+sbdb.getUser().getUserID()+
                   (j==1 ? " AND parent_id IS NULL" : "")+	// parent_id for BLOCKs
                   " ORDER BY updated DESC";
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        for (i=0; rs.next()&&i<n; i++) {
          if (j==0) {
            ChartTemplate chartTemplate = getChartTemplate(rs.getInt(idFields[j]));
            if (chartTemplate!=null) {
              chartTemplate.loadMbrs(sbdb, chtstmt);
              templates.add(chartTemplate);
            }
          } else if (j==1) {
            BlockTemplate blockTemplate = getBlockTemplate(rs.getInt(idFields[j]));
            if (blockTemplate!=null) {
              templates.add(blockTemplate);
            }
          }
        }
      }
    } finally {
      stmt.close();
      chtstmt.close();
    }
    Collections.sort(templates, new ChartTemplateBase.AuditComparator());
    ChartTemplateBase[] arr = new ChartTemplateBase[n];
    for (i=0; i<n && i<templates.size(); i++) {
      arr[i]=templates.get(i);
    }
    return arr;
  }
  
  /** Get names of sub-templates that can be written
   * 
   * @param templ template
   * @return comma separated names of writable sub-templates
   * @throws SQLException
   */    
  public String getCanWrite(ChartTemplateBase templ) 
  throws SQLException {
    String unlockedObjects = "";
    if (templ instanceof ChartTemplate) {
      ChartTemplate t = (ChartTemplate) templ;
      for (ChartTemplate.BlockOcc block : t.getBlocks()) {
        BlockTemplate blockTemplate = getBlockTemplate(block.getBlockID());
        if (blockTemplate.canWrite(sbdb, null)) {
          unlockedObjects+=blockTemplate.getName();
          unlockedObjects+=", ";
        }
      }
      for (CorrTemplateOcc occ : t.getCorrOccs()) {
        CorrelationTemplate corrTemplate = getCorrTemplate(occ.getCorrschID());
        if (corrTemplate.canWrite(sbdb, null)) {
          unlockedObjects+=corrTemplate.getName();
          unlockedObjects+=", ";
        }
      }
        //TODO: Should we also do panel templates?
      }
    if (!unlockedObjects.isEmpty())
      unlockedObjects = unlockedObjects.substring(0, unlockedObjects.length()-2);
    return unlockedObjects;
  }
  
  public List<LegacyChart> searchLegacyCharts(String chart_name, String well_name, LegacyChartType type) throws SQLException, SBException {
    return legacyChartCache.searchLegacyCharts(sbdb, chart_name, well_name, type);
  }
  
  public Object convertLegacyChart(LegacyChart legChart, LegacyChartPanelOption panelOption, int destinationProjectID) throws SQLException, SBException, SBPermissionException, InvalidFieldException {
    LegacyChartConverter converter = new LegacyChartConverter(sbdb, this, legChart, panelOption, destinationProjectID);
    return converter.convertLegacyChart();
  }
  
  /** Update all templates
   * 
   * @throws SQLException
   * @throws SBException
   * @throws java.io.IOException
   */
  public void refresh() throws SQLException, SBException, IOException {
    try (Connection conn = sbdb.getNewConnection()) {
      refreshPanels(conn);
      refreshBlocks(conn);
      refreshCorrelations(conn);
      refreshCharts(conn);
      conn.commit();
    }
  }
  
  private void refreshPanels(Connection conn) throws SQLException, SBException {
    if (panelsByID.isEmpty()) {
      return;
    }
    List<PanelTemplate> templatesToBeUpdated = new LinkedList<>();
    synchronized(panelsByID) {
      HashSet<Integer> keys=new HashSet<>();
      try (Statement stmt=conn.createStatement()) {
        String sql="SELECT panel_id,type,isdefault,isvisible,updated FROM "+sbdb.DBTableName("CHTPANL");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("panel_id");
          keys.add(key);
          PanelType panelType=PanelType.valueOf(rs.getString("type").trim());
          boolean isNowDefault=rs.getString("isdefault").charAt(0)=='Y';
          if(isNowDefault && !getPanelTemplate(key).isDefaultTemplate()){
          }
          boolean isVisible=rs.getString("isvisible").charAt(0)=='Y';
          Date time = rs.getTimestamp("updated");
          PanelTemplate panelForKey = panelsByID.get(key);
          if (panelForKey!=null) {
            if ((time!=null && time.after(panelForKey.getUpdated())) || (isNowDefault!=panelForKey.isDefaultTemplate()) )
            {
              if(isNowDefault && !panelForKey.isDefaultTemplate())
                for(PanelIsDefaultListener l: panelDefaultListeners.keySet())  
                  l.defaultTemplateChanged(panelForKey);
              templatesToBeUpdated.add(panelForKey);
            } 
          } else if (panelsByType.get(panelType)!=null && isVisible) {
            loadPanelTemplate(key);
            for (ChartContainer c : chartContainers.keySet()) {
              c.templateAdded(panelsByID.get(key));
            }
          }
        }
      }
      HashSet<Integer> deletedIDs = new HashSet<>(panelsByID.keySet());
      deletedIDs.removeAll(keys);
      for (Integer panelID : deletedIDs) {
        for (ChartContainer c : chartContainers.keySet()) {
          c.panelTemplateWillBeDeleted(panelID);
        }
        PanelTemplate deleted = panelsByID.get(panelID);
        panelsByID.remove(panelID);
        if (panelsByType.get(deleted.getType())!=null) {
          panelsByType.get(deleted.getType()).remove(deleted);
        }
      }
    }
    for (PanelTemplate panelTemplate : templatesToBeUpdated) {
      refreshPanelTemplate(conn, panelTemplate);
      if (panelsByID.get(panelTemplate.getID()) != panelTemplate) {
        panelTemplate = panelsByID.get(panelTemplate.getID());
        if (panelTemplate==null) {
          continue;
        }
      }
      for (ChartContainer c: chartContainers.keySet()) {
        c.templateDescrUpdated(panelTemplate);
      }
    }
  }
  
  private void refreshPanelTemplate(Connection conn, PanelTemplate panel) throws SQLException, SBException {
    int panelID = panel.getID();
    System.out.println("Refreshing panel: " + panel);
    String sql="SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,grpset_id,proj_id,"+
               "agecurve_id,shape_id,"+
               Audit.sqlFieldString()+",acm"+
               " FROM "+sbdb.DBTableName("CHTPANL")+
               " WHERE panel_id="+panelID;
    try (Statement stmt=conn.createStatement()) {
      ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        PanelTemplate temp = createPanelTemplateFromResultSet(panelID, rs);
        try {
          panel.refresh(temp);
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
          synchronized(panelsByID) {
            panelsByID.remove(panel.getID());
            panelsByID.put(panelID, temp);
          }
        }
      }
    }
  }
    
  private void refreshBlocks(Connection conn) throws SQLException, SBException {
    blockInfoList=null;
    if (blocksByID.isEmpty()) {
      return;
    }
    List<BlockTemplate> blockTemplatesToBeUpdated = new LinkedList<>();
    synchronized(blocksByID) {
      try (Statement stmt = conn.createStatement()) {
        String sql="SELECT block_id,type,updated,parent_id,well_id FROM "+sbdb.DBTableName("CHTBLOCK");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        HashSet<Integer> keys = new HashSet<>();
        HashSet<Integer> childKeys = new HashSet<>();
        while (rs.next()) {
          int key=rs.getInt("block_id");
          BlockType blockType=BlockType.valueOf(rs.getString("type"));
          Date time = rs.getTimestamp("updated");
          int parentID=rs.getInt("parent_id");
          int wellID=rs.getInt("well_id");
          if (parentID==0) {
            keys.add(key);
          } else {
            childKeys.add(key);
          }
          BlockTemplate blockTemplateForKey = blocksByID.get(key);
          if (blockTemplateForKey==null && parentID>0 && blocksByID.get(parentID)!=null) {
            BlockTemplate parent = blocksByID.get(parentID);
            blockTemplateForKey= ((BlockTemplateParent)parent).getChild(wellID);
          }
          if (blockTemplateForKey!=null) {
            if (time!=null && time.after(blockTemplateForKey.getUpdated())) {
              blockTemplatesToBeUpdated.add(blockTemplateForKey);
            }
          } else {
            BlockTemplate newTemplate = null;
            if (parentID==0) { // NOT FOR SUB-BLOCKS
              if (blocksByType.get(blockType)!=null && parentID==0) {
                loadBlockTemplate(key);
                newTemplate = blocksByID.get(key);
              }
            } else {
              BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(parentID);
              if (parent==null) {
                loadBlockTemplate(parentID);
                parent = (BlockTemplateParent) blocksByID.get(parentID);
              }
              // Add child below parent
              newTemplate = parent.getChild(true, key);
              if (newTemplate==null) {
                String childSelectString = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+
                                         " WHERE block_id="+key;
                try (Statement innerStmt = sbdb.getDatabase().createStatement()) {
                  ResultSet childRs = innerStmt.executeQuery(sbdb.modQuery(childSelectString));
                  if (childRs.next()){
                    BlockTemplateChild child = (BlockTemplateChild) getBlockTemplateFromResultSet(childRs);
                    child.loadPanels(sbdb, innerStmt);
                    parent.addChild(child);
                    newTemplate = child;
                  }
                }
              }
            }
            if (newTemplate!=null) {
              for (ChartContainer c : chartContainers.keySet()) {
                c.templateAdded(newTemplate);
              }
            }
          }
        }
        HashSet<Integer> deletedIDs = new HashSet<>(blocksByID.keySet());
        deletedIDs.removeAll(keys);
        for (Integer blockID : deletedIDs) {
          BlockTemplate deleted = blocksByID.get(blockID);
          for (ChartContainer c : chartContainers.keySet()) {
            c.blockWillBeDeleted(blockID, true);
          }
          blocksByID.remove(blockID);
          if (blocksByType.get(deleted.getType())!=null) {
            blocksByType.get(deleted.getType()).remove(deleted);
          }
        }
        // Children may have been deleted
        if (!childKeys.isEmpty()) {
          for (BlockTemplate blockTemplate : blocksByID.values()) {
            BlockTemplateParent parent = (BlockTemplateParent) blockTemplate;
            for (Integer wellID : parent.getChildWellIDs()) {
              BlockTemplateChild child = parent.getChild(wellID.intValue());
              if (!childKeys.contains(child.getID())) {
                parent.removeChild(wellID);
                for (ChartContainer c : chartContainers.keySet()) {
                  c.blockWillBeDeleted(child.getID(), true);
                }
              }
            }
          }
        }
      }
    }
    for (BlockTemplate blockTemplate : blockTemplatesToBeUpdated) {
      refreshBlockTemplate(conn, blockTemplate);
      for (ChartContainer c : chartContainers.keySet()) {
        c.templateDescrUpdated(blockTemplate);
      }
    }
  }
    
  private void refreshBlockTemplate(Connection conn, BlockTemplate block) throws SQLException {
    int blockID = block.getID();
    String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id="+blockID;
    try (Statement stmt=conn.createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        BlockTemplate temp = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs);
        temp.loadPanels(sbdb, stmt);
        block.refresh(temp);
      }
    }
  }

  
  private void refreshCorrelations(Connection conn) throws SQLException {
    if (corrTemplates.isEmpty()) {
      return;
    }
    List<CorrelationTemplate> templatesToRefresh = new LinkedList<>();
    synchronized(corrTemplates) {
      try (Statement stmt=conn.createStatement()) {
        HashSet<Integer> keys = new HashSet<>();
        String sql="SELECT corrsch_id,corr_type,updated FROM "+sbdb.DBTableName("CHARTCORR");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("corrsch_id");
          keys.add(key);
          CorrelationType type=CorrelationType.valueOf(rs.getString("corr_type"));
          Date time=rs.getTimestamp("updated");
          CorrelationTemplate corrTemplForKey = corrTemplates.get(key);
          if (corrTemplForKey!=null) {
            if (time!=null && time.after(corrTemplForKey.getUpdated())) {
              templatesToRefresh.add(corrTemplForKey);
            }
          } else if (corrByType.get(type)!=null) {
            loadCorrTemplate(key);
            for (ChartContainer c: chartContainers.keySet()) {
              c.templateAdded(corrTemplates.get(key));
            }
          }
        }
        HashSet<Integer> deletedIDs = new HashSet<>(corrTemplates.keySet());
        deletedIDs.removeAll(keys);
        for (Integer corrID : deletedIDs) {
          CorrelationTemplate deleted = corrTemplates.get(corrID);
          for (ChartContainer c : chartContainers.keySet()) {
            c.corrTemplateWillBeDeleted(corrID);
          }
          corrTemplates.remove(corrID);
          if (corrByType.get(deleted.getType())!=null) {
            corrByType.get(deleted.getType()).remove(deleted);
          }
        }
      }
    }
    for (CorrelationTemplate key : templatesToRefresh) {
      refreshCorrTemplate(conn, key);
    }
  }
  
  private void refreshCorrTemplate(Connection conn, CorrelationTemplate template) throws SQLException {
    int corrID = template.getID();
    CorrelationTemplate updated = CorrelationTemplate.loadFromConnection(conn, sbdb, corrID);
    template.refresh(updated);
  }
  
  private void refreshCharts(Connection conn) throws SQLException, SBException, IOException {
    if (charts.isEmpty()) {
      return;
    }
    List<ChartTemplate> chartTemplatesToRefresh = new LinkedList<>();
    synchronized(charts) {
      try (Statement stmt=conn.createStatement()) {
        HashSet<Integer> keys = new HashSet<>();
        String sql="SELECT chart_id,updated FROM "+sbdb.DBTableName("CHART");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("chart_id");
          keys.add(key);
          Date time = rs.getTimestamp("updated");
          ChartTemplate chartForKey = charts.get(key);
          if (chartForKey!=null && time!=null && time.after(chartForKey.getUpdated())) {
              chartTemplatesToRefresh.add(chartForKey);
          }
        }
        HashSet<Integer> deletedIDs = new HashSet<>(charts.keySet());
        deletedIDs.removeAll(keys);
        for (Integer chartID : deletedIDs) {
          for (ChartContainer c : chartContainers.keySet()) {
            c.chartWillBeDeleted(chartID);
          }
          charts.remove(chartID);
        }
      }
    }
    for (ChartTemplate chartTemplate : chartTemplatesToRefresh) {
      refreshChart(conn, chartTemplate);
      for (ChartContainer c : chartContainers.keySet()) {
        c.templateDescrUpdated(chartTemplate);
      }
    }
  }
  

}
