package model3;

import java.util.List;

/** IPS palaeo-bathymetry estimates down a well (table IPSBATHY well_id, depth, bath, bavg, blw, bno). */
public class IPSBathy {

    /** One estimate: depth (m), bathymetry, its average, lower weight and number of taxa used. */
    public static class IPSBathyDepth {
        private final double depth, bath, bavg;
        private final float blw;
        private final int bno;

        public IPSBathyDepth(double depth, double bath, double bavg, float blw, int bno) {
            this.depth = depth;
            this.bath = bath;
            this.bavg = bavg;
            this.blw = blw;
            this.bno = bno;
        }

        public double getDepth() {
            return depth;
        }

        public double getBath() {
            return bath;
        }

        public double getBavg() {
            return bavg;
        }

        public float getBlw() {
            return blw;
        }

        public int getBno() {
            return bno;
        }
    }

    private final List<IPSBathyDepth> depths;

    public IPSBathy(List<IPSBathyDepth> depths) {
        this.depths = depths;
    }

    /** The estimates ordered by depth. */
    public List<IPSBathyDepth> get() {
        return depths;
    }
}
