/*
 * Reads every block template row in a background daemon thread, sorts the rows into parent
 * templates and per-well children, loads each template's panel occurrences, attaches each child to
 * its parent and hands the parents to the callback. execute starts the thread, and load does the
 * work on a connection opened for it and closed when it finishes. The callback runs on the
 * background thread, and only when load returns normally. If load throws, the exception is logged
 * at WARNING and the callback is not called.
 */
package ixtenix.core;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**Loads all parent block templates (with panels and children) in a
 * background thread and hands them to a consumer.*/
public class BlockTemplateBulkLoadTask {

    private static final Logger LOGGER = Logger.getLogger(BlockTemplateBulkLoadTask.class.getName());

    private final ChartManager cm;
    private final Consumer<Collection<BlockTemplateParent>> onLoaded;

    public BlockTemplateBulkLoadTask(ChartManager cm, Consumer<Collection<BlockTemplateParent>> onLoaded) {
        this.cm = cm;
        this.onLoaded = onLoaded;
    }

    /**Starts the load in a daemon thread.*/
    public void execute() {
        Thread t = new Thread(() -> {
            try {
                onLoaded.accept(load());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Block template preload failed", e);
            }
        }, "block-template-preload");
        // A daemon thread does not keep the JVM alive, so a preload still running at exit is
        // abandoned.
        t.setDaemon(true);
        t.start();
    }

    /**Reads every CHTBLOCK row on a connection of its own, with the panel occurrences, children under their parents.*/
    private Collection<BlockTemplateParent> load() throws Exception {
        // Keyed by block ID so that children can find their parent later; LinkedHashMap keeps the
        // block_id order of the query, and that is the order of the returned collection.
        Map<Integer, BlockTemplateParent> parents = new LinkedHashMap<>();
        List<BlockTemplateChild> children = new ArrayList<>();
        try (Connection conn = cm.sbdb.getNewConnection(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(cm.sbdb.modQuery(BlockTemplateLoadingHelper.getBlockSelectString(cm.sbdb)
                + " ORDER BY block_id"));
            while (rs.next()) {
                BlockTemplate t = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(cm, rs);
                if (t instanceof BlockTemplateParent p) {
                    parents.put(p.getID(), p);
                } else {
                    // Any template that is not a parent is cast to a child;
                    // createBlockTemplateFromResultSet returns a BlockTemplateChild when parent_id
                    // is above 0.
                    children.add((BlockTemplateChild) t);
                }
            }
            // Panels are loaded only after the block rows have been read to the end, because
            // loadPanels reuses stmt and a new query on a JDBC Statement closes its open
            // ResultSet.
            for (BlockTemplateParent p : parents.values()) {
                p.loadPanels(cm.sbdb, stmt);
            }
            for (BlockTemplateChild c : children) {
                c.loadPanels(cm.sbdb, stmt);
                // A child whose parent_id matches no parent row still has its panels loaded but is
                // left out of the result.
                if (parents.containsKey(c.getParentID())) {
                    parents.get(c.getParentID()).addChild(c);
                }
            }
        }
        return parents.values();
    }
}
