package ixtenix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
        t.setDaemon(true);
        t.start();
    }

    private Collection<BlockTemplateParent> load() throws Exception {
        List<BlockTemplateParent> list = new ArrayList<>();
        // TODO fill: on cm's SBdb.getNewConnection(), read every CHTBLOCK row
        // (BlockTemplateLoadingHelper), add children to their parents, load the panels of each
        return list;
    }
}
