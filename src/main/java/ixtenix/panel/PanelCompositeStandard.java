/*
 * Draws a composite standard's events as a panel column of a chart block, either vertically with
 * `draw` or horizontally with `drawHorz`, and finds the event under a mouse position for selection
 * and tooltips. `getEvents` loads the standard's events and filters them by the panel properties
 * and, optionally, by the block's well interpretations. `getChartObjects` turns each kept event
 * into one chart object per plotted y position. `addEvents` then merges consecutive same-type
 * events at nearly the same position into list objects. When `separate` is set, base events go to
 * `chartObjects2` and all others to `chartObjects`. `getObject` reads the
 * `movedPositions`/`symbolSizes` arrays index by index alongside those lists, so their order must
 * match.
 */
package ixtenix.panel;

import com.stratadata.model3.event.EventType;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.SchemeBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.data.ScaleConverter;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartObject;

import model3.CompositeStandard;
import model3.CompositeStandardEvent;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;

import org.apache.commons.lang3.StringUtils;

import util.SB;
import util.SBException;

/**
 * Displays composite standard.
 */
public class PanelCompositeStandard extends PanelEventsBase {

	/**
	 * Block the panel belongs to; it supplies the scale converter, the well(s) and the
	 * interpretation ID used for positioning and filtering.
	 */
	private final SchemeBlock block;

	/**
	 * Set only by the model constructor; the rest of the class reads the standard through
	 * `p.getCmpStd()` instead.
	 */
	private CompositeStandard cmpStd;

	/**
	 * Used for model
	 *
	 * @param c CompositeStandard
	 * @param sbdb SBdb
	 * @param block SchemeBlock
	 * @param props String settings
	 * @throws SQLException
	 * @throws SBException
	 */
	public PanelCompositeStandard(CompositeStandard c, SBdb sbdb, SchemeBlock block, String props) throws SQLException, SBException {
		super(null, null);
		cmpStd = c;
		this.block = block;

		// The settings string and the standard are wrapped in panel properties; events are loaded
		// eagerly when a standard is given.
		p = new PanelEventsProperties(props, sbdb, c, PanelType.CMPSTD);
		if (cmpStd != null) {
			cmpStd.loadEvents();
		}
	}

	/**
	 * Used for view
	 *
	 * @param template PanelTemplate
	 * @param occ PanelOcc
	 * @param block SchemeBlock
	 */
	public PanelCompositeStandard(PanelTemplate template, PanelOcc occ, SchemeBlock block) {
		// A missing occurrence is replaced by a new `PanelOcc` built from the template ID; the
		// template's properties must be `PanelEventsProperties` or the cast below throws.
		super(template, occ != null ? occ : new PanelOcc(template.getID()));
		this.block = block;
		p = (PanelEventsProperties) template.getProperties();
	}

	/**
	 * @return CompositeStandard
	 */
	public CompositeStandard getStd() {
		return this.p.getCmpStd();
	}

	/**
	 * @param x mouse x position (pixel)
	 * @param y mouse y position (pixel)
	 * @param cp ChartProperties
	 * @param bp BlockProperties
	 * @param zoom zoom factor
	 * @return CompositeStandardEvent at the position, or null
	 */
	@Override
	public Object getObject(final float x, final float y, final ChartProperties cp, final BlockProperties bp, final float zoom) {
		// No positions have been laid out yet, so nothing can be hit.
		if (movedPositions == null) {
			return null;
		}

		// Hit tolerance above each symbol, in drawing units; it shrinks as zoom grows, e.g. zoom 2
		// gives 1.25.
		final float BRACKET = 2.5f / zoom;
		// With separate columns, a click in the right half of the panel searches the base-event
		// list.
		final boolean list2 = this.separate && x > (this.getWidth(bp) / 2);

		int i = 0;
		for (final Iterator<ChartObject> it = (list2 ? this.chartObjects2 : this.chartObjects).iterator(); it.hasNext();) {
			final ChartObject chartObject = it.next();
			// `i` advances in step with the iterator, so the position and size arrays must be in
			// the same order as the chosen list.
			final float yPos = list2 ? this.movedPositions2[i] : this.movedPositions[i];
			final float symbolSize = list2 ? this.symbolSizes2[i] : this.symbolSizes[i];

			// separator must be big enough to differentiate between base and mid / top
			// top and mid events are always separate
			// base can be separate or not
			// this routine returns correct first component
			if (y > yPos - BRACKET && y < yPos + symbolSize) {
				// Every object here holds a list, because `addEvents` always wraps events in
				// groups.
				final List list = (List) chartObject.getO();
				if (list.size() == 1) {
					return list.get(0);
				} else {
					// A click inside the bracket above the symbol selects the first event of the
					// group.
					if (y < yPos) {
						return list.get(0);
					}
					// The symbol height is split evenly between grouped events. For example, size
					// 6 with 3 events gives rows of 2, and y = yPos + 3 picks row 1. A y exactly
					// on a row boundary matches no row and falls through to the last event.
					final float rowHeight = symbolSize / list.size();
					for (int j = 0; j < list.size(); j++) {
						if (y > yPos + (j * rowHeight) && y < yPos + ((j + 1) * rowHeight)) {
							return list.get(j);
						}
					}
					// below the last row: return the last event
					return list.get(list.size() - 1);
				}
			}
			i++;
		}
		return null;
	}

	@Override
	public String toString() {
		if (p == null) {
			return "Composite Standard";
		} else {
			// p.getCmpStd can be null
			return "Composite Standard" + (p.getCmpStd() != null ? " - " + p.getCmpStd().getName() : "");
		}
	}

	@Override
	public String getTooltip(final float x, final float y, final ChartProperties cp, final BlockProperties bp, final float zoom) {
		final Object event = this.getObject(x, y, cp, bp, zoom);
		if (event != null) {
			// `getObject` returns list elements, which are `CompositeStandardEvent`s, so this cast
			// holds for any hit.
			return ((CompositeStandardEvent) event).toString(true, true, true, false, false);
		} else {
			return null;
		}
	}

	@Override
	public synchronized float draw(final SBGraphics g, final float x, float y, final ChartProperties cp, final BlockProperties bp,
			final Chart.Mode mode,
			final EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
		// Vertical divider between the event column and the comments column, spanning the block
		// height below the header.
		if (p.showCommentsColumn) {
			g.setColor(Color.BLACK);
			g.drawLine(x + this.p.columnWidth,
					y + this.getPanelHeaderHeight(cp, mode), x + this.p.columnWidth,
					y + this.getPanelHeaderHeight(cp, mode) + bp.getHeight());
		}
		final float fontSize = cp.getFontSize(p.fontSize);
		g.setFont(cp.font, Font.PLAIN, fontSize);
		g.setStroke(.1f);

		try {
			setData(cp, bp, null, g);

			// Both lists are walked in one pass, first `chartObjects`, then `chartObjects2`.
			List<ChartObject> compositeList = new LinkedList<>();
			compositeList.addAll(this.chartObjects);
			if (this.chartObjects2 != null) {
				compositeList.addAll(this.chartObjects2);
			}

			// Separate counters because, with separate columns, base groups index the second set
			// of positions while all other groups index the first; without separation every group
			// uses `otherIndex`.
			int otherIndex = 0;
			int baseIndex = 0;

			for (Iterator<ChartObject> it = compositeList.iterator(); it.hasNext();) {
				final ChartObject chartObject = it.next();
				final List<CompositeStandardEvent> events = (List<CompositeStandardEvent>) chartObject.getO();

				// The first event's type stands for the whole group, since `addEvents` only groups
				// events of one type.
				final EventType type = events.get(0).getType();

				this.drawEvents(g, cp, mode, x, y, this.separate && type == EventType.BASE ? baseIndex : otherIndex, chartObject, bp.getUnits(),
						cLines.get(CorrelationType.EVENT));

				if (this.separate && type == EventType.BASE) {
					baseIndex++;
				} else {
					otherIndex++;
				}
			}
		} catch (Exception e) {
			// Any failure while laying out or drawing is handed to `handleException`; the panel
			// still returns its right edge.
			this.handleException(g, x, y, cp, bp, e);
		}

		g.setColor(Color.BLACK);

		// Returns the x where the next panel starts.
		return x + p.panelWidth();
	}

	@Override
	protected String getCaption() {
		// An explicit occurrence caption wins over the standard's name, with a placeholder when
		// neither exists.
		if (this.getPanelOcc() != null && this.getPanelOcc().getCaption() != null) {
			return this.getPanelOcc().getCaption();
		} else if (this.p.getCmpStd() != null) {
			return this.p.getCmpStd().getName();
		} else {
			return "<No Composite Standard>";
		}
	}

	@Override
	public float drawHorz(final SBGraphics g, final float x, final float y, final ChartProperties cp, final BlockProperties bp) {
		// Without a standard the horizontal panel takes no height.
		if (p.getCmpStd() == null) {
			return 0;
		}

		g.setColor(cp.foreground);
		g.setStroke(.1f);
		if (p.showCommentsColumn) {
			// Horizontal divider for the comments band, drawn from `x` to the x of the right-hand
			// age limit.
			g.drawLine(x, y + p.commentsColumnWidth, x + getXPos(bp.getAgeLeftToRight() ? bp.getMax() : bp.getMin(), bp), y + p.commentsColumnWidth);
		}

		final float fontSize = cp.getFontSize(p.fontSize);
		// `eventIndent` scales with the font, e.g. font size 8 gives 42.
		final float ageIndent = 4, eventIndent = 5.25f * fontSize;

		g.setColor(cp.foreground);
		g.setFont(cp.font, Font.PLAIN, fontSize);
		// In horizontal layout `panelWidth` serves as the panel height, so `yBase` is the panel's
		// bottom edge.
		final float yBase = y + p.panelWidth();

		try {
			// First pass: draw a tick for every event inside the block's age range and collect a
			// label x for it, shifted by the event type offset.
			Iterator it = getEvents(bp.getAgeLeftToRight()).iterator();

			List<Float> positions = new LinkedList<>();
			while (it.hasNext()) {
				final CompositeStandardEvent event = (CompositeStandardEvent) it.next();

				final float age = (float) p.getCmpStd().getAge(event.getCSU());

				// events can be outside of block
				if (age >= bp.getMin() && age <= bp.getMax()) {
					final float xPos = getXPos(age, bp) + x;
					g.drawLine(xPos, yBase, xPos, yBase - 1);
					// label position, offset by event type
					final float offset = getEvTypeOffset(event.getType(), fontSize);
					positions.add(xPos + offset);
				}
			}

			// One slot per in-range event, in the same order as the events, so the second pass can
			// index it with its own counter.
			final float[] movedPositionsStd = new float[positions.size()];

			if (!positions.isEmpty()) {
				for (int i = 0; i < positions.size(); i++) {
					movedPositionsStd[i] = positions.get(i);
				}
				float hPosition;
				float lPosition;
				// The x limits for spreading labels follow the age direction so that `hPosition`
				// always comes from one fixed end of the age range.
				if (bp.getAgeLeftToRight()) {
					hPosition = getXPos(bp.getMin(), bp) + x;
					lPosition = getXPos(bp.getMax(), bp) + x;
				} else {
					hPosition = getXPos(bp.getMax(), bp) + x;
					lPosition = getXPos(bp.getMin(), bp) + x;
				}
				moveSamplePositions(movedPositionsStd.length, movedPositionsStd, fontSize, hPosition, lPosition);
			}

			// Second pass: events are fetched again and the same range test is applied, so `i`
			// stays aligned with `movedPositionsStd`.
			it = getEvents(bp.getAgeLeftToRight()).iterator();
			int i = 0;
			Color colour = cp.foreground;

			while (it.hasNext()) {
				final CompositeStandardEvent event = (CompositeStandardEvent) it.next();
				final float age = (float) p.getCmpStd().getAge(event.getCSU());
				if (age >= bp.getMin() && age <= bp.getMax()) {
					final float xPos = getXPos(age, bp) + x;
					g.setColor(getEventColor(event, cp));

					// Removing the type offset gives the label's anchor x; a leader runs from the
					// tick to it.
					final float movedPosition = movedPositionsStd[i] - getEvTypeOffset(event.getType(), fontSize);
					g.drawLine(xPos, yBase - 1, movedPosition, yBase - 2);

					float[] xP = new float[3];
					float[] yP = new float[3];
					xP[0] = movedPosition;
					// The marker triangle has its apex at `yBase - 2` and its base one unit
					// higher, at `yBase - 3`.
					yP[1] = yP[2] = yBase - 2 - 1;
					yP[0] = yBase - 2;

					// Event types 'L' and 'F' get half triangles that point in opposite
					// directions, flipped by the age direction; other types get a symmetric
					// triangle 1.2 units wide.
					if (event.getEvType() == 'L') {
						xP[1] = movedPosition + (bp.getAgeLeftToRight() ? -.6f : .6f);
						xP[2] = movedPosition;
					} else if (event.getEvType() == 'F') {// First
						xP[1] = movedPosition + (bp.getAgeLeftToRight() ? .6f : -.6f);
						xP[2] = movedPosition;
					} else {
						xP[1] = movedPosition - .6f;
						xP[2] = movedPosition + .6f;
					}

					g.fillPolygon(xP, yP, 3, colour);
					final String eventName = p.showType ? event.toStringName() : event.getName();

					if (p.showDepths) {
						// The age is rounded to two decimals when depths are shown.
						g.drawStringVertical("" + SB.round(age, 2),
								movedPositionsStd[i],
								yBase - ageIndent,
								yBase - y - ageIndent, false, false, true);
					}

					g.drawStringVertical(eventName, movedPositionsStd[i], yBase - eventIndent, p.columnWidth - eventIndent, false, false, true);

					// Comments are drawn in their own band, beyond the event-name column, only
					// when they are not blank.
					if (p.showCommentsColumn && StringUtils.isNotBlank(event.getComments())) {
						g.drawStringVertical(event.getComments(), movedPositionsStd[i], yBase - p.columnWidth - 2, p.commentsColumnWidth - 2, false, false, true);
					}
					i++;
				}
			}
		} catch (final SQLException e) {
			// SQL errors are logged and shown in a dialog; the panel height is still returned.
			Logger.getLogger(PanelCompositeStandard.class.getName()).log(Level.SEVERE, "Error loading events: ", e);
			JOptionPane.showMessageDialog(null, "Error loading events: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		return yBase - y;
	}

	@Override
	public int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
		// Sample rows are not supported by this panel.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@SuppressWarnings("unchecked")
	@Override
	List<ChartObject> getChartObjects(final ChartProperties cp) throws SQLException {
		final List<ChartObject> eventList = new LinkedList<ChartObject>();

		// Ages are converted with the scale converter of the block's well.
		final ScaleConverter scaleConverter = block.getScaleConverter(block.getWell());
		for (final CompositeStandardEvent event : getEvents(true)) {
			final double age = p.getCmpStd().getAge(event.getCSU());

			if (scaleConverter.isWithinPlottableRange(age, BlockProperties.ScaleType.AGE)) {
				// One age can map to several y positions, and each gets its own chart object.
				final float[] positions = this.block.scaleToAll(age, BlockProperties.ScaleType.AGE, scaleConverter);
				for (final float yPos : positions) {
					final ChartObject co = new ChartObject<CompositeStandardEvent>(event, yPos);
					// The plot name is the age multiplied by the chart's age-format multiplier.
					co.setPlotName("" + age * cp.ageFormat.getMultiplyer());
					eventList.add(co);
				}
			}
		}

		return eventList;
	}

	@Override
	void addEvents(final ChartProperties cp, final List<ChartObject> compositeList) throws SQLException {
		final List<ChartObject> compositeList2 = new LinkedList<ChartObject>();
		LinkedList<ChartObject> list = null;

		// Grouping consecutive events of the same type at (nearly) the same position, added as a list
		for (Iterator<ChartObject> itt = compositeList.iterator(); itt.hasNext();) {
			final ChartObject chartObject = itt.next();
			// Incoming objects must each hold a single event; grouping wraps them into lists.
			final CompositeStandardEvent event = (CompositeStandardEvent) chartObject.getO();

			if (list == null) {
				list = new LinkedList<ChartObject>();
				list.add(chartObject);
			} else {
				final CompositeStandardEvent lastEvent = (CompositeStandardEvent) list.getLast().getO();
				final float lastYpos = list.getLast().getyPos();
				// Each event is compared with the group's last member, so positions 10.00, 10.08
				// and 10.16 of one type chain into one group, while a type change or a gap of 0.1
				// or more starts a new group.
				if (event.getType() == lastEvent.getType() && Math.abs(chartObject.getyPos() - lastYpos) < 0.1) {
					list.add(chartObject);
				} else {
					compositeList2.add(compounder.createChartObject(list));
					list = new LinkedList<ChartObject>();
					list.add(chartObject);
				}
			}
		}
		// Flushes the final group; empty input adds nothing.
		if (list != null && !list.isEmpty()) {
			compositeList2.add(compounder.createChartObject(list));
		}

		for (final ChartObject co : compositeList2) {
			// With separation, base groups go to the second list and every other type to the
			// first.
			if (this.separate) {
				final EventType type = ((CompositeStandardEvent) ((List) co.getO()).get(0)).getType();
				if (type == EventType.BASE) {
					this.chartObjects2.add(co);
				} else {
					this.chartObjects.add(co);
				}
			} else {
				this.chartObjects.add(co);
			}
		}
	}

	private class ChartObjectCompounder {

		/**
		 * Sorts a group's events by their natural order and places the group at the last member's
		 * position, with the last member's plot name.
		 */
		ChartObject createChartObject(final LinkedList<ChartObject> list) {
			final LinkedList<CompositeStandardEvent> events = new LinkedList<CompositeStandardEvent>();
			for (final ChartObject coEvent : list) {
				events.add((CompositeStandardEvent) coEvent.getO());
			}
			Collections.<CompositeStandardEvent>sort(events);
			final ChartObject listObject = new ChartObject<List<CompositeStandardEvent>>(events, list.getLast().getyPos());
			listObject.setPlotName(list.getLast().getPlotName());
			return listObject;
		}

	}

	private final ChartObjectCompounder compounder = new ChartObjectCompounder();

	@Override
	float gethPosition(ChartProperties cp, BlockProperties bp) throws SBException {
		// Top position is the scaled block minimum pushed down by half the font size.
		return block.scale(bp.getMin(), bp.getScaleType()) + cp.getFontSize(p.fontSize) / 2;
	}

	private List<CompositeStandardEvent> getEvents(final boolean ageLeftToRight) throws SQLException {
		if (this.p.getCmpStd() == null) {
			return new ArrayList<>();
		}
		// Events are reloaded on every call, so each drawing pass sees the stored standard's
		// current events.
		this.p.getCmpStd().loadEvents();
		List<CompositeStandardEvent> events = this.p.getCmpStd().getEventsByCSU(ageLeftToRight, true);
		Iterator<CompositeStandardEvent> it;
		for (it = events.iterator(); it.hasNext();) {
			final CompositeStandardEvent event = it.next();
			// An event is dropped when its discipline, category or event type is not selected, or
			// when its confidence value lies outside `minUnconfidence` to `maxUnconfidence`; both
			// bounds are inclusive.
			if (!this.p.plotEventDisc(event.getDisc())) {
				it.remove();
			} else if (!this.p.plotEventCategory(event.getEvent().getCatMnem())) {
				it.remove();
			} else if (!this.p.plotEventType(event.getEvType())) {
				it.remove();
			} else if (event.getConfidence().getDBint() > this.p.maxUnconfidence) {
				it.remove();
			} else if (event.getConfidence().getDBint() < this.p.minUnconfidence) {
				it.remove();
			}
		}

		// keep only events that also occur in the interpretations of the block's wells
		if (p.filter() && block.getWell() != null) {
			it = events.iterator();
			try {
				final LinkedList<WellInterp> interps = new LinkedList<WellInterp>();
				if (block.getWells() != null) {
					for (Well well : block.getWells()) {
						// One interpretation per well is taken, using the block's interpretation
						// ID.
						interps.add(well.getInterp(block.getInterpID()));
					}
				}
				events: while (it.hasNext()) {
					final CompositeStandardEvent e = it.next();
					for (WellInterp interp : interps) {
						for (WellEvent w : interp.getEvents()) {
							// A match needs both the same event ID and the same event type in some
							// well interpretation.
							if (w.getSbEvent().getEvID() == e.getEvID() && w.getTypeObj() == e.getType()) {
								continue events; // yes, found it
							}
						}
					}
					it.remove();
				}
			} catch (SBException sbe) {
				// On `SBException` the stack trace is printed and the partly filtered list is
				// returned.
				sbe.printStackTrace();
			}
			return events;
		}
		return events;
	}

	/**
	 * Same result as `getStd`.
	 */
	public CompositeStandard getCmpStd() {
		return p.getCmpStd();
	}

	@Override
	public SchemeBlock getBlock() {
		return block;
	}
}
