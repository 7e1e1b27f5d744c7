package ixtenix.core;

import ixtenix.panel.PanelProperties;

/**An update of one panel occurrence of a child block template: the new
 * occurrence, and (when the panel was edited locally) the panel template it
 * replaces and the new properties.*/
public record ChartPanelSnapshot(PanelOcc panelOcc, PanelTemplate oldTemplate, PanelProperties properties) {
}
