package ixtenix.tag;

import java.util.List;
import java.util.Objects;

import ixtenix.block.ChartBlockBase;
import ixtenix.core.Chart;

/**The stored form of a tag in a chart template (a CHTTAG row: chart_id,
 * block_no of the anchor block (-1 for none), props).*/
public class ChartTagTemplate {

    private final int chartID;
    private final int blockNo;
    private final String props;

    public ChartTagTemplate(int chartID, int blockNo, String props) {
        this.chartID = chartID;
        this.blockNo = blockNo;
        this.props = props;
    }

    public ChartTagTemplate(int chartID, ChartTag tag, Chart chart) {
        this(chartID, chart.getBlocks().indexOf(tag.getAnchorBlock()), tag.getProperties());
    }

    public int getBlockNo() {
        return blockNo;
    }

    public String getProps() {
        return props;
    }

    /**@return a tag for the chart, anchored to its block blockNo if present.*/
    public ChartTag createTag(Chart chart) {
        ChartTag tag = new ChartTag(props);
        List<ChartBlockBase> blocks = chart.getBlocks();
        if (blockNo >= 0 && blockNo < blocks.size()) {
            tag.setAnchorBlock(blocks.get(blockNo));
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChartTagTemplate t && chartID == t.chartID && blockNo == t.blockNo && props.equals(t.props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chartID, blockNo, props);
    }
}
