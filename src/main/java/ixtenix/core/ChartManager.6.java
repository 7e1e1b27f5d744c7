package ixtenix.core;
import com.stratadata.model3.user.Userdef;

import java.awt.Point;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import ixtenix.block.ChartBlock;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.SBPanel;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {

  // Reference to data access layer.
  final SBdb sbdb;

  // Map from CorrelationType to array of CorrelationStandards.
  public static final EnumMap<CorrelationType, CorrelationStandard[]> corrStds;

  private static final Object object;

  private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<ChartContainer, Object>();

  public void updateBlockTemplate(final ChartBlock block) throws SQLException, SBException, SBPermissionException {

    // Any local panels which have changed need to be written to DB
    BlockTemplate blockTemplate = block.getTemplate();

    if (blockTemplate.getParentID() == null) {

      // Simple block [not a child of another block]
      for (SBPanel panel : block.getPanels()) {
        PanelTemplate t = panel.getTemplate();
        if (!panel.getProperties().equals(t.getProperties())) {

          // If the panel is not visible to other templates, don't need to create
          // a new panel for it but can just update the (this) template.
          if (!t.isVisible()) {
            t.setEditableProp(panel.getProperties());
            t.update(sbdb);
          }
          else {
            String descr = "Local to block template [" + blockTemplate.getName() + "]";
            PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), null, descr, blockTemplate.getProjID(),
                                                                   panel.getProperties(), null, /*visible*/false);

            block.replacePanel(panel, newChildPanelTemplate);
          }
        }
      }

    }
    else {

      // Is a child template - may need to create new local panel options
      BlockTemplateChild childTemplate = (BlockTemplateChild) blockTemplate;

      BlockTemplate parentBlockTemplate = childTemplate.getBlockTemplate(childTemplate.getParentID());
      List<SBPanel> panels = block.getPanels();
      List<PanelOcc> parentTemplatePanelOccs = parentBlockTemplate.getPanels();

      for (int i = 0; i < panels.size(); i++) {
        SBPanel panel = panels.get(i);

        PanelTemplate t = block.getTemplate().getPanelTemplate(panel.getTemplateID());
        if (!panel.getProperties().equals(t.getProperties())) {

          // If the panel is shared with the parent template, the child needs a new local panel
          if (parentTemplatePanelOccs.get(i).getPanelID() == t.getID()) {
            String descr = "Local to " + childTemplate.getType().getShortDescr() + " block template [" + childTemplate.getName() + "]";
            PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), null, descr, childTemplate.getProjID(),
                                                                   panel.getProperties(), null, /*visible*/false);

            block.replacePanel(panel, newChildPanelTemplate);
          }
          else {
            // Set props on existing child panel
            t.setEditableProp(panel.getProperties());
            t.update(sbdb);
          }
        }
      }
    }

    block.updateTemplate(sbdb, false);

    sbdb.commit();

    block.getTemplate().notifyObservers();
    block.notifyListeners();
  }

  public ChartTemplateBase copyTemplate(ChartTemplateBase templ,
                                        String newName,
                                        String newComments,
                                        int projID) throws SQLException, InvalidFieldException, SBException {

    // If copying onto a project other than the project the template belongs to, check that
    // the project change is allowed.
    if (templ.getProjID() != projID) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        templ.checkProjectChange(sbdb, stmt, projID, true);
      }
    }

    ChartTemplateBase copy = templ.copy(this, newName, newComments, projID);

    if (copy instanceof BlockTemplate) {
      addBlockTemplate((BlockTemplate) copy);
    }
    else {
      addChartTemplate((ChartTemplate) copy);
    }

    return copy;
  }

  public static CorrelationStandard getCorrStd(CorrelationType type, CorrelationScope scope) {
    for (CorrelationStandard std: corrStds.get(type)) {
      if (std.scope == scope) {
        return std;
      }
    }
    return null;
  }

  public int getnElements(String tableName, String idField, int projID) throws SQLException {

    String sql = "SELECT count(" + idField + ") AS n" +
                 " FROM " + sbdb.DBTableName(tableName) +
                 " WHERE proj_id" + (projID > 0? "=" + projID : " IS NULL");

    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (!rs.next()) {
        return 0;
      }

      return rs.getInt("n");
    }
  }

  public void checkProjectDelete(int projID) throws SQLException, InvalidFieldException {

    // Check if any chart members use well lists of this project.
    String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHTMBR") +
                 " WHERE wellist_id IN(SELECT WELLIST_ID FROM " + sbdb.DBTableName("WELLIST") +
                 " WHERE proj_id=" + projID + ")";

    try (Statement stmt = sbdb.getDatabase().createStatement()) {

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        int n = rs.getInt("n");
        if (n == 0) {
          return;
        }
      }

      // We have charts references, get some more info.
      sql = "SELECT c.descr as descr" +
            " FROM " + sbdb.DBTableName("CHART") + " c, " + sbdb.DBTableName("CHTMBR") + " m, " +
            sbdb.DBTableName("WELLIST") + " w" +
            " WHERE c.chart_id=m.chart_id AND m.wellist_id=w.wellist_id AND w.proj_id=" + projID;

      String msg = "Project's well lists are linked to blocks in these charts:";
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        msg += "\n" + rs.getString("descr");
      }

      throw new InvalidFieldException(msg);
    }
  }

  public void checkWellListDelete(int wellListID) throws SQLException, InvalidFieldException {

    String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHART") +
                 " WHERE wellist_id=" + wellListID;

    try (Statement stmt = sbdb.getDatabase().createStatement()) {

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        int n = rs.getInt("n");
        if (n == 0) {
          return;
        }
      }

      // We have charts references, get some more info.
      sql = "SELECT descr FROM " + sbdb.DBTableName("CHART") +
            " WHERE wellist_id=" + wellListID;

      String msg = "Well list is linked to these charts:";
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        msg += "\n" + rs.getString("descr");
      }

      throw new InvalidFieldException(msg);
    }
  }

  public Point isChartOpen(final ChartTemplateBase templ) throws SQLException {

    String usersql = "SELECT COUNT(user_id) as nusers from ";
    String wellsql = null;

    if (templ instanceof ChartTemplate) {
      usersql += sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
      wellsql = sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
    }
    else if (templ instanceof BlockTemplate) {
      switch(((BlockTemplate) templ).getType()) {
        case MAP:
        case PROJECT:
          return null;
        case WELL:
          usersql += sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
          wellsql = sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
          break;
        case SCHEME:
          usersql += sbdb.DBTableName("CHTPREF_SCH") + " WHERE block_id=";
          break;
        default:
          assert(false);
          return null;
      }
    }
    else {
      assert(false);
      return null;
    }

    usersql += templ.getID();
    if (wellsql != null) {
      wellsql = "SELECT COUNT(well_id) as nwells from " + wellsql + templ.getID();
    }

    Statement stmt = sbdb.getDatabase().createStatement();
    ResultSet rs;

    int nUsers = 0;
    int nWells = 0;
    try {
      rs = stmt.executeQuery(sbdb.modQuery(usersql));
      if (rs.next()) {
        nUsers = rs.getInt("nusers");
      }

      if (wellsql != null) {
        rs = stmt.executeQuery(sbdb.modQuery(wellsql));
        if (rs.next()) {
          nWells = rs.getInt("nwells");
        }
      }

    } finally {
      stmt.close();
    }

    return new Point(nUsers, nWells);
  }

  public void addChartListener(ChartContainer listener) {
    chartContainers.put(listener, object);
  }

  /// Checks which charts, blocks, panels or correlations of a project the current user holds no key to.
  /// The function fills in a list of string descriptions of those elements, along with the names
  /// of the users who hold keys to them.
  /// @return True if any such elements were found
  public boolean getProjectReadOnlyElements(int projID, List<String> elements, Boolean deletePanels,
                                            Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) throws SQLException {

    assert(projID > 0);

    // The curent user
    int currentUserID = sbdb.getUserID();
    
    // If the current user is a super user, we have all privileges on all charts, panels, and blocks.
    if (Userdef.isSuperUser(sbdb.getUser().getPriv())) {
      return false;
    }
    
    try (Statement stmt = sbdb.getDatabase().createStatement()) {

    
	    /// Collect the charts of the project the user holds no key to.
	    if (deleteCharts != null && deleteCharts) {
        String sql = "SELECT a.user_id, c.chart_id AS element_id, c.descr FROM " + sbdb.DBTableName("CHART_ACL") + " a," + sbdb.DBTableName("CHART") + " c "
                   + "WHERE c.acm > 0 AND a.chart_id=c.chart_id AND c.proj_id=" + projID + " ORDER BY descr, user_id";

         addElements(stmt, currentUserID, elements, "CHART", sql);	        
	    }
	    
	    /// Collect the panels of the project the user holds no key to.
	    if (deletePanels != null && deletePanels) {
	      
        String sql = "SELECT a.user_id, p.panel_id AS element_id, p.descr FROM " + sbdb.DBTableName("CHTPANL_ACL") + " a," + sbdb.DBTableName("CHTPANL") + " p "
                   + "WHERE p.acm > 0 AND a.panel_id=p.panel_id AND p.proj_id=" + projID + " ORDER BY descr, user_id";
	        addElements(stmt, currentUserID, elements, "PANEL TEMPLATE", sql);
	    }
	
	    // Collect the blocks of the project the user holds no key to.
	    if (deleteBlocks != null && deleteBlocks) {

        String sql = "SELECT a.user_id, b.block_id AS element_id, b.descr FROM " + sbdb.DBTableName("CHTBLOCK_ACL") + " a," + sbdb.DBTableName("CHTBLOCK") + " b "
                   + "WHERE b.acm > 0 AND a.block_id=b.block_id AND b.proj_id=" + projID + " ORDER BY descr, user_id";
	        addElements(stmt, currentUserID, elements, "BLOCK TEMPLATE", sql);
	    }
        
	    // Collect the correlations of the project the user holds no key to.
      if (deleteCorr != null && deleteCorr) {

        String sql = "SELECT a.user_id, c.corrsch_id AS element_id, c.descr FROM " + sbdb.DBTableName("CHARTCORR_ACL") + " a," + sbdb.DBTableName("CHARTCORR") + " c "
                   + "WHERE c.acm > 0 AND a.corrsch_id=c.corrsch_id AND c.proj_id=" + projID + " ORDER BY descr, user_id";
          addElements(stmt, currentUserID, elements, "CORRELATION TEMPLATE", sql);
      }
    }	           
    
    return !elements.isEmpty();
  }
  

  private void addElements(Statement stmt, int currentUserID, List<String> elements, String type, String sql) throws SQLException {

    HashSet<Integer> hasAccess = new HashSet<Integer>();
    HashMap<Integer, String> potentialElements = new HashMap<Integer, String>();
    try (ResultSet rs = stmt.executeQuery(sql)) {

      while (rs.next()) {
	      int userID = rs.getInt("user_id");
        int elementId = rs.getInt("element_id");
        String descr = rs.getString("descr");
	
	      if (userID == currentUserID) {
	        hasAccess.add(elementId);
        }
	      else {
		  
	        // Element keyed by another user. Get user name
	        String userName = sbdb.getUser(userID).getName();
	        
	        if (potentialElements.get(elementId) == null) {
	          potentialElements.put(elementId, type + ": " + descr + " Keyholder: " + userName);
	        }
	        else {
	          potentialElements.put(elementId, potentialElements.get(elementId) + ", " + userName);
	        }
	      }
      }
    }
    
    Iterator<Integer> it = hasAccess.iterator();
    while (it.hasNext()) {
      int chartID = it.next();
      potentialElements.remove(chartID);
    }
      
    Iterator<Integer> it2 = potentialElements.keySet().iterator();
    while (it2.hasNext()) {
      elements.add(potentialElements.get(it2.next()));
    }
  }

  /// Deletes the DB _records_ associated with a given project. It does NOT delete the project itself.
  public void deleteProjectDB(int projID, Boolean deletePanels, Boolean deleteBlocks,
                              Boolean deleteCharts, Boolean deleteCorr) throws SQLException, InvalidFieldException {

    assert(projID > 0);
    
    Statement stmt = sbdb.getDatabase().createStatement();

    ArrayList<String> sql = new ArrayList<String>();
    if (deleteCharts != null && deleteCharts) {

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      // Delete any correlation occurrence rows for the charts
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHART_ACL") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID);
    }
    
    if (deleteCorr != null && deleteCorr) {
      
      // Make sure there are no charts pointing to the correlations we're going to delete.
      if (deleteCharts != null && !deleteCharts) {
        String query = "SELECT COUNT(b.block_id) as count FROM " + sbdb.DBTableName("CHARTCORR") + " b, " +
                       sbdb.DBTableName("CHTCORROCC") + " m WHERE b.corrsch_id=m.corrsch_id AND b.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete correlations which occur in charts");
        }
      }
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR_ACL") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID);
    }

    if (deleteBlocks != null && deleteBlocks) {

      // Make sure there are no charts pointing to the blocks we're going to delete.
      if (deleteCharts != null && !deleteCharts) {
        String query = "SELECT COUNT(b.block_id) as count FROM " + sbdb.DBTableName("CHTBLOCK") + " b, " +
                       sbdb.DBTableName("CHTMBR") + " m WHERE b.block_id=m.block_id AND b.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete blocks which occur in charts");
        }
      }

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK_ACL") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID);
    }

    if (deletePanels != null && deletePanels) {

      // Make sure there are no blocks pointing to the panels we're going to delete.
      if (deleteBlocks != null && !deleteBlocks) {
        String query = "SELECT COUNT(panel_id) as count FROM " + sbdb.DBTableName("CHTPANL") + " p," +
                       sbdb.DBTableName("CHTBLOCKMBR") + " m WHERE m.panel_id=p.ID AND p.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete panels which occur in blocks");
        }
      }

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID +")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_BLKMBR") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID + ")");

      // Delete access rows for the panels
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_ACL") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID + ")");
          
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID);
    }

    if (deletePanels != null && !deletePanels) {
      sql.add("UPDATE " + sbdb.DBTableName("CHTPANL") + " SET proj_id=NULL" +
              " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID +")");
    }

    if (deleteBlocks != null && !deleteBlocks) {
      sql.add("UPDATE " + sbdb.DBTableName("CHTBLOCK") + " SET proj_id=NULL" +
              " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID +")");
    }
    
    if (deleteCorr != null && !deleteCorr) {
      sql.add("UPDATE " + sbdb.DBTableName("CHARTCORR") + " SET proj_id=NULL WHERE proj_id=" + projID);
    }


    if (deleteCharts != null && !deleteCharts) {
      sql.add("UPDATE " + sbdb.DBTableName("CHART") + " SET proj_id=NULL" +
              " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID +")");
    }
    
    try {
      for (String s: sql) {
        stmt.executeUpdate(sbdb.modQuery(s));
      }
    }
    
    finally {
      stmt.close();
    }
  }
}
