/*
 * Builds a hierarchical cluster tree over the parent group's samples and draws it as bracket
 * lines. Leaves sit at the parent's sample positions, and a join sits further right the less
 * similar its two clusters are. setData makes one taxon-count row per sample from the occurrences
 * that pass useOcc and the panel's filter, then turns each pair of rows into a similarity. It
 * merges clusters greedily, storing each join in order with the root last. draw and getObject only
 * read that join list and recompute coordinates from the parent's current sample positions and the
 * panel width.
 */
package ixtenix.panel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;

import model3.Smpdtl;
import model3.TaxonOcc;

import util.SB;
import util.SBException;

/**Dendrogram inner panel: a cluster tree joining the parent's samples by the similarity of their taxa
 * (those of the panel's filter), drawn across at the sample positions.*/
public class PanelDendrogram extends PanelTaxonBase {

    /**A leaf (sample index of the parent) or a join of two nodes at a similarity (0..1).*/
    private record Node(int leaf, Node left, Node right, double similarity, int size) {
    }

    /**The joins of the tree, the root last.*/
    private final List<Node> joins = new ArrayList<>();

    PanelDendrogram(PanelTaxonGroup parent, PanelTaxonOcc occ) {
        super(parent, occ);
    }

    PanelDendrogram(PanelTaxonGroup parent, PanelTaxonOcc occ, PanelTaxonOcc.Filter filter) {
        super(parent, occ, filter);
    }

    private PanelDendrogramProperties p() {
        return (PanelDendrogramProperties) getPanelTaxonOcc().getProperties();
    }

    @Override
    PanelTaxonPropertiesBase getPanelTaxonProperties() {
        return p();
    }

    /**@return y of a node from the top of the data area: leaves at the parent's sample positions.*/
    private float getY(Node node) {
        // A join sits halfway between its two children, found recursively down to the leaves.
        return node.leaf >= 0 ? parent.getSamplePosition(node.leaf) : (getY(node.left) + getY(node.right)) / 2;
    }

    /**@return x of a node from the panel's left: leaves at 0.3, similarity 1 at 1.3, 0 at the right edge.*/
    private float getX(Node node, BlockProperties bp) {
        // Similarity 1 maps to x = 1.3 and similarity 0 to width - 0.5. For width 20, a similarity
        // of 0.6 gives 1.3 + 18.2 * 0.4 = 8.58.
        return node.leaf >= 0 ? 0.3f : 1.3f + (getWidth(bp) - 1.8f) * (float) (1 - node.similarity);
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey, HashSet<CorrelationPoint> eventLines,
            List<String> overplotStackSubHeaders, float headerKeyHeight) {
        float y0 = y + getPanelHeaderHeight(cp, mode);
        // Only the block's own properties count as the first or only section, and only that
        // section gets the sub-header.
        boolean firstOrOnly = bp == getBlock().getProp();
        if (mode != Chart.Mode.NO_HEADER && firstOrOnly) {
            drawSubHeader(g, x, x + getWidth(bp), y, cp, bp, "Similarity 1 - 0");
        }
        // Other sections clip from the scaled depth of their minimum (or of their maximum when not
        // normal), for the section's height.
        g.setClip(x, y0 + (firstOrOnly ? 0 : getBlock().scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax())),
                getWidth(bp), bp.getHeight());
        try {
            g.setColor(cp.foreground);
            g.setStroke(0.1f);
            for (Node n : joins) {
                float xn = x + getX(n, bp), ya = y0 + getY(n.left), yb = y0 + getY(n.right);
                g.drawLine(x + getX(n.left, bp), ya, xn, ya);
                g.drawLine(x + getX(n.right, bp), yb, xn, yb);
                g.drawLine(xn, ya, xn, yb);
            }
        } finally {
            // The clip is cleared in finally, so a failure while drawing does not leave it set for
            // later panels.
            g.clearClip();
        }
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p().width;
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (Node n : joins) {
            float ya = getY(n.left), yb = getY(n.right);
            // A hit is a point within one screen unit across of a join's vertical line, and within
            // half a unit beyond its ends.
            if (Math.abs(x - getX(n, bp)) < 1 / zoom && y >= Math.min(ya, yb) - 0.5f && y <= Math.max(ya, yb) + 0.5f) {
                return n.size + " samples joined at similarity " + SB.floatString(n.similarity, 2);
            }
        }
        return null;
    }

    /**Clusters the parent's analyses by average linkage (UPGMA) on Bray-Curtis similarity of their counts of the
     * taxa shown (presence/absence: the Sorensen similarity).*/
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {
        joins.clear();
        int n = parent.getnSamples();
        // Fewer than two samples give no joins.
        if (n < 2) {
            return;
        }
        List<Map<Integer, Double>> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<Integer, Double> row = new HashMap<>();
            Smpdtl d = parent.plotSmpdtl[i];
            // A missing analysis gives an empty row.
            for (TaxonOcc o : d != null ? d.getOccurUnsorted() : List.<TaxonOcc>of()) {
                if (useOcc(o) && inFilter(o)) {
                    // Counts of the same taxon add up, each counting at least 1. With
                    // presenceOnly, each taxon present scores 1.
                    row.merge(o.getSpecID(), p().presenceOnly ? 1.0 : Math.max(1, o.getTotalCount()),
                            (a, b) -> p().presenceOnly ? 1.0 : a + b);
                }
            }
            rows.add(row);
        }
        boolean demo = getBlock().getWell() == null;
        double[][] sim = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Without a well, similarity falls off with index distance: for 4 samples, samples
                // 0 and 3 get 1 - 3/4 = 0.25.
                sim[i][j] = sim[j][i] = demo ? 1 - Math.abs(i - j) / (double) n : similarity(rows.get(i), rows.get(j));
            }
        }
        List<Node> clusters = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each sample starts as its own single-leaf cluster.
            clusters.add(new Node(i, null, null, 1, 1));
        }
        while (clusters.size() > 1) {
            // The search starts at pair (0, 1) and moves only on a strictly greater similarity, so
            // ties keep the earliest pair.
            int a = 0, b = 1;
            for (int i = 0; i < clusters.size(); i++) {
                for (int j = i + 1; j < clusters.size(); j++) {
                    if (sim[i][j] > sim[a][b]) {
                        a = i;
                        b = j;
                    }
                }
            }
            // Because b is always greater than a, removing b below leaves index a pointing at the
            // new join.
            Node na = clusters.get(a), nb = clusters.get(b), join = new Node(-1, na, nb, sim[a][b], na.size + nb.size);
            joins.add(join);
            // the joined cluster replaces a, with size-weighted average similarities; b is removed
            for (int k = 0; k < clusters.size(); k++) {
                // For example, if a has size 2 and similarity 0.8 to k, and b has size 1 and
                // similarity 0.5 to k, the join gets (1.6 + 0.5) / 3 = 0.7.
                sim[a][k] = sim[k][a] = (sim[a][k] * na.size + sim[b][k] * nb.size) / join.size;
            }
            clusters.set(a, join);
            clusters.remove(b);
            // Moves the rows after b up by one to drop row b.
            for (int k = b; k < clusters.size(); k++) {
                sim[k] = sim[k + 1];
            }
            for (int k = 0; k < clusters.size(); k++) {
                // Shifts the entries after column b in each remaining row left by one, to drop
                // column b.
                System.arraycopy(sim[k], b + 1, sim[k], b, n - b - 1);
            }
        }
    }

    private static double similarity(Map<Integer, Double> a, Map<Integer, Double> b) {
        double diff = 0, total = 0;
        Set<Integer> taxa = new HashSet<>(a.keySet());
        taxa.addAll(b.keySet());
        for (int t : taxa) {
            double va = a.getOrDefault(t, 0.0), vb = b.getOrDefault(t, 0.0);
            diff += Math.abs(va - vb);
            total += va + vb;
        }
        // Bray-Curtis similarity: a = {1: 3, 2: 1} and b = {1: 1, 3: 2} give diff 2 + 1 + 2 = 5
        // over a total of 7, so 1 - 5/7 ≈ 0.29. Two empty rows give 0.
        return total > 0 ? 1 - diff / total : 0;
    }

    /**@return whether the occurrence's taxon belongs to the panel's filter (group, group set, category or taxon).*/
    private boolean inFilter(TaxonOcc o) {
        // The synonymy scheme is passed only when the parent applies synonyms to groups; otherwise
        // 0 is passed.
        int syn = parent.p.applySynToGroups ? parent.p.synschID : 0;
        // Filters are checked in a fixed order (group, group set, category, taxon), and only the
        // first one set applies.
        if (getFilterGroup() != null) {
            return getFilterGroup().isMember(o.getSpecID(), syn);
        } else if (getFilterSet() != null) {
            return getFilterSet().isMember(o.getSpecID(), syn, true);
        } else if (getFilterCat() != null) {
            String mnem = o.getTaxon().getCatMnem().toUpperCase(), cat = getFilterCat().getMnemonic().toUpperCase();
            // Category mnemonics are compared ignoring case. With sub-categories included, any
            // mnemonic that starts with the filter's mnemonic matches.
            return getIncludeSubCats() ? mnem.startsWith(cat) : mnem.equals(cat);
        }
        // With no filter set, every occurrence passes.
        return getFilterSpec() == null || getFilterSpec().getSpecID() == o.getSpecID();
    }
}
