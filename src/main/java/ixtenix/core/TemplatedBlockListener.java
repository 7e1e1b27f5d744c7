package ixtenix.core;

/**Told when a chart's blocks are replaced from its template.*/
public interface TemplatedBlockListener {

    void blocksBlatted(Chart chart);
}
