package ixtenix.core;
import com.stratadata.util.DateUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockType;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelProperties;
import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {

	private static final Logger LOGGER;
	final SBdb sbdb;

	private final HashMap<Integer,BlockTemplate> blocksByID;
	private final EnumMap<BlockType,List<BlockTemplate>> blocksByType;
	private final HashMap<Integer,CorrelationTemplate> corrTemplates;
	private final EnumMap<CorrelationType,List<CorrelationTemplate>> corrByType;

	private void loadBlocks(BlockType type) throws SQLException {
		final var sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE type="+ "'" + type.name() + "'";
		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				BlockTemplate t = getBlockTemplateFromResultSet(rs);
				results.add(t);
			}
			for (var it = results.listIterator();it.hasNext();) {
				var t = it.next();
				t.loadPanels(sbdb,stmt);
				if (t.getParentID() != null) {
					// t has a parent
					var parent = (BlockTemplateParent) blocksByID.get(t.getParentID());
					BlockTemplateChild child = (BlockTemplateChild) t;
					if (parent.getChild(child.getWellID()) == null) {
						// parent's cache of members by wellid does not
						// have this block's member, so add it "back" to parent.
						parent.addChild((BlockTemplateChild)t);
					}
					// either way, remove this from the results since we
					// will only have parents in the results list
					it.remove();
				}
			}
		}
		blocksByType.put(type, results);
	}

	private void loadBlockTemplate(final int ID) throws SQLException, BlockTemplateChildException {
		String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id="+ID+" OR parent_id="+ID;
		List<BlockTemplateChild> children = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				BlockTemplate template =getBlockTemplateFromResultSet(rs)
				;
				if (template.getID() == ID) {
					// it a parent OR single well
					if (!(template instanceof BlockTemplateParent)) {
						throw new BlockTemplateChildException("Tried to load a child block",ID,
								template.getWellID());
					}
	        		//
	        		// template should have been put into blocksByID when created
	        		//
	        		assert blocksByID.get(ID) == template;
				} else {
					// a child block
					children.add((BlockTemplateChild) template);
				}
			}
			BlockTemplateParent parent = (BlockTemplateParent)blocksByID.get(ID);
			if (parent != null) {
				//
				// We have a parent and a list of children
				// if children list is non-empty
				//
				// we loaded ID and ID's children!
				parent.loadPanels(sbdb,stmt);
				if (!children.isEmpty()) {
					for (var child: children) {
					if (parent.getChild(child.getWellID()) == null) {
						child.loadPanels(sbdb,stmt);
						parent.addChild((BlockTemplateChild)child);
					}}
				}
			}
		}
	}

    /**
     * Loads the block template with the block_id together with its panel occurrences,
     * and the templates of its well blocks, and caches them in this ChartManager.
     * @param blockID The block id to load
     * @throws SQLException - if the database access errors
     * @throws BlockTemplateChildException - if the block id is that of a child block
     */
	private void loadBlockTemplateWithPanelsAndChildren(int blockID)
			throws SQLException, BlockTemplateChildException {
		String sql = BlockTemplateLoadingHelper.getBlockSelectStringWithPanels(sbdb,blockID);
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			record ParsedResult(BlockTemplate template, List<PanelOcc> panelOccs) {}
			HashMap<Integer,ParsedResult> results = new HashMap<>();
			while (rs.next()) {
                int rowID = rs.getInt("block_id");
				if (results.get(rowID) == null) {
					BlockTemplate template;
					try {
						template = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs,"b" );
					} catch (IllegalArgumentException ex) {
						LOGGER.log(Level.WARNING,ex.getMessage(),ex);
						continue;
					}
					putBlockTemplate(template);
					if (template.getID() == blockID) {
		        		// it's the parent OR single well
		        		if (!(template instanceof BlockTemplateParent)) {
		        			throw new BlockTemplateChildException("Tried to load a child block",rowID,
		        					template.getWellID());
		        		}
		        		//
		        		// template should have been put into blocksByID when created
		        		//
		        		assert blocksByID.get(rowID) == template;
					}
					// Initiate a list of panel occs if the template was loaded
					results.put(rowID, new ParsedResult(template, new LinkedList<>()));
				}
				try {
					PanelOcc panelOcc = BlockTemplateLoadingHelper.getPanelOccFromResultSet(rs);
					results.get(rowID).panelOccs.add(panelOcc);
				} catch (BlockTemplateLoadingHelper.NullPanelException ignored) {
					//loaded template with no panelOccs
				}
			}
			results.values().forEach(result -> result.template.setPanelOccs(result.panelOccs));
			// get a list of children
			List<BlockTemplateChild> children = results.values().stream()
					.map(ParsedResult::template)
					.filter((BlockTemplate blockTemplate)->blockTemplate instanceof BlockTemplateChild)
					.map(template->(BlockTemplateChild) template)
					.toList();
			BlockTemplateParent parent = (BlockTemplateParent)blocksByID.get(blockID);
			if (parent != null) {
				// get the well ids from children
				// and add them to the parent if
				// parent does not already know about
				// them.
				for (var child: children) {
				if (parent.getChild(child.getWellID()) == null) {
					parent.addChild((BlockTemplateChild)child);
				}}
			}
		}
	}

	private BlockTemplate getBlockTemplateFromResultSet(ResultSet rs) throws SQLException {
		final int ID = rs.getInt("block_id");
		// if it's loaded already, return it
		if (blocksByID.get(ID) != null) return blocksByID.get(ID);
		BlockTemplate t = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs);
		putBlockTemplate(t);
		return t;
	}

	private void loadCorrTemplate(int ID) throws SQLException {
		CorrelationTemplate t = CorrelationTemplate.load(sbdb,ID);
		putCorrTemplate(t);
	}

	private void loadCorrTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list = CorrelationTemplate.load(sbdb,type);
		// make sure corrTemplates doesn't get loaded twice
		ListIterator<CorrelationTemplate> it = list.listIterator();
		synchronized(corrTemplates) {
			while(it.hasNext()) {
				CorrelationTemplate t = it.next();
				if (corrTemplates.get(t.getID()) != null) {
					it.set(corrTemplates.get(t.getID()));
				} else {
					putCorrTemplate(t);
			}}
		}
		// not past this until all corr templates have been added
		corrByType.put(type, list);
	}

	private List<CorrelationTemplate> getCorrelationTemplates(CorrelationType type)
	throws SQLException {
		List<CorrelationTemplate> list;
		if (type != null) {
			list = corrByType.get(type);
			if (list == null) {
				loadCorrTemplates(type);
				list = corrByType.get(type);
			}
		} else {
			list = new ArrayList<>(corrTemplates.values());
		}
		return list;
	}

	/**
	 * @param type of correlation template
	 * @param projID to filter by project
	 * if projID == 0, only get global templates.
	 * if projID > 0, only get that projects templates
	 * if projID is null, do no filtering by project.
	 * @param includeGlobal - include global (0) projID templates in search if not 0
	 */
	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type,
			Integer projID, boolean includeGlobal) throws SQLException {
		List<CorrelationTemplate>list = new LinkedList<>(getCorrelationTemplates(type));
		if (projID == null) {
			return list;
		}
		for (var it = list.iterator();it.hasNext();) {
			CorrelationTemplate cTemp = it.next();
			if (projID == 0) {
				if (cTemp.getProjID() > 0) it.remove();
				continue;
			}
			if (cTemp.getProjID() == 0) {
				if (!includeGlobal)	it.remove();
				continue;
			}
			if (cTemp.getProjID() != projID) it.remove();
		}
		return list;
	}

	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type,
			Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator)
	throws SQLException {
		List<CorrelationTemplate> corrs = getCorrTemplates(type, projID, includeGlobal);
		Collections.sort(corrs, comparator);
		return corrs;
	}

	/**
	 * Searches for blocks
	 */
	public List<BlockTemplate> searchBlocks(BlockType type, String name, Integer projID, Date dateFrom, Date dateTo,
			Integer modifier) throws SQLException {
		String sql = BlockTemplateLoadingHelper.getBlockSearchString(sbdb, type,name,projID, DateUtils.asLocalDate(dateFrom),DateUtils.asLocalDate(dateTo),modifier);

		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		// A list of blocks that were not previously cached
		List<BlockTemplate> freshlyLoadedresults = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// See if the block is already in cache
				final int ID = rs.getInt("block_id");
				if (blocksByID.get(ID) != null) {
					results.add(blocksByID.get(ID));
					continue;
				}
				// Load the block
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				Audit audit = new Audit(rs,"b");
				int acm = rs.getInt("acm");
				BlockTemplate t = TemplateFactory.newBlockTemplateFromResults(this, ID, BlockType.valueOf(rstype),
						descr, comments, pID, audit, acm);
				results.add(t);
				freshlyLoadedresults.add(t);
				synchronized(blocksByID) {
                    assert t instanceof BlockTemplateParent;
                    blocksByID.put(ID, t);
				}
			}

			// Add any known children
			loadBlockMembers(freshlyLoadedresults, stmt);
		}
		return results;
	}

	/**
	 * Searches for blocks (lightweight version)
	 */
	public List<BlockTemplateInfo> searchBlockInfo(BlockType type, String name, Integer projID, LocalDate dateFrom,
			LocalDate dateTo, Integer modifier) throws SQLException {
		String sql = BlockTemplateLoadingHelper.getBlockSearchString(sbdb, type, name, projID, dateFrom,dateTo,modifier);

		List<BlockTemplateInfo> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				final int ID = rs.getInt("block_id");
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				Audit audit = new Audit(rs, "b");
				int acm = rs.getInt("acm");
				BlockTemplateInfo info = new BlockTemplateInfo(ID, pID, BlockType.valueOf(rstype),
						descr, comments, audit, acm);

				info.setnMbrs(rs.getInt("nmbrs"));
				results.add(info);
			}
		}
		return results;
	}

	/**
	 * Searches for blocks that use a panel
	 */
	public List<BlockTemplate> searchBlocks(int withPanelID)
			throws SQLException {
		String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id IN(SELECT DISTINCT block_id FROM "+sbdb.DBTableName("CHTBLOCKMBR")+
				" WHERE panel_id="+withPanelID+") AND parent_id IS NULL";
		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				results.add(getBlockTemplateFromResultSet(rs));
			}
			// fill in children if any
			loadBlockMembers(results, stmt);
		}
		return results;
	}

	/**
	 * Loads block members
	 * @param parentBlocks a list of blocks to fill their members
	 * @param stmt the statement used to run the queries
	 * @throws SQLException if the database access errors
	 */
	private void loadBlockMembers(List<BlockTemplate> parentBlocks, Statement stmt) throws SQLException {
		List<BlockTemplate> loadedChildren = new LinkedList<>();
		for (BlockTemplate t: parentBlocks) {
			// go ahead and add the panels to this one while we're here
			t.loadPanels(sbdb, stmt);
			// if it's a parent without children yet, load them
			if (t instanceof BlockTemplateParent && ((BlockTemplateParent) t).getChildWellIDs().isEmpty()) {
				// Get any parent's children, not in cache
				ResultSet childRs = stmt.executeQuery(sbdb.modQuery(
						BlockTemplateLoadingHelper.getBlockSelectString(sbdb)
								+" WHERE parent_id="+t.getID()));
				while(childRs.next()) {
					BlockTemplate child = getBlockTemplateFromResultSet(childRs);
					((BlockTemplateParent) t).addChild((BlockTemplateChild) child);
					loadedChildren.add(child);
				}
				// Load panels of each child, not in cache
				for (BlockTemplate child :loadedChildren) {
					child.loadPanels(sbdb, stmt);
				}
			}
		}
	}

	/**
	 * Searches for charts that use a block, or a correlation scheme if block is false
	 */
	public List<ChartTemplate> searchCharts(int withMbrID,
			boolean block)
			throws SQLException {
		String sql = "SELECT chart_id,descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,acm,"
				+Audit.sqlFieldString();
		sql += " FROM "+sbdb.DBTableName("CHART");
		if (block) {
			sql += " WHERE chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTMBR")
			+" WHERE block_id="+withMbrID+")";
		} else {
			sql += " WHERE chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTCORROCC")
			+" WHERE corrsch_id="+withMbrID+")";
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			for (ChartTemplate templ:list) templ.loadMbrs(sbdb, stmt);
		} finally {
			stmt.close();
		}
		return list;
	}

	/**
	 * @return a list of panel templates used by the block
	 * @throws SQLException if the database access errors
	 * @throws SBException if a panel template cannot be loaded
	 */
	public List<PanelTemplate> searchPanels(int withBlockMbrID)
			throws SQLException, SBException {
		String sql = "SELECT panel_id FROM "+sbdb.DBTableName("CHTPANL_BLKMBR")+" WHERE block_id="+withBlockMbrID;
		List<PanelTemplate> list = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getPanelTemplate(rs.getInt("panel_id")));
			}
		}
		return list;
	}

	/**
	 * Returns a list of panel templates similar to the specified panel,
	 * limited to global templates and those of projID if projID is not null.
	 */
	public List<PanelTemplate> findSimilar(PanelTemplate templ, Integer projID)
			throws SQLException, SBException {
		var list = new ArrayList<PanelTemplate>();
		for (var comp: getPanels(templ.getType())) {
			if (comp == templ)  { // can skip this one!
				continue;
			} else if (projID != null && comp.getProjID() > 0 && comp.getProjID() != projID) {
				continue;
			} else if (!comp.getProperties().isSimilarTo(templ.getProperties())) {
				continue;
			} else {
				list.add(comp);
			}
		}
		return list;
	}

	/**
	 * Returns a list of panel templates similar to the specified panel properties,
	 * limited to global templates and those of projID if projID is not null.
	 */
	public List<PanelTemplate> findSimilar(PanelProperties prop, Integer projID)
			throws SQLException, SBException {
        var list = new ArrayList<PanelTemplate>();
        for (var comp: getPanels(prop.getPanelType())) {
            if (projID != null && comp.getProjID() > 0 && comp.getProjID() != projID) {
                continue;
            } else if (!comp.getProperties().isSimilarTo(prop)) {
                continue;
            }
            list.add(comp);
        }
		return list;
	}

	/**
	 * merge panels into target.
	 * @param target the panel that replaces the other panels
	 * @param panels panels to modify
	 * @throws SQLException -if a database access error occurs; or
	 * this method is called on a closed connection
	 * @throws SBException for general SB errors
	 * @throws SBPermissionException if panels are locked.
	 */
	public void mergePanels(Collection<PanelTemplate> panels, PanelTemplate target)
			throws SQLException, SBException, SBPermissionException{
		if (panels.size() < 2) {
			// nothing to do. nothing to replace *.*
			return;
		} else if (!panels.contains(target)) {
			throw new IllegalArgumentException("No target");
		}
		//
		// check access
		//
		for (var panel: panels) {
			if (panel == target) continue;
			if (panel.getType() != target.getType()) {
				throw new IllegalArgumentException("Panel type mismatch in mergePanels");
			} else if (!panel.canWrite(sbdb,null)) {
				throw new SBPermissionException("Locked panel '"
						+ panel.getName() + "' cannot be deleted. Merge aborted.");
			}
		}
		//
		// do work
		//
		var exceptions = new HashMap<PanelTemplate,List<Exception>>();
		var blocksToNotify = new HashMap<Integer,BlockTemplate>();
		for (var panel: panels) {
			if (panel == target) continue;
			List<Exception> exceptionsForPanel = new ArrayList<>();
			for (var block: searchBlocks(panel.getID())) {
				try {
					// throws Exception if projIDs are not compatible
					if (panel.getProjID() != target.getProjID()
							&& target.getProjID() > 0 && target.getProjID() != block.getProjID()) {
						throw new InvalidFieldException("project mismatch: target panel cannot be used in block '"
								+block.getName()+"'");
					}
					block.replacePanel(sbdb,panel.getID(),target.getID());
					sbdb.commit();
					blocksToNotify.put(block.getID(), block);
				} catch (Exception e) {
					exceptionsForPanel.add(e);
				}
			}
			// if no errors, finish up this panel
			if (exceptionsForPanel.isEmpty()) {
				deletePanelTemplate(panel.getID());
			}
			// otherwise, propagate!
			else {
				exceptions.put(panel, exceptionsForPanel);
			}
		}
		// notify affected blocks since deleting the panels
		// will prevent any observed panels from notifying
		// listeners of blocks and charts
		for (var template: blocksToNotify.values()) {
			template.notifyObservers();
		}
		if (!exceptions.isEmpty()) {
			SBException sbeException = new SBException("Errors in merge. " + exceptions.size()
			+" panel"+(exceptions.size() > 1 ? "s were" : " was")+" not merged.");
			sbeException.setData(exceptions);
			throw sbeException;
		}
	}

	/**
	 * Searches for Charts
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID) throws SQLException {
		return searchCharts(name, projID, null, false, null,null,null,null, null);

	}

	/**
	 * Searches for Charts
	 * @param name - search for chart name (case is ignored)
	 * @param projID - searched for project id
	 * @param wellListID - if not null, search for well list id
	 * @param multiWell - if null, search is ignored, if true, charts must
	 * have more than one well. If false, chart may only have one well
	 * @param onlyWithTemplateBlock - if true, only return charts that have at least
	 * one well template block.
	 * @param dateFrom - return charts with a modification date after dateFrom if dateTo is null
	 * @param dateTo - return charts with modification date from dateFrom to dateTo
	 * @param modifier - return charts with the specified modifier id
	 * @param wellID - if not null, only return charts with a member of that well
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID, Integer wellListID,
			boolean onlyWithTemplateBlock, Date dateFrom, Date dateTo, Integer modifier,
			Integer wellID, Boolean multiWell) throws SQLException {
		if (name == null || name.isEmpty()) {
			name = "%";
		}
		String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.props,c.sch_id,c.header,c.cht_key,"
				+Audit.sqlFieldString()+",acm"
				+" FROM "+sbdb.DBTableName("CHART")+" c"
				+" WHERE ucase(descr) like "+SB.DBString(name.toUpperCase());
		if (projID != null) {
			sql+=" AND proj_id"+(projID > 0 ? "="+projID : " IS NULL");
		}
		if (wellListID != null) {
			sql+=" AND wellist_id="+wellListID;
		}
		if (dateFrom  != null) {
			if (dateTo  != null) {
				sql+=" AND modified BETWEEN "+sbdb.DBDate(dateFrom)+" AND "+sbdb.DBDate(dateTo);
			} else {
				sql+=" AND modified > "+sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql+=" AND modifier="+modifier;
		}
		if (wellID != null) {
			sql+=" AND chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTMBR")
			+" WHERE well_id="+wellID+")";
		}
		if (multiWell != null) {
			String inner = "(SELECT count(well_id) from "+sbdb.DBTableName("CHTMBR")
			+" m WHERE m.chart_id=c.chart_id)";
			sql += " AND "+inner+(multiWell ? ">1" : "=1");
			System.out.println("sql: "+sql);
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add( getChartTemplateFromResultSet(rs));
			}
			for (ChartTemplate t: list) t.loadMbrs(sbdb, stmt);
		} finally {
			stmt.close();
		}
		if (onlyWithTemplateBlock) {
			l1:
			for (var it = list.listIterator();it.hasNext();) {
				ChartTemplate t = it.next();
				// See if one of the chart's blocks is a template
				// (i.e. a block occurrence without a well)
				for (ChartTemplate.BlockOcc bOcc: t.getBlocks()) {
					if (bOcc.getWellID() == 0) {
						// Load the block
						loadBlockTemplate(bOcc.getBlockID());
						// found a template!
						// leave chart unremoved
						if (blocksByID.get(bOcc.getBlockID())
								.getType() == BlockType.WELL) {
							continue l1;
						}
					}
				}
				// no block template found, remove the chart.
				it.remove();
			}
		}
		return list;
	}


}
