package ixtenix.legacy;

/**How a converted legacy panel becomes a panel template: always a new one,
 * or an existing similar template where there is one.*/
public enum LegacyChartPanelOption { NEW, SIMILAR }
