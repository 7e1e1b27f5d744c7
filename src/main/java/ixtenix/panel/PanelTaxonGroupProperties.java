/*
 * Holds the settings of a grouped taxon chart panel: an ordered list of inner panels
 * (PanelTaxonOcc) and ten panel-level properties, each addressed by a row index. Inner panels form
 * stacks, where a non-overplot panel is followed by the overplot panels drawn on top of it. The
 * static helpers read this structure purely from list order, and add, move, remove and updateOcc
 * keep it consistent. Default panels of one type share a single properties object, so an edit to
 * one reaches all of them; copy() rebuilds that sharing and updateOcc switches a panel between
 * shared and private properties. Panel-level values go through getProperty/setProperty, are parsed
 * from a pipe-separated string in the constructor and are written back in the same field order by
 * getPropertiesString.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.analysis.SpeciesType;
import com.stratadata.model3.well.sample.SampleType;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import model3.SBdb;
import model3.SynonymScheme;
import model3.TxGroupSet;

import org.apache.commons.lang3.StringUtils;

import util.SB;

public class PanelTaxonGroupProperties extends PanelProperties {

	private static final Logger LOGGER = Logger.getLogger(PanelTaxonGroupProperties.class.getName());
	
	/**
	 * Rendering order of the inner panels. Each overplot panel belongs to the nearest non-overplot
	 * panel before it, so the order of this list is what defines each stack.
	 */
	private LinkedList<PanelTaxonOcc> innerPanels;
	
	public LinkedList<PanelTaxonOcc> getInnerPanels()
	{
		// Returns a copy of the list, so a caller that iterates it is not disturbed when
		// moveInnerPanel clears and rebuilds the list. The PanelTaxonOcc elements are the same
		// objects.
		return new LinkedList<PanelTaxonOcc>(innerPanels);
	}
	
	/**
	 * Builds a panel of the given type using the properties of the first existing default panel of
	 * that type, or the type's defaults if there is none. The panel is appended to the end of the
	 * list and returned.
	 */
	public final PanelTaxonOcc addInnerPanel(PanelTaxonType ptType)
	{
		PanelTaxonOcc newOcc = new PanelTaxonOcc(ptType, getDefaultProperties(ptType), true, false);

		// The new panel shares the current default properties, so make sure they are valid for it.
		for (int i = 0; i < newOcc.getProperties().getnProps(); i++)
		{
			String invalidString = verifyInnerPanelProperty(newOcc, i, newOcc.getProperties().getProperty(i));
			if (invalidString != null)
			{
				System.out.println("New inner panel property was invalid: "+invalidString);
				// Fall back to fresh, non-shared default properties
				newOcc.setIsDefault(false);
				newOcc.setPropertiesObj(PanelTaxonPropertiesBase.getDefaultProperties(newOcc.getType()));
				break;
			}
		}

		innerPanels.add(newOcc);
		return newOcc;
	}
	
	/**
	 * Appends an already configured panel as it is, without the property check that the other
	 * overload makes.
	 */
	public final void addInnerPanel(PanelTaxonOcc occ)
	{
		innerPanels.add(occ);
	}
	
	/**
	 * Finds the panel by identity. If the panel is a stack base, its overplots are first turned
	 * back into ordinary panels, so they are not silently attached to whichever base precedes them
	 * after the removal. Throws if the panel is absent.
	 */
	public void removeInnerPanel(PanelTaxonOcc occ)
	{
		for (ListIterator<PanelTaxonOcc> it = innerPanels.listIterator(); it.hasNext(); )
		{
			PanelTaxonOcc pto = it.next();
			if (pto == occ)
			{
				// Remove all overplotted dependencies
				if (isOverplotBase(innerPanels, occ))
				{
					// getOverplotted has to run before it.remove(): once the base has gone, the
					// panels after it no longer have this base to be found from. setOverplot does
					// not change the list's structure, so the iterator stays valid.
					for (PanelTaxonOcc overplotted : getOverplotted(innerPanels, occ))
					{
						overplotted.setOverplot(false);
					}
				}
				
				it.remove();
				return;
			}
		}
		throw new IllegalArgumentException("Attempt to remove PanelTaxonOcc which wasn't in PanelTaxonGroupProperties");
	}
	
	/**
	 * Shifts a panel one place left or right. It returns false, and leaves the list unchanged,
	 * when the move is not allowed. An overplot panel moves only within its own stack. A
	 * non-overplot panel carries its whole stack past the neighbouring stack.
	 */
	public boolean moveInnerPanel(PanelTaxonOcc occ, boolean left)
	{
		// innerPanelIndexOf throws IllegalStateException if occ is not in the list.
		int index = innerPanelIndexOf(occ);

		// If left, shuffle the panel to be rendered before the current panel
		if (left)
		{
			int newIndex = index-1;
			if (newIndex < 0)
				return false;
			// An overplot panel can't move left of its overplot base
			if (occ.isOverplot())
			{
				// Example: in [A, B, B1] with B1 an overplot of B, moving B1 left gives newIndex
				// 1, and baseIndex is also 1, so the move is refused because B1 would land before
				// its base.
				int baseIndex = innerPanelIndexOf(getOverplotBase(innerPanels, occ));
				if (newIndex <= baseIndex)
					return false;
			}
		}

		else
		{
			int newIndex = index+1;
			if (newIndex > innerPanels.size()-1)
				return false;

			// An overplot panel can't move out of the end of its stack
			if (occ.isOverplot() && !innerPanels.get(newIndex).isOverplot())
				return false;
			// An overplot base can't move right if its stack reaches the last inner panel
			if (isOverplotBase(innerPanels, occ))
			{
				// Walks the overplots that follow the base. If they run to the end of the list,
				// there is no next stack to swap with. Example: [A, A1, A2] with A moving right:
				// i=1 is an overplot, and i=2 is an overplot and also the last index, so the
				// method returns false.
				for (int i = newIndex; i < innerPanels.size(); i++)
				{
					// The stack ends here
					if (!innerPanels.get(i).isOverplot())
						break;
					// If, on our shuffle right, we reach the last inner panel then we need to abort
					if (i == innerPanels.size()-1)
						return false;
				}
			}
		}

		// Remove panels and reinsert at new index
		// Since overplots are always after an overplotted panel, we need to be a bit more
		// careful with our shuffling.
		// Instead of shuffling a single panel, we shuffle stacks.  A stack is a single
		// non-superimposed panel with all of its superimposed components.
			
		// Work out whether we have any superimposed panels at all
		boolean hasOverplotted = false;
		// With no overplot panels, every stack is a single panel, so the simple remove-and-insert
		// gives the same result as moving stacks.
		for (PanelTaxonOcc inner : innerPanels)
		{
			if (inner.isOverplot())
			{
				hasOverplotted = true;
				break;
			}
		}
		// If there are no superimposed panels OR we are moving an overplotted panel, do simple shuffle
		if (!hasOverplotted || occ.isOverplot())
		{
			// For an overplot panel, the checks above keep the target inside its stack, so a swap
			// with the neighbour is enough. Example: [A, A1, A2] with A2 moving left: remove index
			// 2, insert at 1, giving [A, A2, A1]. After remove(index), inserting at index+1 puts
			// occ after the panel that was originally next to it.
			PanelTaxonOcc removed = innerPanels.remove(index);
			assert removed == occ;
			innerPanels.add(left ? index-1 : index+1, occ);
		}

		// If we are shuffling non-superimposed panels...
		else
		{
			// First extract the stacks
			List<List<PanelTaxonOcc>> stacks = new ArrayList<>();
			List<PanelTaxonOcc> currentStack = new ArrayList<>();
			List<PanelTaxonOcc> theChosenStack = null; // The stack that contains the panel we shuffle

			// Build the stacks
			for (PanelTaxonOcc panel : innerPanels)
			{
				if (!panel.isOverplot() && !currentStack.isEmpty())
				{
					stacks.add(currentStack);
					// When we split out a new stack, check if it is the stack containing the selected panel
					if (currentStack.get(0) == occ)
						theChosenStack = currentStack;
					currentStack = new ArrayList<PanelTaxonOcc>();
				}
				currentStack.add(panel);
			}
			if (!currentStack.isEmpty())
				stacks.add(currentStack);
			// The final stack is added after the loop without the identity check. So when no
			// earlier stack matched, occ heads the last stack.
			if (theChosenStack == null)
			{
				assert currentStack.get(0) == occ;
				theChosenStack = currentStack;
			}
			
			// Move the stack
			index = stacks.indexOf(theChosenStack); // Obtain index from theChosenStack; leave our given index alone!
			stacks.remove(theChosenStack);
			stacks.add(left ? index-1 : index+1, theChosenStack);

			// Finally reconstruct innerPanels from stacks
			innerPanels.clear();
			for (List<PanelTaxonOcc> stack : stacks)
				innerPanels.addAll(stack);
		}

		return true;
	}
	
	/**
	 * Compares by identity, so a panel is found only as that same object, whatever
	 * PanelTaxonOcc.equals does.
	 */
	private int innerPanelIndexOf(PanelTaxonOcc occ)
	{
		for (int i = 0; i < innerPanels.size(); i++)
		{
			if (innerPanels.get(i) == occ)
				return i;
		}
		throw new IllegalStateException("Inner panel not in list: "+occ);
	}

	/**
	 * Each ChartPanel overload first confirms that this object is the panel's own properties, and
	 * then delegates. This moveInnerPanel overload discards the boolean result.
	 */
	public PanelTaxonOcc addInnerPanel(ChartPanel panel, PanelTaxonType type)
	{
		checkLocalPanelProperties(panel);
		return addInnerPanel(type);
	}
	public void moveInnerPanel(ChartPanel panel, PanelTaxonOcc occ, boolean left)
	{
		checkLocalPanelProperties(panel);
		moveInnerPanel(occ, left);
	}
	public void removeInnerPanel(ChartPanel panel, PanelTaxonOcc occ)
	{
		checkLocalPanelProperties(panel);
		removeInnerPanel(occ);
	}
	/**
	 * Throws when the panel is null, when this object is not the panel's properties, or when it is
	 * the template's properties or the template's editable properties.
	 */
	private void checkLocalPanelProperties(ChartPanel panel)
	{
		// Check these properties belong to the panel itself and not to its template
		if (panel == null || panel.getProperties() != this ||
				panel.getTemplate().getProperties() == this ||
				panel.getTemplate().getEditableProp() == this)
			throw new IllegalArgumentException("Illegal use of removeInnerPanel");
	}

	/**
	 * Applies an edit made to an inner panel row: nProp 0 is the caption, 1 the filter, 2 include
	 * sub-categories, 3 the default flag and 4 overplot. Filter changes on a base are passed on to
	 * its overplots, so a stack always shows the same data selection.
	 */
	public void updateOcc(ChartPanel panel, PanelTaxonOcc occ, int nProp, Object prop)
	{
		checkLocalPanelProperties(panel);

		// Check an inner panel PanelTaxonOcc is part of this PanelTaxonGroupProperties
		if (!innerPanels.contains(occ))
			throw new IllegalStateException("Illegal attempt to edit panelOcc");
		
		switch (nProp)
		{
			case 0: // caption
				occ.setCaption((String)prop);
				break;

			case 1: // filter
				
				// Base status is worked out before the filter changes. It depends only on list
				// order, not on the filter.
				boolean isOverplotBase = isOverplotBase(innerPanels, occ);

				// If we are an overplot base, it is not possible to set or change for each
				PanelTaxonOcc.Filter filter = (PanelTaxonOcc.Filter)prop;
				// A for-each filter is not allowed on a stack base, so this edit is skipped
				// without any change or error.
				if (isOverplotBase && filter != null && filter.isForEach())
					break;

				// Do update
				boolean didEdit = occ.setFilter(filter);
				
				// If we are an overplot base, filter needs to be propagated
				if (didEdit && isOverplotBase)
				{
					for (PanelTaxonOcc overplotted : getOverplotted(innerPanels, occ))
					{
						overplotted.setFilter(filter);
					}
				}
				
				break;

			case 2: // include sub-categories
				
				// Same propagation rule as for the filter: a change on a base is copied to every
				// overplot in its stack.
				didEdit = occ.setIncludeSubCats((Boolean)prop);

				// If we are an overplot base, filter needs to be propagated
				if (didEdit && isOverplotBase(innerPanels, occ))
				{
					for (PanelTaxonOcc overplotted : getOverplotted(innerPanels, occ))
					{
						overplotted.setIncludeSubCats((Boolean)prop);
					}
				}

				break;
			
			case 3: // is default
				// Turning the default flag off gives the panel a private copy of the shared
				// properties, so its later edits no longer reach the other defaults. Turning it on
				// adopts the properties object of another default panel of the same type. If there
				// is none, the panel keeps its own object, and getDefaultProperties will then
				// return that object to new panels.
				didEdit = occ.setIsDefault((Boolean)prop);
				if (didEdit)
				{
					boolean isNowDefault = (boolean)(Boolean)prop;
					// If we are no longer default, then create a new instance of the properties
					// for the panel.
					if (!isNowDefault)
					{
						occ.setPropertiesObj(occ.getProperties().createCopy());
					}
					// Else if we have become default, grab default properties
					else
					{
						// Find another panel of the same type. Use its properties
						for (PanelTaxonOcc pto : getInnerPanels())
						{
							if (pto != occ && pto.type == occ.type && pto.isDefault())
							{
								occ.setPropertiesObj(pto.getProperties());
								break;
							}
						}
					}
				}
				break;
				
			case 4: // overplot
				// Turning overplot on is attempted only when canOverplot allows it. Turning it off
				// is always passed to setOverplot, which reports whether anything changed.
				boolean overplot = (boolean)(Boolean)prop;
				didEdit = false;
				if (!overplot || canOverplot(innerPanels, occ))
				{
					didEdit = occ.setOverplot((boolean)(Boolean)prop);
				}
				
				if (didEdit && overplot)
				{
					// An overplot panel gets its own copy of the properties
					if (occ.isDefault())
					{
						updateOcc(panel, occ, 3, false);
					}

					PanelTaxonOcc overplotBase = getOverplotBase(innerPanels, occ);
					// Copy over the filters
					if (overplotBase.getFilterObj() != null)
					{
						if (overplotBase.getFilterObj().isForEach())
							overplotBase.setFilter(null);
						else
							occ.setFilter(new PanelTaxonOcc.Filter(overplotBase.getFilterObj().filter, overplotBase.getFilterObj().includeSubCats));
					}
					else
					{
						occ.setFilter(null);
					}
					// Copy over overplot properties.
					PanelTaxonProperties overplotBaseProp = (PanelTaxonProperties)overplotBase.getProperties();
					// Only the rows that PanelTaxonProperties.isOverplotRow selects are copied
					// from the base. Other rows keep the overplot's own values.
					for (int iProp = 0; iProp < ((PanelTaxonProperties)occ.getProperties()).getnProps(); iProp++)
					{
						if (!PanelTaxonProperties.isOverplotRow(iProp))
							continue;
						occ.getProperties().setProperty(iProp, overplotBaseProp.getProperty(iProp));
					}
					if (overplotBase.isDefault())
					{
						updateOcc(panel, occ, 3, false);
					}
				}
				
				break;
				
			default:
				// An unknown row index fails the assertion when assertions are enabled, and is
				// otherwise ignored.
				assert false; break;
		}
	}
	
	/**
	 * Returns the properties object of the first default panel of the type, so a new default panel
	 * shares it. With no such panel, it falls back to PanelTaxonPropertiesBase's defaults for the
	 * type.
	 */
	PanelTaxonPropertiesBase getDefaultProperties(PanelTaxonType type)
	{
		for (PanelTaxonOcc occ : innerPanels)
		{
			if (occ.type == type && occ.isDefault())
				return occ.getProperties();
		}
		return PanelTaxonPropertiesBase.getDefaultProperties(type);
	}

	/**
	 * null means no restriction. setProperty stores null for an empty set and for a set that holds
	 * every SampleType.
	 */
	Set<SampleType> sampleTypes = null;
	/**
	 * filter_set and filter_cat are alternatives. setProperty clears one whenever it sets the
	 * other, and the constructor reads categories only when no group set was given.
	 */
	TxGroupSet filter_set = null;
	private List<Category> filter_cat = null;
	/**
	 * null when no analyst is selected. setProperty stores the analysts sorted.
	 */
	List<Userdef> analysts;
	Set<Integer> suiteNos;
	boolean moveSamplePositions = true;
	boolean alphabeticKey = false;
	/**
	 * 0 means no synonym scheme. showRow hides the two synonymy rows in that case.
	 */
	int synschID = 0;
	boolean applySynToGroups = true;
	boolean showJuniorSynonyms = true;
	/**
	 * dbInt is the value written at field 5 of the properties string, and descr is what toString
	 * shows.
	 */
	public enum AnalysisTypeFilter {
		ANALYSED_ONLY("Analysed only", 0),
		ANALYSED_AND_PREPARED("Include prepared", 1),
		PREPARED_ONLY("Prepared only", 2);
		
		private final String descr;
		private final int dbInt;
		AnalysisTypeFilter(String descr, int dbInt)
		{
			this.descr = descr;
			this.dbInt = dbInt;
		}
		@Override
		public String toString()
		{
			return descr;
		}
		/**
		 * Linear search over the constants. Example: 1 gives ANALYSED_AND_PREPARED, and an unknown
		 * value such as 7 gives ANALYSED_ONLY.
		 */
		static AnalysisTypeFilter parseDbInt(int dbInt)
		{
			for (AnalysisTypeFilter f : AnalysisTypeFilter.values())
			{
				if (dbInt == f.dbInt)
				{
					return f;
				}
			}
			
			// Default - just in case something strange has been loaded from the DB
			return ANALYSED_ONLY;
		}
	}
	AnalysisTypeFilter analysisTypeFilter = AnalysisTypeFilter.ANALYSED_ONLY;
	/**
	 * Row indices for getProperty, setProperty and getPropertyClass, in the same order as
	 * propNames. They are not the field positions of the properties string: PROP_ALPHAKEY is row 6
	 * but is written as field 2.
	 */
	public static final int PROP_FILTER = 0,
		PROP_SAMPTYPES = 1,
		PROP_ANALYSTS = 2,
		PROP_SUITE_NOS = 3,
		PROP_PREPAREDSAMPLES = 4,
		PROP_MVSMPLPOS = 5,
		PROP_ALPHAKEY = 6,
		PROP_SYNSCH = 7,
		PROP_SYN_JR = 8,
		PROP_APPLY_SYN_GROUPS = 9;
	/**
	 * The length of this array sets getnProps(), so a new row needs matching cases in every switch
	 * on nProp.
	 */
	private static final String[] propNames = {
		"Restrict data to",
		"Sample types",
		"Analysts",
		"Suite numbers",
		"Plot analyses",
		"Distribute samples",
		"Alphabetic key",
		"Synonym scheme",
		"Show junior synonyms",
		"Apply synonymy to groups & cmps."
	};
	/**
	 * TITLE_ROWS and TITLE_NAMES are parallel arrays: title number i carries the text
	 * TITLE_NAMES[i] and belongs to row TITLE_ROWS[i].
	 */
	private static final int[] TITLE_ROWS = { PROP_SYNSCH };
	private static final String[] TITLE_NAMES = { "Synonymy" };
	
	@Override
	public int getnProps() { return propNames.length; }

	@Override
	public String getPropertyName(int nProp) { return propNames[nProp]; }

	@Override
	public int[] getTitleRows() { return TITLE_ROWS; }

	/**
	 * The junior-synonym and apply-to-groups rows appear only once a synonym scheme is chosen
	 * (synschID > 0).
	 */
	@Override
	public boolean showRow(int row)
	{
		switch (row)
		{
			case PROP_SYN_JR:
			case PROP_APPLY_SYN_GROUPS:
				return synschID > 0;
			default:
				return true;
		}
	}

	/**
	 * Only the synonym scheme row changes what showRow returns for other rows, so only it reports
	 * dependencies.
	 */
	@Override
	public boolean hasShowRowDependencies(int nProp)
	{
		switch (nProp)
		{
			case PROP_SYNSCH:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A title number outside the array gives null rather than an exception.
	 */
	@Override
	public String getTitleName(int titleNo)
	{
		return	(titleNo < 0 || titleNo > TITLE_NAMES.length-1
			? null
			: TITLE_NAMES[titleNo]);
	}

	/**
	 * The filter row is rebuilt as a new Filter on each call, from whichever of filter_set and
	 * filter_cat is set, with includeSubCats true. It is null when neither is set. Comparisons of
	 * this row therefore rely on Filter.equals, not identity.
	 */
	@Override
	public Object getProperty(int nProp)
	{
		switch (nProp)
		{
			case PROP_FILTER:
				return (filter_set == null && filter_cat == null
					? null
					: new PanelTaxonOcc.Filter(
						filter_set != null
							? filter_set
							: filter_cat.toArray(new Category[filter_cat.size()]),
					true));
			case PROP_SAMPTYPES:
				return sampleTypes;
			case PROP_ANALYSTS:
				return analysts;
			case PROP_SUITE_NOS:
				return suiteNos;
			case PROP_PREPAREDSAMPLES:
				return analysisTypeFilter;
			case PROP_MVSMPLPOS:
				return moveSamplePositions;
			case PROP_ALPHAKEY:
				return alphabeticKey;
			case PROP_SYNSCH:
				return synschID;
			case PROP_SYN_JR:
				return showJuniorSynonyms;
			case PROP_APPLY_SYN_GROUPS:
				return applySynToGroups;
			default:
				assert false; return null;
		}
	}

	/**
	 * Returns false and changes nothing when the value equals the current one, and otherwise
	 * stores it and returns true. The XOR test catches a change between null and non-null.
	 * Example: current null and prop null gives an XOR of false, the first null check passes, and
	 * the method returns false. Current null and prop non-null gives an XOR of true, so the new
	 * value is stored.
	 */
	@Override
	public boolean setProperty(int nProp, Object prop)
	{
		// Nothing to do if the value is unchanged
		if (!(getProperty(nProp) == null ^ prop == null)
		&& (getProperty(nProp) == null || getProperty(nProp).equals(prop)))
			return false;
				
		switch (nProp)
		{
			case PROP_FILTER:
				
				// A Filter is unwrapped to its inner value, either a TxGroupSet or a Category
				// array. Any other argument, null included, clears the filter.
				if (prop instanceof PanelTaxonOcc.Filter)
					prop = ((PanelTaxonOcc.Filter)prop).filter;
				else
					prop = null;

				// Can't de-select the group set while TAXON inner panels grouped by group have no group set of their own
				if ((prop == null || prop instanceof Category[]) && filter_set != null)
				{
					for (PanelTaxonOcc inner : innerPanels)
					{
						if (inner.type == PanelTaxonType.TAXON
						&& ((PanelTaxonProperties)inner.getProperties()).group == PanelTaxonProperties.Group.GROUP
						&& inner.getFilterSet() == null)
							return false;
					}
				}
				if (prop == null)
				{
					filter_set = null;
					filter_cat = null;
				}
				else if (prop instanceof TxGroupSet)
				{
					filter_set = (TxGroupSet) prop;
					filter_cat = null;
				}
				else if (prop instanceof Category[])
				{
					// Create mutable copy of input as type-checked collection
					Category[] catArr = (Category[]) prop;
					// Null entries are dropped. An array holding only nulls leaves an empty list
					// rather than null, and useCat then accepts no mnemonic.
					filter_cat = Arrays.stream(catArr)
						.filter(Objects::nonNull)
						.collect(Collectors.toCollection(LinkedList::new));
					filter_set = null;
				}
				
				break;
			case PROP_SAMPTYPES:
				// An empty set and a set of every SampleType both mean no restriction, so both are
				// stored as null. Example: selecting every type makes getProperty return null.
				sampleTypes = (Set<SampleType>)prop;
				if (sampleTypes.isEmpty() || sampleTypes.size() == SampleType.values().length)
				{
					sampleTypes = null;
				}
				break;
			case PROP_ANALYSTS:
				if (prop instanceof Collection)
				{
					// The collection is copied and sorted, so the caller's collection is not kept,
					// and selection order does not affect equals or hashCode. An empty result is
					// stored as null.
					analysts = new LinkedList<>((Collection)prop);
					// Keep the analysts sorted
					Collections.sort(analysts);
					if (analysts.isEmpty())
						analysts = null;
				}
				else
				{
					analysts = null;
				}
				break;
			case PROP_SUITE_NOS:
				if (prop instanceof Collection)
				{
					// Copied into a HashSet, so duplicates collapse. An empty set, or an argument
					// that is not a collection, is stored as null.
					suiteNos = new HashSet<>((Collection<Integer>)prop);
					if (suiteNos.isEmpty())
						suiteNos = null;
				}
				else
				{
					suiteNos = null;
				}
				break;
			case PROP_PREPAREDSAMPLES:
				analysisTypeFilter = (AnalysisTypeFilter)prop;
				break;
			case PROP_MVSMPLPOS:
				moveSamplePositions = (Boolean)prop;
				break;
			case PROP_ALPHAKEY:
				alphabeticKey = (Boolean)prop;
				break;
			case PROP_SYNSCH:
				// A null scheme is stored as 0, which means no synonym scheme.
				synschID = (prop != null ? (Integer)prop : 0);
				break;
			case PROP_SYN_JR:
				showJuniorSynonyms = (Boolean)prop;
				break;
			case PROP_APPLY_SYN_GROUPS:
				applySynToGroups = (Boolean)prop;
				break;
			default:
				assert false; break;
		}
		return true;
	}

	/**
	 * Names the type that the editor works with for each row. For the collection rows it reports
	 * SampleType, Userdef[] or Integer[], and for the scheme row SynonymScheme, while getProperty
	 * returns the stored Set, List or int ID.
	 */
	@Override
	public Class<?> getPropertyClass(int nProp)
	{
		switch (nProp)
		{
			case PROP_FILTER:
				return PanelTaxonOcc.Filter.class;
			case PROP_SAMPTYPES:
				return SampleType.class;
			case PROP_ANALYSTS:
				return Userdef[].class;
			case PROP_SUITE_NOS:
				return Integer[].class;
			case PROP_PREPAREDSAMPLES:
				return AnalysisTypeFilter.class;
			case PROP_MVSMPLPOS:
			case PROP_ALPHAKEY:
			case PROP_SYN_JR:
			case PROP_APPLY_SYN_GROUPS:
				return Boolean.class;
			case PROP_SYNSCH:
				return SynonymScheme.class;
			default:
				assert false; return null;
		}
	}
	
	/**
	 * Builds the properties from stored values. A null panel list gives a default layout of a
	 * SAMPLES panel followed by a TAXON panel; a list that is passed in is kept, not copied. props
	 * holds the fields written by getPropertiesString: 0 sample types, 1 distribute samples, 2
	 * alphabetic key, 3 suite numbers, 4 category mnemonics, 5 analysis type dbInt, 6 apply
	 * synonymy to groups, 7 junior synonyms. String.split drops trailing empty fields, and any
	 * field that is absent keeps its default.
	 */
	public PanelTaxonGroupProperties(PanelType panelType, SBdb sbdb, String props,
		LinkedList<PanelTaxonOcc> innerPanels, int synSchID,
		TxGroupSet filter_set, Collection<Userdef> analysts) throws SQLException
	{
		super(panelType);

		if (innerPanels == null)
		{
			this.innerPanels = new LinkedList<>();
			// innerPanels must be assigned first, because addInnerPanel reads the list for shared
			// defaults and then appends to it.
			addInnerPanel(PanelTaxonType.SAMPLES);
			addInnerPanel(PanelTaxonType.TAXON);
		}
		else
		{
			this.innerPanels = innerPanels;
		}
		this.synschID = synSchID;
		this.filter_set = filter_set;
		// The analysts are copied. A null or empty collection leaves the field null.
		if (analysts != null && !analysts.isEmpty())
			this.analysts = new LinkedList<Userdef>(analysts);
		
		if (props != null)
		{
			String[] s = props.split("\\|");
			for (int i = 0; i < s.length; i++)
			{
				switch (i)
				{
					case 0 :
						if (!s[i].isEmpty())
						{
							sampleTypes = new HashSet<>();
							String[] typeStrings = s[i].split(",");
							// SampleType.valueOf throws IllegalArgumentException for an unknown
							// name, which aborts construction.
							for (String strg : typeStrings)
								sampleTypes.add(SampleType.valueOf(strg));
						}
						break;
					case 1 : moveSamplePositions = Integer.parseInt(s[i]) == 1; break;
					case 2 : alphabeticKey = Integer.parseInt(s[i]) == 1; break;
					case 3 :
						if (!s[i].isEmpty())
						{
							suiteNos = new HashSet<>();
							String[] sStrings = s[i].split(",");
							for (String strg : sStrings)
								suiteNos.add(Integer.parseInt(strg));
						}
						break;
					case 4 :
						// Categories are read only when no group set was given, which keeps the
						// two filters exclusive. A mnemonic that is not found while the database
						// is disconnected becomes a new black MICRO category named by its
						// mnemonic. A mnemonic that is not found while connected is dropped.
						if (!s[i].isEmpty() && this.filter_set == null)
						{
							String[] catString = s[i].split(",");
							this.filter_cat = new LinkedList<>();
							for (int j = 0; j < catString.length; j++)
							{
								String mnemonic = catString[j];
								Category cat = sbdb.getCategoryService().findCategory(mnemonic).orElse(null);
								if (cat == null && !sbdb.isConnected())
									cat = sbdb.getCategoryService().addCategory(mnemonic, Discipline.MICRO, mnemonic, Color.BLACK);
								if (cat != null)
									this.filter_cat.add(cat);
							}
						}
						break;
					// Non-numeric text throws NumberFormatException. An unknown number maps to
					// ANALYSED_ONLY.
					case 5 : analysisTypeFilter = AnalysisTypeFilter.parseDbInt(Integer.parseInt(s[i])); break;
					case 6 : applySynToGroups = Integer.parseInt(s[i]) == 1; break;
					case 7 : showJuniorSynonyms = Integer.parseInt(s[i]) == 1; break;
				}
			}
		}
	}

	@Override
	public String getPrefs() { throw new UnsupportedOperationException("Not supported yet."); }

	@Override
	public int getSynSchID() { return synschID; }

	/**
	 * Returns the ID of the group set, or 0 when there is none.
	 */
	@Override
	public int getGrpSetID()
	{
		if (filter_set != null)
			return filter_set.getID();
		return 0;
	}

	public TxGroupSet getFilterSet() { return filter_set; }
	
	public boolean hasFilterCat()
	{
		return filter_cat != null;
	}
	
	/**
	 * Returns a copy of the category list, or the shared immutable empty list when there is no
	 * category filter.
	 */
	public List<Category> getFilterCats()
	{
		return filter_cat != null
			? new LinkedList<>(filter_cat)
			: Collections.EMPTY_LIST;
	}

	/**
	 * Sorts a copy by Category's natural order and joins mnemonics or names with ", ". Returns an
	 * empty string when there is no category filter.
	 */
	public String getFilterCatString(boolean mnem)
	{
		String s = "";
		if (filter_cat == null) return s;
		ArrayList<Category> categories = new ArrayList(filter_cat);
		Collections.sort(categories);
		return categories.stream()
			.map(cat -> mnem ? cat.getMnemonic() : cat.getName())
			.collect(Collectors.joining(", "));
	}

	/**
	 * With no category filter, every mnemonic passes. Otherwise only the argument is upper-cased
	 * and tested as starting with a category mnemonic. Example: a category "AB" accepts "abx",
	 * which becomes "ABX", but not "XAB". A null mnemonic is rejected whenever a filter is active.
	 */
	boolean useCat(String mnem)
	{
		if (filter_cat == null)
			return true;
		if (mnem == null)
			return false;
		final String upperCaseMnem = mnem.toUpperCase();
		return filter_cat.stream().anyMatch(cat ->
			upperCaseMnem.startsWith(cat.getMnemonic()));
	}

	/**
	 * A non-empty caption wins, and SAMPLES panels are called "Analyses". Otherwise the text comes
	 * from the panel's filter, or from "all" plus the discipline abbreviation. An empty caption,
	 * as opposed to a null one, adds " (blank caption)".
	 */
	public String getOccCaption(PanelTaxonOcc occ)
	{
		if (!innerPanels.contains(occ));
		if (occ.getCaption() != null && !occ.getCaption().isEmpty())
			return occ.getCaption();
		if (occ.type == PanelTaxonType.SAMPLES)
			return "Analyses";
		String hdr;
		if (occ.getFilterObj() != null)
			hdr = occ.getFilterObj().toString();
		else
			hdr = "all " + getDiscID().getAbr(true);
		if (occ.getCaption() != null && occ.getCaption().isEmpty())
			hdr += " (blank caption)";
		return hdr;
	}

	/**
	 * Maps the panel type to its Discipline. Any other type fails the assertion when assertions
	 * are enabled, and returns null.
	 */
	private Discipline getDiscID()
	{
		switch (getPanelType())
		{
			case MICRO:
				return Discipline.MICRO;
			case NANNO:
				return Discipline.NANNO;
			case PALY:
				return Discipline.PALY;
			case MACRO:
				return Discipline.MACRO;
			default:
				assert false;
				return null;
		}
	}

	/**
	 * Joins the strings with "," and no spaces, for the list fields of the properties string.
	 */
	private String separateWithComma(List<String> strings)
	{
		String string = "";
		for (String s : strings)
		{
			if (!string.isEmpty())
				string += ",";
			string += s;
		}
		return string;
	}

	/**
	 * Leaves every property at its field default until copy() fills them in.
	 */
	PanelTaxonGroupProperties(PanelType panelType)
	{
		super(panelType);
		this.innerPanels = new LinkedList<PanelTaxonOcc>();
	}

	private static PanelTaxonGroupProperties createCopy(PanelTaxonGroupProperties rhs)
	{
		PanelTaxonGroupProperties p = new PanelTaxonGroupProperties(rhs.getPanelType());
		p.copy(rhs);
		return p;
	}
	@Override
	public PanelProperties copy()
	{
		return createCopy(this);
	}
	/**
	 * Rebuilds the inner panels with the PanelTaxonOcc copy constructor. The first default panel
	 * of each type keeps its copied properties, and later default panels of that type are pointed
	 * at it, so default panels in the copy share properties among themselves as they do in rhs.
	 */
	@Override
	public void copy(PanelProperties pp)
	{
		PanelTaxonGroupProperties rhs;
		if (pp instanceof PanelTaxonGroupProperties)
		{
			rhs = (PanelTaxonGroupProperties)pp;
		}
		else
			throw new IllegalArgumentException("PanelTaxonGroupProperties cannot copy "+pp);
		
		this.innerPanels = new LinkedList<PanelTaxonOcc>();
		
		EnumMap<PanelTaxonType, PanelTaxonPropertiesBase> newDefaults = new EnumMap<>(PanelTaxonType.class);
		// Make new instances of all of our PanelOccs, making sure we preserve the placement of default/non-default panels
		for (PanelTaxonOcc occ : rhs.innerPanels)
		{
			PanelTaxonOcc newOcc = new PanelTaxonOcc(occ);
			assert newOcc != occ;
			if (newOcc.isDefault())
			{
				if (newDefaults.get(newOcc.type) == null)
				{
					// First default panel of this type supplies the shared properties
					newDefaults.put(newOcc.type, newOcc.getProperties());
				}
				else
				{
					// Link properties of current default panel to previous default panel
					newOcc.setPropertiesObj(newDefaults.get(newOcc.type));
				}
			}
			this.innerPanels.add(newOcc);
		}
		
		// The filter and sample types are assigned directly instead of through setProperty, which
		// would apply the group-set refusal against the new inner panels and would dereference a
		// null sample-type set. filter_cat ends up as the same list object as in rhs, while
		// sampleTypes is copied. The other rows go through setProperty, which copies the analyst
		// and suite collections.
		for (int i = 0; i < getnProps(); i++)
		{
			switch (i)
			{
				case PROP_FILTER:
					this.filter_set = rhs.filter_set;
					this.filter_cat = rhs.filter_cat;
					break;
				case PROP_SAMPTYPES:
					this.sampleTypes = rhs.sampleTypes != null
						? new HashSet<>(rhs.sampleTypes)
						: null;
					break;
				default:
					setProperty(i, rhs.getProperty(i));
					break;
			}
		}
	}

	@Override
	public Collection getAnalystList()
	{
		return analysts;
	}

	/**
	 * Mixes the same fields that equals compares, using the multiplier 83. analysisTypeFilter
	 * contributes its dbInt, and the inner panels contribute PanelTaxonOcc.hashCode.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 83 * hash + (this.innerPanels != null ? this.innerPanels.hashCode() : 0);
		hash = 83 * hash + (this.filter_set != null ? this.filter_set.hashCode() : 0);
		hash = 83 * hash + (this.filter_cat != null ? this.filter_cat.hashCode() : 0);
		hash = 83 * hash + (this.sampleTypes != null ? this.sampleTypes.hashCode() : 0);
		hash = 83 * hash + (this.analysts != null ? this.analysts.hashCode() : 0);
		hash = 83 * hash + (this.suiteNos != null ? this.suiteNos.hashCode() : 0);
		hash = 83 * hash + (this.moveSamplePositions ? 1 : 0);
		hash = 83 * hash + this.analysisTypeFilter.dbInt;
		hash = 83 * hash + (this.alphabeticKey ? 1 : 0);
		hash = 83 * hash + this.synschID;
		hash = 83 * hash + (this.applySynToGroups ? 1 : 0);
		hash = 83 * hash + (this.showJuniorSynonyms ? 1 : 0);
		return hash;
	}

	/**
	 * A looser test than equals. It requires the same panel-level row values, the same sequence of
	 * inner panel types, and inner properties that are pairwise similar by their own isSimilarTo.
	 * Inner panel captions and filters are not compared.
	 */
	@Override
	public boolean isSimilarTo(PanelProperties comp)
	{
		if (!(comp instanceof PanelTaxonGroupProperties))
			return false;
		if (this.equals(comp))
			return true;

		PanelTaxonGroupProperties rhs = (PanelTaxonGroupProperties)comp;
		
		// Check all of the properties listed in getProperty(), but not
		// panels - we do those below.  Note, this *is* checked by equals().
		for (int i = 0; i < this.getnProps(); i++)
		{
			// Objects.equals over getProperty means the filter row compares freshly built Filter
			// objects, and nulls compare equal.
			if (!Objects.equals(this.getProperty(i), rhs.getProperty(i)))
				return false;
		}
		
		// Make sure our inner panels are the same types!
		List<PanelTaxonType> thisTypes = new ArrayList<>();
		for (PanelTaxonOcc occ : innerPanels)
		{
			thisTypes.add(occ.type);
		}
		List<PanelTaxonType> compTypes = new ArrayList<>();
		for (PanelTaxonOcc occ : rhs.innerPanels)
		{
			compTypes.add(occ.type);
		}
		// Equal type lists also guarantee equal lengths, which the pairwise loop below depends on.
		if (!thisTypes.equals(compTypes))
		{
			return false;
		}
		
		// Each inner panels should have similar properties
 		for (int i = 0; i < innerPanels.size(); i++)
		{
			PanelTaxonOcc thisOcc = innerPanels.get(i);
			PanelTaxonOcc compOcc = rhs.innerPanels.get(i);
			if (!thisOcc.getProperties().isSimilarTo(compOcc.getProperties()))
				return false;
		}

		return true;
	}
	
	/**
	 * Requires exactly the same class, then compares field by field. Each reference test passes
	 * when both sides are the same object or are equal, and fails when only this side is null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		// Require the exact same class
		if (getClass() != obj.getClass())
			return false;
		
		final PanelTaxonGroupProperties other = (PanelTaxonGroupProperties) obj;
		if (this.innerPanels != other.innerPanels && (this.innerPanels == null || !this.innerPanels.equals(other.innerPanels)))
		{
			return false;
		}
		if (this.filter_set != other.filter_set && (this.filter_set == null || !this.filter_set.equals(other.filter_set)))
			return false;
		if (this.filter_cat != other.filter_cat && (this.filter_cat == null || !this.filter_cat.equals(other.filter_cat)))
			return false;
		if (this.sampleTypes != other.sampleTypes &&
			(this.sampleTypes == null || !this.sampleTypes.equals(other.sampleTypes)))
			return false;
		if (this.analysts != other.analysts && (this.analysts == null || !this.analysts.equals(other.analysts)))
			return false;
		if (this.suiteNos != other.suiteNos && (this.suiteNos == null || !this.suiteNos.equals(other.suiteNos)))
			return false;
		if (this.moveSamplePositions != other.moveSamplePositions)
			return false;
		if (this.analysisTypeFilter != other.analysisTypeFilter)
			return false;
		if (this.alphabeticKey != other.alphabeticKey)
			return false;
		if (this.applySynToGroups != other.applySynToGroups)
		{
			return false;
		}
		if (this.showJuniorSynonyms != other.showJuniorSynonyms)
		{
			return false;
		}
		return (this.synschID == other.synschID);
	}

	/**
	 * Writes the eight fields that the constructor reads, in the same order. The group set,
	 * synonym scheme and analysts are not part of this string; the constructor receives them as
	 * separate arguments. Example: no sample types, distribute on, key off, suites {3, 7}, no
	 * categories, ANALYSED_AND_PREPARED and both synonymy flags on give "|1|0|3,7||1|1|1", with
	 * the suite order following the set's iteration.
	 */
	@Override
	public String getPropertiesString()
	{
		ArrayList<String> strings;

		String[] data = new String[8];

		if (sampleTypes != null)
		{
			strings = new ArrayList<>();
			for (Object obj : sampleTypes)
				strings.add(((SampleType) obj).name());
			data[0] = separateWithComma(strings);
		}
		else
		{
			data[0] = "";
		}
		data[1] = ""+(moveSamplePositions ? 1 : 0);
		data[2] = ""+(alphabeticKey ? 1 : 0);
		if (suiteNos != null && !suiteNos.isEmpty())
		{
			strings = new ArrayList<>();
			for (Object obj : suiteNos)
				strings.add(""+(Integer) obj);
			data[3] = separateWithComma(strings);
		}
		else
		{
			data[3] = "";
		}
		String data4 = "";
		if (filter_cat != null)
		{
			// Mnemonics are joined with "," in list order, so that the constructor's field-4
			// lookup can find them again.
			data4 = filter_cat.stream()
				.map(Category::getMnemonic)
				.collect(Collectors.joining(","));
		}
		data[4] = data4;
		data[5] = ""+analysisTypeFilter.dbInt;
		data[6] = ""+(applySynToGroups ? 1 : 0);
		data[7] = ""+(showJuniorSynonyms ? 1 : 0);

		return StringUtils.join(data, "|");
	}
	
	/**
	 * Checks whether another non-overplot inner panel has the same type
	 * as the passed PanelTaxonOcc.
	 * @param occ A PanelTaxonOcc belonging to our PanelTaxonGroupProperties.
	 * @return true if another non-overplot PanelTaxonOcc of the same type exists.
	 */
	public boolean hasOtherPanelsLike(PanelTaxonOcc occ)
	{
		// Overplot panels of the same type are not counted. The loop stops as soon as occ and
		// another panel have both been seen, and a missing occ throws.
		boolean foundOcc = false;
		boolean others = false;
		for (PanelTaxonOcc panel : innerPanels)
		{
			if (panel == occ)
				foundOcc = true;
			else if (panel.type == occ.type && !panel.isOverplot())
				others = true;
			
			if (foundOcc && others)
				break;
		}
		
		if (!foundOcc)
			throw new IllegalArgumentException("PanelTaxonOcc not in parent panel");
		
		return others;
	}
	
	/**
	 * Returns true only when the nearest non-overplot panel before occ is a TAXON panel with
	 * SINGLE track style, so the first panel, which has no base, gets false. Example: in [T, X1,
	 * X] with X1 an overplot, X's base is still T, so X can join the end of T's stack.
	 */
	public static boolean canOverplot(List<PanelTaxonOcc> innerPanels, PanelTaxonOcc occ)
	{
		if (!innerPanels.contains(occ))
			throw new IllegalArgumentException("PanelOcc does not belong to list");

		PanelTaxonOcc base = null;
		for (PanelTaxonOcc panel : innerPanels)
		{
			// The nearest non-overplot panel preceding occ must be a single-track TAXON panel
			if (panel == occ)
			{
				return base != null && base.type == PanelTaxonType.TAXON && ((PanelTaxonProperties)base.getProperties()).track_style == PanelTaxonProperties.Track.SINGLE;
			}

			// Track the panel that would serve as the base
			if (!panel.isOverplot())
			{
				base = panel;
			}
		}
		
		assert false;
		return false;
	}
	
	/**
	 * A base is a non-overplot panel that is directly followed by an overplot panel, so the last
	 * panel is never a base. The panel is located with List.indexOf.
	 */
	public static boolean isOverplotBase(List<PanelTaxonOcc> innerPanels, PanelTaxonOcc occ)
	{
		int index = innerPanels.indexOf(occ);
		if (occ.isOverplot() || index >= innerPanels.size()-1 || !innerPanels.get(index+1).isOverplot())
			return false;
		else
			return true;
	}
	
	/**
	 * Walks left to the nearest non-overplot panel, and throws when none precedes occ.
	 */
	public static PanelTaxonOcc getOverplotBase(List<PanelTaxonOcc> innerPanels, PanelTaxonOcc occ)
	{
		int index = innerPanels.indexOf(occ);
		// Walk left to the nearest non-overplot panel
		for (int i = index-1; i >= 0; i--)
		{
			if (!innerPanels.get(i).isOverplot())
				return innerPanels.get(i);
		}
		throw new IllegalArgumentException("No overplot base");
	}
	
	/**
	 * Collects the run of overplot panels right after the base. Callers test isOverplotBase first,
	 * as removeInnerPanel and updateOcc do, because this method throws otherwise.
	 */
	public static List<PanelTaxonOcc> getOverplotted(List<PanelTaxonOcc> innerPanels, PanelTaxonOcc occ)
	{
		if (!isOverplotBase(innerPanels, occ))
			throw new IllegalArgumentException("PanelTaxonOcc is not overplot base");
		
		// Build and return list
		ArrayList<PanelTaxonOcc> list = new ArrayList<>();
		for (int i = innerPanels.indexOf(occ)+1; i < innerPanels.size() && innerPanels.get(i).isOverplot(); i++)
		{
			list.add(innerPanels.get(i));
		}
		return list;
	}
	
	/**
	 * Inner panels can't just be dumped on top of each other.  Some values must be
	 * prevented.
	 * @return A message describing why the value is invalid, or null if it is valid.
	 */
	public String verifyInnerPanelProperty(PanelTaxonOcc occ, int nProp, Object prop)
	{
		// We don't need to check the standard panel properties, only taxon properties
		if (occ.type != PanelTaxonType.TAXON)
			return null;

		// nProp here is a row of PanelTaxonProperties, not one of this class's PROP_ constants.
		// prop is the proposed value, and ptp holds the panel's current values for the other rows.
		// Each case rejects a combination that getDependentInnerPanelPropertyUpdates would
		// otherwise have to reset.
		PanelTaxonProperties ptp = (PanelTaxonProperties)occ.getProperties();
		
		// Check for nonsense properties
		switch (nProp)
		{
			case 9:
				// Must use quantitative abundance - can't use split factors with semi-quant abundance!
				if ((Boolean)prop && ptp.abn_style.setSemiQuant())
					return "Can't use split factors for semi-quantitative abundance";
				break;
			case 12:
				// A grouped plot needs a group set, either the panel's own or this outer
				// filter_set. setProperty refuses to drop filter_set when that would break this
				// rule.
				if (prop == PanelTaxonProperties.Group.GROUP && filter_set == null && occ.getFilterSet() == null)
					return "The inner or outer panel must be restricted to a group set.";
				break;
			case 13:
				if (prop != PanelTaxonProperties.SubGroup.NONE)
				{
					if (ptp.abn_style.setSemiQuant())
						return "Abundance must be quantitative or mixed";
					if (ptp.calc_style == PanelTaxonProperties.Calc.RICHNESS || ptp.calc_style == PanelTaxonProperties.Calc.SHANNON)
						return "Can't use sub-grouping for calculation style '" + ptp.calc_style + "'";
				}
				break;
			case 14:
				if (prop == PanelTaxonProperties.Track.MULTI)
				{
					if (isOverplotBase(innerPanels, occ))
						return "Can't use stacked curves under superimposed panels";
					else if (ptp.abn_style.setSemiQuant())
						return "Can't stack " + ptp.abn_style + " data";
				}
				break;
			case 15:
				// Diversity and richness are rejected for stacked tracks and for grouping by
				// species; COSINETHETA is reported as similarity. Any calculation other than ABS
				// is rejected for presence/absence data.
				PanelTaxonProperties.Calc calc = (PanelTaxonProperties.Calc)prop;
				if (calc.isDiversity || calc == PanelTaxonProperties.Calc.RICHNESS)
				{
					String s = (prop == PanelTaxonProperties.Calc.COSINETHETA ? "similarity" : "diversity");
					if (ptp.track_style == PanelTaxonProperties.Track.MULTI)
						return "Can't calculate " + s + " for stacked curves";
					else if (ptp.group == PanelTaxonProperties.Group.SPEC)
						return "Can't calculate " + s + " for species";
				}
				if (calc != PanelTaxonProperties.Calc.ABS &&
					ptp.abn_style == PanelTaxonProperties.Abundance.PA)
					return "You must use '" + PanelTaxonProperties.Calc.ABS + "' for " + PanelTaxonProperties.Abundance.PA + " plots";
				// RELATIVE_OUTER is refused when the inner data would equal the outer data: there
				// is no exclude group, and the panel has no filter of its own or holds the very
				// same filter object as the outer group set or category list.
				if (calc == PanelTaxonProperties.Calc.RELATIVE_OUTER
					&& ptp.exclGroup == null
					&& (occ.getFilter() == null
					|| filter_set == occ.getFilter() || filter_cat == occ.getFilter()))
					return "Outer panel data is the same as inner panel data!";
				break;
			case 17:
				if (prop == PanelTaxonProperties.Plot.NUMBERS && ptp.abn_style.setSemiQuant())
				{
				}
				// Presence/absence data must be plotted as histograms
				if (prop != PanelTaxonProperties.Plot.HIST
					&& ptp.abn_style == PanelTaxonProperties.Abundance.PA)
					return "You must use '" + PanelTaxonProperties.Plot.HIST + "' for " + PanelTaxonProperties.Abundance.PA + " plots";
				break;
			case 24:
				// Centre justification is refused for stacked tracks and the curve style.
				// Presence/absence data is refused any justification other than centre.
				if (prop == PanelTaxonProperties.Justify.CENTRE)
				{
					if (ptp.track_style == PanelTaxonProperties.Track.MULTI)
						return "You can't centre-justify stacked curves";
					if (ptp.plot_style == PanelTaxonProperties.Plot.CURVE)
						return "You can't centre-justify the curve style";
				}
				else if (ptp.abn_style == PanelTaxonProperties.Abundance.PA)
					return PanelTaxonProperties.Abundance.PA + " plots must be centre-justified";
				break;
			case 28:
				// Sorting by event age needs grouping by species and a calculation style that is
				// not relative.
				if (prop == PanelTaxonProperties.Sort.SORTAGE)
				{
					if (ptp.group != PanelTaxonProperties.Group.SPEC)
						return "Group by species to sort on event age";
					if (ptp.calc_style.isRelative)
						return "You can't use a relative calculation style - some tracks may be repeated";
				}
				break;
			case 31:
				// Suite colours are refused for the curve, sawtooth and stick-and-dot styles.
				if ((boolean)(Boolean)prop && (ptp.plot_style == PanelTaxonProperties.Plot.CURVE
					|| ptp.plot_style == PanelTaxonProperties.Plot.SAWTOOTH
					|| ptp.plot_style == PanelTaxonProperties.Plot.STICKNDOT))
					return "You can't use suite colours for " + ptp.plot_style + " plots";
				break;
			case 32:
				// The numbers style needs labels, so turning labels off is refused while it is
				// selected.
				if (!(boolean)(Boolean)prop && ptp.plot_style == PanelTaxonProperties.Plot.NUMBERS)
					return "You must show labels when plotting " + PanelTaxonProperties.Plot.NUMBERS.toString();
				break;
		}
		
		return null;
	}
	
	/**
	 * When the properties are updated in an inner panel, there are cases in which
	 * another property (or more) also should be updated.
	 * @return An array of Strings containing the messages to display telling the
	 *         user that other properties have also been updated
	 */
	public String[] getDependentInnerPanelPropertyUpdates(PanelTaxonOcc occ, int nProp, Object prop)
	{
		// We don't need to check the standard panel properties, only taxon properties
		if (occ.type != PanelTaxonType.TAXON)
			return null;

		// Reports, as messages only, which other rows of the TAXON panel will be reset by this
		// change; ptp itself is not changed here. Returns null, never an empty array, when nothing
		// is affected or when the panel is not TAXON.
		PanelTaxonProperties ptp = (PanelTaxonProperties)occ.getProperties();
		
		ArrayList<String> strings = new ArrayList<>();
		switch (nProp)
		{
			case 8:
				// When you go semi-quant...
				if (((PanelTaxonProperties.Abundance)prop).setSemiQuant())
				{
					if (ptp.track_style == PanelTaxonProperties.Track.MULTI)
						strings.add("Track style reset to " + PanelTaxonProperties.Track.SINGLE);
					if (ptp.subgroup != PanelTaxonProperties.SubGroup.NONE)
						strings.add("Sub-grouping reset to 'none'");
					if (ptp.useSplits)
						strings.add("Use of split factors reset");
					if (ptp.calc_style != PanelTaxonProperties.Calc.ABS && ptp.calc_style != PanelTaxonProperties.Calc.ABSLOG)
						strings.add("Calculation style reset to 'absolute'");
					if (ptp.plot_style != PanelTaxonProperties.Plot.HIST)
						strings.add("Curve style reset to 'histograms'");
					if (ptp.justify != PanelTaxonProperties.Justify.CENTRE)
						strings.add("Justification set to " + PanelTaxonProperties.Justify.CENTRE);
									if (ptp.hist_height != 2.5f)
										strings.add("Histogram height reset to 2.5mm");
				}
				// When you go back to quant...
				else
				{
					if (ptp.justify != PanelTaxonProperties.Justify.LEFT)
						strings.add("Justification set to " + PanelTaxonProperties.Justify.LEFT);
				}
				break;
			case 12:
				// Grouping by species drops a diversity calculation. Any other grouping drops the
				// event-age sort, matching case 28 of the checks.
				if (prop == PanelTaxonProperties.Group.SPEC)
				{
					if (ptp.calc_style.isDiversity)
						strings.add("Calculation style reset to 'absolute'");
				}
				else
				{
					if (ptp.sortType == PanelTaxonProperties.Sort.SORTAGE)
						strings.add("Sorting reset to " + PanelTaxonProperties.Sort.SORTDOWNHOLE);
				}	
				break;
			case 14:
				// Stacked tracks drop diversity calculations, centre justification and the numbers
				// style, the combinations that the checks refuse for MULTI.
				if (prop == PanelTaxonProperties.Track.MULTI)
				{
					if (ptp.calc_style.isDiversity)
						strings.add("Calculation style reset to 'absolute'");
					if (ptp.justify == PanelTaxonProperties.Justify.CENTRE)
						strings.add("Justification reset to " + PanelTaxonProperties.Justify.LEFT);
					if (ptp.plot_style == PanelTaxonProperties.Plot.NUMBERS)
						strings.add("Curve style reset to " + PanelTaxonProperties.Plot.SAWTOOTH);
				}
				break;
			case 15:
				// Calculated pseudo-real data - can't subgroup these
				if ((prop == PanelTaxonProperties.Calc.RICHNESS || prop == PanelTaxonProperties.Calc.SHANNON)
					&& ptp.subgroup != PanelTaxonProperties.SubGroup.NONE)
				{
					strings.add("Sub-grouping reset to 'none'");
				}
				// Calculation styles other than absolute require quantitative data
				if (prop != PanelTaxonProperties.Calc.ABS && ptp.abn_style.setSemiQuant())
					strings.add("Abundance style reset to " + PanelTaxonProperties.Abundance.Q);
				// When you calculate relative response, can't sort by event age
				if (((PanelTaxonProperties.Calc)prop).isRelative && ptp.sortType == PanelTaxonProperties.Sort.SORTAGE)
					strings.add("Sorting reset to " + PanelTaxonProperties.Sort.SORTDOWNHOLE);
				break;
			case 17:
				// The numbers style turns abundance labels on and stacked tracks off. The curve
				// style moves centre justification to left.
				if (prop == PanelTaxonProperties.Plot.NUMBERS)
				{
					if (!ptp.showAbundance)
						strings.add("Showing abundance labels");
					// Can't plot numbers on stacked tracks
					if (ptp.track_style == PanelTaxonProperties.Track.MULTI)
						strings.add("Plot type reset to " + PanelTaxonProperties.Track.SINGLE);
				}
				// Curves can't be centre-justified
				else if (prop == PanelTaxonProperties.Plot.CURVE
					&& ptp.justify == PanelTaxonProperties.Justify.CENTRE)
					strings.add("Justification reset to " + PanelTaxonProperties.Justify.LEFT);
				break;
		}

		if (!strings.isEmpty())
		{
			return strings.toArray(new String[strings.size()]);
		}
		else
			return null;
	}

	/**
	 * Writes one InnerPanel element per panel, in list order, with the type name as an attribute.
	 * Text values pass through SB.getXMLstring, and the linked objects are written by ID. Optional
	 * elements appear only when set, while IsDefault is always written. Overplot panels are marked
	 * only with Overplot LEFT, so a reader must keep the order to re-attach each one to the base
	 * before it.
	 */
	public void writeInnerPanelsXML(BufferedWriter out, int indent, SBdb ws) throws IOException
	{
		final String ind1 = SB.getXMLIndent(indent);
		final String ind2 = SB.getXMLIndent(indent+3);
		
		for (PanelTaxonOcc panel : innerPanels)
		{
			out.write(ind1+"<InnerPanel Type=\""+panel.type.name()+"\">\n");

			out.write(ind2+"<Properties>"+SB.getXMLstring(panel.getPropertiesString())+"</Properties>\n");
			if (panel.getCaption() != null && !panel.getCaption().isEmpty())
				out.write(ind2+"<Caption>"+SB.getXMLstring(panel.getCaption())+"</Caption>\n");
			if (panel.getFilterSpec() != null)
				out.write(ind2+"<FilterSpecies>"+panel.getFilterSpec().getSpecID()+"</FilterSpecies>\n");
			if (panel.getFilterGroup() != null)
				out.write(ind2+"<FilterTaxonGroup>"+panel.getFilterGroup().getID()+"</FilterTaxonGroup>\n");
			if (panel.getFilterSet() != null)
				out.write(ind2+"<FilterGroupSet>"+panel.getFilterSet().getID()+"</FilterGroupSet>\n");
			if (panel.getFilterCat() != null)
				out.write(ind2+"<FilterCategory>" + SB.getXMLstring(panel.getFilterCat().getMnemonic()) + "</FilterCategory>\n");
			// The composite-standard elements are written only when the panel reports a standard
			// ID.
			if (panel.getStdID() != null)
			{
				if (panel.getFilterCmpStd() != null)
					out.write(ind2+"<FilterCompositeStandard>"+panel.getFilterCmpStd().getID()+"</FilterCompositeStandard>\n");
				if (panel.getProperties() instanceof PanelTaxonProperties
					&& ((PanelTaxonProperties)panel.getProperties()).cmpStd != null)
					out.write(ind2+"<HeaderCompositeStandard>"+((PanelTaxonProperties)panel.getProperties()).cmpStd.getID()+"</HeaderCompositeStandard>\n");
			}
			if (panel.getProperties() instanceof PanelTaxonProperties)
			{
				PanelTaxonProperties prop = (PanelTaxonProperties)panel.getProperties();
				if (prop.hdrScheme != null)
					out.write(ind2+"<HeaderStratigraphicScheme>"+prop.hdrScheme.getID()+"</HeaderStratigraphicScheme>\n");
				if (prop.exclGroup != null)
					out.write(ind2+"<ExcludeTaxonGroup>"+prop.exclGroup.getID()+"</ExcludeTaxonGroup>\n");
				if (prop.highlightGroup != null)
					out.write(ind2+"<HighlightTaxonGroup>"+prop.highlightGroup.getID()+"</HighlightTaxonGroup>\n");
				if (prop.getRelativeSetID() != null)
					out.write(ind2+"<RelativeGroupSet>"+prop.getRelativeSetID()+"</RelativeGroupSet>\n");

				if (prop.subTypes != null) {
					// Each species type ID is written as its description, looked up through ws. An
					// ID that is not found gives an empty element.
					for (Integer subTypeID : prop.getSubTypes()) {
						out.write(ind2 +
							"<SpeciesTypeFilter>" +
							SB.getXMLstring(ws.getSpeciesTypeService().getSpeciesType(subTypeID).map(SpeciesType::description).orElse("")) +
							"</SpeciesTypeFilter>\n");
					}
				}
			}
			if (panel.getForEachInt() != null)
				out.write(ind2+"<ForEachFilter>"+PanelTaxonOcc.Filter.getForEachString(panel.getForEachInt())+"</ForEachFilter>\n");
			out.write(ind2+"<IsDefault>"+panel.isDefault()+"</IsDefault>\n");
			if (panel.isOverplot())
				out.write(ind2+"<Overplot>LEFT</Overplot>\n");

			out.write(ind1+"</InnerPanel>\n");
		}
	}
}
