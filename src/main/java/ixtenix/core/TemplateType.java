package ixtenix.core;

/**A kind of template: PanelType, BlockType or CorrelationType (null stands
 * for chart templates).*/
public interface TemplateType {
}
