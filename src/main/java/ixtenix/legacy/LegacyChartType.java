package ixtenix.legacy;

/**Legacy (chart applet) charts drawn for one well, or kept as templates without a well.*/
public enum LegacyChartType { WELL, TEMPLATE }
