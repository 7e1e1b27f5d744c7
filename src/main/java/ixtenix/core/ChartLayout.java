/*
 * Holds the computed geometry of one chart (positions of blocks, block captions, header and key,
 * the header width, and the widths of the blank gaps between columns), plus static helpers that
 * adjust or derive that geometry. The translator factories pick, from the header or key
 * orientation and the horizontal and vertical chart modes, a Consumer that edits a layout's
 * headerPos, headerWidth or keyPos in place, or return null when nothing changes.
 * translateBlockPos and translateToBlockPos move a position by the same vertical offset in
 * opposite directions. getColumns groups blocks into columns, and calcBlankPanels sizes the gaps
 * between neighbouring columns.
 */
package ixtenix.core;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.MapBlock;

import model3.Well;

/**
 * Calculates positions of items in a chart's layout.
 */
class ChartLayout {
    static final float HALF_LINE = 0.2f;
    /**
     * Width and height start at -1 rather than 0.
     */
    float chartWidth = -1;
    float chartHeight = -1;
    float[] blankPanelWidths;
    Position[] blockPositions;
    Position[] blockCaptionPositions;
    Position headerPos;
    float headerWidth;
    /**
     * Null means the chart has no key; keyHeight and the key translators depend on this.
     */
    KeyLayout keyPos;

    record Position(float x, float y) {}

    record KeyLayout(Position pos, float w, float h) {}

    /**
     * Returns 0 when there is no key, so callers can add the result without a null check.
     */
    float keyHeight() {
        return keyPos != null ? keyPos.h : 0;
    }

    float[] blockXpositions() {
        // Copies the x values into a new array of the same length. Throws if blockPositions or any
        // of its entries is null.
        float[] xpos = new float[blockPositions.length];
        for (int i = 0; i < xpos.length; i++) {
            xpos[i] = blockPositions[i].x;
        }
        return xpos;
    }

    float[] blockYpositions() {
        // Same as blockXpositions, but for the y values.
        float[] ypos = new float[blockPositions.length];
        for (int i = 0; i < ypos.length; i++) {
            ypos[i] = blockPositions[i].y;
        }
        return ypos;
    }

    /**
     * Get a consumer that will translate a header object in a chart layout
     * based on the header orientation and chart modes
     */
    static Consumer<ChartLayout> getHeaderTranslator(ChartLayout l, PanelWellHeader.Orientation headerOrientation,
                                                     Chart.Mode hMode,
                                                     Chart.Mode vMode,
                                                     float margin,
                                                     float rowHeaderWidth,
                                                     float headerHeight) {
        // Removes the header completely; later code must treat a null headerPos as no header.
        Consumer<ChartLayout> no_header = cl -> {
            cl.headerPos = null;
        };
        Consumer<ChartLayout> shift_header_x_remove_margin = cl -> {
            // Position is an immutable record, so a new one is built. This fails if headerPos is
            // already null.
            cl.headerPos = new Position(cl.headerPos.x() - margin, cl.headerPos.y());
        };
        Consumer<ChartLayout> remove_row_header_width = cl -> {
            // Shrinks the header by the row header width minus the margin. For example,
            // rowHeaderWidth 50 and margin 10 make it 40 narrower.
            cl.headerWidth -= (rowHeaderWidth - margin);
        };
        Consumer<ChartLayout> shift_header_y_remove_header_height = cl -> {
            cl.headerPos = new Position(cl.headerPos.x(), cl.headerPos.y() - headerHeight);
        };

        // Switches on orientation, then hMode, then vMode. A null result means the layout is left
        // unchanged, so callers must null-check before calling accept. For a TOP header, hMode
        // NORMAL and HEADER_ONLY behave the same way.
        Consumer<ChartLayout> headerTranslator = switch (headerOrientation) {
            case TOP ->
                    switch (hMode) {
                        case NORMAL, HEADER_ONLY ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_header;
                                    // With vMode NO_HEADER the header moves left by the margin and
                                    // loses width. The two steps touch different fields, so their
                                    // order does not matter.
                                    case NO_HEADER -> shift_header_x_remove_margin.andThen(remove_row_header_width);
                                };
                        case NO_HEADER -> no_header;
                    };
            case BOTTOM ->
                    switch (hMode) {
                        case NORMAL ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_header;
                                    case NO_HEADER -> shift_header_x_remove_margin.andThen(remove_row_header_width);
                                };
                        case HEADER_ONLY -> no_header;
                        // With hMode NO_HEADER a bottom header keeps its row but its y drops by
                        // headerHeight. A vMode of NO_HEADER also applies the x shift and the
                        // width cut.
                        case NO_HEADER ->
                                switch (vMode) {
                                    case NORMAL -> shift_header_y_remove_header_height;
                                    case HEADER_ONLY -> no_header;
                                    case NO_HEADER -> shift_header_y_remove_header_height.andThen(shift_header_x_remove_margin).andThen(remove_row_header_width);
                                };
                    };
        };
        return headerTranslator;
    }

    static Consumer<ChartLayout> getKeyTranslator(ChartLayout l, PanelKey.Orientation keyOrientation,
                                                  Chart.Mode hMode,
                                                  Chart.Mode vMode,
                                                  float margin,
                                                  float rowHeaderWidth,
                                                  float headerHeight) {
        // Removes the key, which makes keyHeight return 0.
        Consumer<ChartLayout> no_key = cl -> cl.keyPos = null;
        Consumer<ChartLayout> shift_x_by_margin = cl -> {
            // KeyLayout is immutable, so each step rebuilds it and keeps the other components.
            // Every step except no_key needs a non-null keyPos.
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x() - margin, cl.keyPos.pos().y()),
                    cl.keyPos.w(), cl.keyPos.h());
        };
        Consumer<ChartLayout> shift_x_remove_row_header = cl -> {
            // Shifts x by the full rowHeaderWidth, not by the margin. Only the RIGHT orientation
            // uses this.
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x() - rowHeaderWidth, cl.keyPos.pos().y()),
                    cl.keyPos.w(), cl.keyPos.h());
        };
        Consumer<ChartLayout> remove_row_header_width = cl -> {
            // Narrows the key by rowHeaderWidth minus margin, the same amount the header loses.
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x(), cl.keyPos.pos().y()),
                    cl.keyPos.w() - rowHeaderWidth + margin, cl.keyPos.h());
        };
        Consumer<ChartLayout> shift_y_by_margin = cl -> {
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x(), cl.keyPos.pos().y() - margin),
                    cl.keyPos.w(), cl.keyPos.h());
        };
        Consumer<ChartLayout> shift_y_remove_header_height = cl -> {
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x(), cl.keyPos.pos().y() - headerHeight),
                    cl.keyPos.w(), cl.keyPos.h());
        };
        Consumer<ChartLayout> remove_header_height = cl -> {
            // Makes the key shorter by headerHeight minus margin. For example, headerHeight 30 and
            // margin 10 make it 20 shorter.
            cl.keyPos = new KeyLayout(new Position(cl.keyPos.pos().x(), cl.keyPos.pos().y()),
                    cl.keyPos.w(), cl.keyPos.h() - headerHeight + margin);
        };

        // Uses the same nesting as the header translator, with LEFT and RIGHT added. Null again
        // means leave the key as it is.
        Consumer<ChartLayout> keyTranslator = switch (keyOrientation) {
            case TOP ->
                    switch (hMode) {
                        case NORMAL, HEADER_ONLY ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> shift_x_by_margin.andThen(remove_row_header_width);
                                };
                        case NO_HEADER -> no_key;
                    };
            case BOTTOM ->
                    switch (hMode) {
                        case NORMAL ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> shift_x_by_margin.andThen(remove_row_header_width);
                                };
                        // A bottom key is always removed in HEADER_ONLY, whatever vMode is.
                        case HEADER_ONLY ->
                                switch (vMode) {
                                    case NORMAL -> no_key;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> no_key;
                                };
                        case NO_HEADER ->
                                switch (vMode) {
                                    case NORMAL -> shift_y_remove_header_height;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> shift_y_remove_header_height.andThen(shift_x_by_margin).andThen(remove_row_header_width);
                                };
                    };
            // A LEFT key is kept only when vMode is NORMAL and hMode is not HEADER_ONLY. With
            // hMode NO_HEADER its y drops by the margin.
            case LEFT ->
                    switch (hMode) {
                        case NORMAL ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> no_key;
                                };
                        case HEADER_ONLY -> no_key;
                        case NO_HEADER ->
                                switch (vMode) {
                                    case NORMAL -> shift_y_by_margin;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> no_key;
                                };
                    };
            // For a RIGHT key, vMode NO_HEADER moves it left by the whole row header width and
            // keeps its width. hMode NO_HEADER lowers y by the margin and cuts the height.
            case RIGHT ->
                    switch (hMode) {
                        case NORMAL ->
                                switch (vMode) {
                                    case NORMAL -> null;
                                    case HEADER_ONLY -> no_key;
                                    case NO_HEADER -> shift_x_remove_row_header;
                                };
                        case HEADER_ONLY -> no_key;
                        case NO_HEADER ->
                                switch (vMode) {
                                    case NORMAL -> shift_y_by_margin.andThen(remove_header_height);
                                    case HEADER_ONLY -> no_key;
                                    // These steps edit y, h and x separately, so the order of the
                                    // chain does not change the result.
                                    case NO_HEADER -> shift_y_by_margin.andThen(remove_header_height).andThen(shift_x_remove_row_header);
                                };
                    };
        };
        return keyTranslator;
    }

    /**
     * Subtracts the vertical offset from translateY. With vMode NO_HEADER it also moves x left by
     * the margin.
     */
    static Position translateBlockPos(Position pos, Chart.Mode vMode, Chart.Mode hMode, ChartProperties cp) {
        // Passing the operation lets translateY compute one offset for both directions.
        BiFunction<Float, Float, Float> subtraction = (a, b) -> a - b;
        float ty = translateY(pos.y, hMode, cp, subtraction);
        if (vMode == Chart.Mode.NO_HEADER) {
            return new Position(pos.x - cp.margin, ty);
        }
        return new Position(pos.x, ty);
    }

    /**
     * Adds the vertical offset from translateY. With vMode NO_HEADER it moves x right by
     * rowHeaderWidth.
     */
    static Position translateToBlockPos(Position pos, Chart.Mode vMode, Chart.Mode hMode, ChartProperties cp, float rowHeaderWidth) {
        BiFunction<Float, Float, Float> addition = (a, b) -> a + b;
        float ty = translateY(pos.y, hMode, cp, addition);
        if (vMode == Chart.Mode.NO_HEADER) {
            return new Position(pos.x + rowHeaderWidth, ty);
        }
        return new Position(pos.x, ty);
    }

    /**
     * Changes y only when hMode is NO_HEADER. It applies the margin, then the header height if the
     * header is on TOP, then the key height if the key is on TOP. For example, y 200, margin 10,
     * header 30 and key 20 give 140 with subtraction and 260 with addition. Absent or non-top
     * headers and keys add nothing.
     */
    private static float translateY(float y, Chart.Mode hMode, ChartProperties cp, BiFunction<Float, Float, Float> operation) {
        if (hMode == Chart.Mode.NO_HEADER) {
            float ty = operation.apply(y, cp.margin);
            if (cp.header != null && cp.header.orientation == PanelWellHeader.Orientation.TOP) {
                ty = operation.apply(ty, cp.header.height);
            }
            if (cp.key != null && cp.key.orientation == PanelKey.Orientation.TOP) {
                ty = operation.apply(ty, cp.key.height);
            }
            return ty;
        }
        return y;
    }

    static Position translateBlockCaptionPos(Position pos, Chart.Mode vMode, Chart.Mode hMode, boolean blockCapTop, float margin, float headerHeight) {
        Position p = null;
        // A null result means no caption. In vertical HEADER_ONLY mode every caption is dropped.
        if (vMode == Chart.Mode.HEADER_ONLY) {
            return null;
        }
        if (blockCapTop) {
            p = switch(hMode) {
                case NORMAL, HEADER_ONLY -> pos;
                case NO_HEADER -> null;
            };
        } else {
            // Captions below the block are kept in NORMAL, dropped in HEADER_ONLY, and raised by
            // headerHeight in NO_HEADER.
            p = switch(hMode) {
                case NORMAL -> pos;
                case HEADER_ONLY -> null;
                case NO_HEADER -> new Position(pos.x(), pos.y() - headerHeight);
            };
        }
        // Any caption that survives moves left by the margin when vMode is NO_HEADER.
        if (p != null && vMode == Chart.Mode.NO_HEADER) {
            return new Position(p.x() - margin, p.y());
        }
        return p;
    }

    static float[] calcBlankPanels(ChartProperties cp, List<BlockColumn> columns) {
        // There is one gap per pair of neighbouring columns, so fewer than two columns give an
        // empty array.
        if (columns.size() < 2) {
            return new float[0];
        }
        float[] blankPanels = new float[columns.size() - 1];
        // In fixed mode every gap is exactly cp.blankPanel.
        if (!cp.blankPanelRelative) {
            for (int i = 0; i < blankPanels.length; i++) {
                blankPanels[i] = cp.blankPanel;
            }
            return blankPanels;
        }
        for (int i = 0; i < columns.size() - 1; i++) {
            BlockColumn col1 = columns.get(i);
            BlockColumn col2 = columns.get(i + 1);
            Well well1 = col1.getSingleWell();
            if (well1 == null || well1.getHeader().getLat_dec() == null || well1.getHeader().getLong_dec() == null) {
                // The slot stays at its default 0 when either column gives no well or lacks
                // coordinates.
                continue;
            }
            Well well2 = col2.getSingleWell();
            if (well2 == null || well2.getHeader().getLat_dec() == null || well2.getHeader().getLong_dec() == null) {
                continue;
            }
            double latSq = Math.pow(Math.abs(well1.getHeader().getLat_dec().doubleValue() - well2.getHeader().getLat_dec().doubleValue()), 2);
            double longSq = Math.pow(Math.abs(well1.getHeader().getLong_dec().doubleValue() - well2.getHeader().getLong_dec().doubleValue()), 2);
            // This is a straight-line distance in decimal degrees, with latitude and longitude
            // weighted equally.
            double dist = Math.sqrt(latSq + longSq);
            // Two wells at identical coordinates also give 0, and are later treated the same as a
            // skipped pair.
            blankPanels[i] = (float) dist;
        }
        // mean of the non-zero distances
        float mean = 0;
        int count = 0;
        for (float val : blankPanels) {
            if (val > 0) {
                mean += val;
                count += 1;
            }
        }
        // When no pair has a usable distance, every gap falls back to the fixed width.
        if (count == 0) {
            for (int i = 0; i < blankPanels.length; i++) {
                blankPanels[i] = cp.blankPanel;
            }
            return blankPanels;
        }
        mean /= count;
        // Scales the distances so that their mean maps to cp.blankPanel. For example, blankPanel
        // 10 and distances 1, 3 and 0 give mean 2 and factor 5, so 5, 15, then 10 for the zero.
        float scaleFactor = cp.blankPanel / mean;
        for (int i = 0; i < blankPanels.length; i++) {
            if (blankPanels[i] == 0) {
                blankPanels[i] = cp.blankPanel;
            } else {
                blankPanels[i] *= scaleFactor;
                // Caps a scaled gap at five times the base width.
                if (blankPanels[i] > cp.blankPanel * 5) {
                    blankPanels[i] = cp.blankPanel * 5;
                } else if (blankPanels[i] < 0) {
                    blankPanels[i] = 0;
                }
            }
            // Applies a floor of one fifth of the base width to every gap, including those filled
            // with the fallback.
            blankPanels[i] = Math.max(blankPanels[i], cp.blankPanel / 5);
        }
        return blankPanels;
    }

    static List<BlockColumn> getColumns(List<ChartBlockBase> blocks) {
        // Keeps the order of the blocks. Each ChartBlock gets its own column, and a run of
        // consecutive MapBlocks shares one MapColumn. Blocks of other types are ignored.
        List<BlockColumn> columns = new LinkedList<>();
        blocks.forEach(block -> {
            if (block instanceof ChartBlock cb) {
                ChartBlockColumn col = new ChartBlockColumn(cb);
                columns.add(col);
            } else if (block instanceof MapBlock mb) {
                // A MapBlock joins the last column only if that column is a MapColumn. After a
                // ChartBlock it starts a new MapColumn.
                if (!columns.isEmpty() && columns.get(columns.size() - 1) instanceof MapColumn mapColumn) {
                    mapColumn.add(mb);
                } else {
                    columns.add(new MapColumn(mb));
                }
            }
        });
        return columns;
    }

}
