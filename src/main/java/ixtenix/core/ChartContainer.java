package ixtenix.core;

/**A holder of open charts (a window, a session) that ChartManager tells
 * about template and well changes.*/
public interface ChartContainer {

    void wellWillBeDeleted(int wellID);

    void wellWillbeRemovedFromProject(int wellID, int projID);

    void templateAdded(TemplateDescr template);

    void templateDescrUpdated(TemplateDescr template);

    /**A chart template's well block without a well was removed.*/
    void templateWellBlockRemovedFromChart(int chartID);

    /**@param byRefresh true when found deleted by another user (refresh).*/
    void blockWillBeDeleted(int blockID, boolean byRefresh);

    void chartWillBeDeleted(int chartID);

    void panelTemplateWillBeDeleted(int panelID);

    void corrTemplateWillBeDeleted(int corrschID);
}
