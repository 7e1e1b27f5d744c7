/*
 * Holds the display and filter settings of an events panel and exposes each one by an index (the
 * PROP_* constants, which follow the order of PROP_NAMES) through getProperty, setProperty,
 * getPropertyClass, getPropertyName and showRow. The settings are saved as one pipe-delimited
 * string: getPrefs writes fields 0-9, getPropertiesString appends fields 10-25, and the
 * String-parsing constructor reads them back by position. Copies go through setProperty for most
 * indexes, while the discipline and category sets are rebuilt. The plotEvent* methods and getColor
 * then use these settings to decide which events are drawn and in what colour.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.scheme.Confidence;
import com.stratadata.model3.taxon.Category;

import java.awt.Color;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ixtenix.core.ChartProperties;

import model3.CompositeStandard;
import model3.SBdb;

import util.ColourUtils;

public class PanelEventsProperties extends PanelProperties
{

  /**
   * Choice of events relative to the composite standard. Each constant carries the label shown to
   * the user (returned by toString) and the integer that is stored. The stored integer differs
   * from the ordinal, so reordering the constants does not change saved strings.
   */
  public static enum EventFilter
  {
    /**
     * Stored as 2 even though its ordinal is 0; only intProperty is written by
     * getPropertiesString.
     */
    INCLUDE_ALL("Include all events", 2),
    INCLUDE_ONLY_CMPSTDEV("Only events in Composite", 0),
    EXCLUDE_CMPSTDEV("Only events NOT in Composite", 1);

    int intProperty;
    String filterText;

    EventFilter(String filterText, int intProperty)
    {
      this.filterText = filterText;
      this.intProperty = intProperty;
    }

    @Override
    public String toString()
    {
      return filterText;
    }

    /**
     * Reverses getIntProperty: 1 maps to EXCLUDE_CMPSTDEV and 2 to INCLUDE_ALL. Zero and every
     * unknown value, such as 7 or -1, fall back to INCLUDE_ONLY_CMPSTDEV, which is also the field
     * default.
     */
    public static EventFilter valueOf(int intProperty)
    {
      switch (intProperty)
      {
      case 1:
        return EXCLUDE_CMPSTDEV;
      case 2:
        return INCLUDE_ALL;
      case 0:
      default:
        return INCLUDE_ONLY_CMPSTDEV;
      }
    }

    public int getIntProperty()
    {
      return intProperty;
    }
  }

  /**
   * Row labels, indexed by the PROP_* constants below. There are 27 entries (0-26), and getnProps
   * reports this length, so a new row needs both a label here and a matching constant.
   */
  private static final String[] PROP_NAMES =
  {
    "Composite Standard",
    "Events to include",
    "Column width", "Comments column", "Comments column width",
            "Single column", "Show depths", "Show age from composite", "Type",
    "Disciplines", "Categories",
    "Use colours", Discipline.MICRO.getAbr(false) + " colour",
    Discipline.NANNO.getAbr(false) + " colour",
    Discipline.PALY.getAbr(false) + " colour",
    Discipline.MACRO.getAbr(false) + " colour", "No discipline colour",
    "Filter by well events", "Font size",
    "Minimum confidence", "Maximum confidence", "Confidence colours",
    "Use abbrs.", "Show names", "Show top events", "Show base events",
    "Show single events"
  };
  /**
   * Each constant is a row index into PROP_NAMES. The switches in getProperty, getPropertyClass
   * and setProperty sometimes use these constants and sometimes use PROP_STD + n or PROP_WIDTH + n
   * for the same index.
   */
  public static final int PROP_STD = 0;
  public static final int PROP_CMPSTD_EXCL = 1;
  public static final int PROP_WIDTH = 2;
  public static final int PROP_COMMENTS = 3;
  public static final int PROP_COMMENTS_WIDTH = 4;
  public static final int PROP_SINGLE = 5;
  public static final int PROP_DEPTHS = 6;
  public static final int PROP_CMPSTDAGE = 7;
  public static final int PROP_TYPE = 8;
  public static final int PROP_DISC = 9;
  public static final int PROP_CATS = 10;
  public static final int PROP_COLOURS = 11;
  public static final int PROP_COL_M = 12;
  public static final int PROP_COL_N = 13;
  public static final int PROP_COL_P = 14;
  public static final int PROP_COL_A = 15;
  public static final int PROP_COL_NULL = 16;
  public static final int PROP_FILTER = 17;
  public static final int PROP_FONT_SIZE = 18;
  public static final int PROP_MIN_CONF = 19;
  public static final int PROP_MAX_CONF = 20;
  public static final int PROP_CONF = 21;
  public static final int PROP_ABR = 22;
  public static final int PROP_EVENTNAME = 23;
  public static final int PROP_TOPS = 24;
  public static final int PROP_BASES = 25;
  public static final int PROP_SINGLES = 26;
  /**
   * Sized to match PROP_NAMES so every row index is in range. Any entry not filled in the static
   * block stays null.
   */
  private static final String[] TOOLTIP_TEXT =
          new String[PanelEventsProperties.PROP_NAMES.length];

  /**
   * Only the comments, show-names, composite-age and categories rows get tooltips.
   */
  static
  {
    TOOLTIP_TEXT[PROP_COMMENTS] = "Check this box to show a "
            + "separate column containing event comments";
    TOOLTIP_TEXT[PROP_EVENTNAME] =
            "Check this box to concatenate the abbr. and the event name if abbr. is selected.";

    TOOLTIP_TEXT[PROP_CMPSTDAGE] =
            "Show age of event in composite standard. Must have composite std selected";
    TOOLTIP_TEXT[PROP_CATS] = "Select categories of taxa to include in "
            + "the panel. If selected, ONLY events linked to taxa can be plotted.";
  }

  /**
   * Leaves every field at its initializer default and std null. It is used only by createCopy,
   * which then overwrites the values.
   */
  private PanelEventsProperties(PanelType type)
  {
    super(type);
  }

  /**
   * Builds a copy with the same panel type, then copies every property across through
   * copy(PanelProperties).
   */
  public static PanelEventsProperties createCopy(PanelEventsProperties rhs)
  {
    PanelEventsProperties p = new PanelEventsProperties(rhs.getPanelType());
    p.copy(rhs);
    return p;
  }

  @Override
  public PanelProperties copy()
  {
    return createCopy(this);
  }

  /**
   * Walks every row index. Most values go through setProperty, so an index whose value already
   * matches is left alone. The copy keeps the std reference and the Color objects, but it builds
   * new sets for disciplines and copies each category. Because indexes are visited in order,
   * PROP_ABR (22) is applied before PROP_EVENTNAME (23), and the eventNames value from rhs is the
   * one that remains.
   */
  @Override
  public void copy(PanelProperties pp)
  {
    if (!(pp instanceof PanelEventsProperties))
    {
      throw new IllegalArgumentException("PanelEventsProperties cannot copy "
              + pp);
    }

	  // The instanceof check above guarantees this cast succeeds.
	  PanelEventsProperties rhs = (PanelEventsProperties) pp;
    for (int i = 0; i < getnProps(); i++)
    {
      switch (i)
      {
      // A new HashSet is built directly rather than through setProperty. setProperty would turn an
      // empty set, or a set holding every discipline plus null, into null.
      case PROP_DISC:
        discs = rhs.discs == null ? null : new HashSet<>(rhs.discs);
        break;
      // Each category goes through Category.copy, so editing a category in the copy does not
      // change the source's filter set.
      case PROP_CATS:
        if (rhs.filter_cat == null)
        {
          filter_cat = null;
        }
        else
        {
          filter_cat = rhs.filter_cat.stream()
                  .map(cat -> Category.copy(cat))
                  .collect(Collectors.toCollection(HashSet::new));
        }
        break;
      default:
        setProperty(i, rhs.getProperty(i));
        break;
      }
    }
  }

  /**
   * Writes fields 0-9 of the saved string, each followed by '|'. The constructor reads these same
   * positions, so the order here and the cases there must stay in step.
   */
  @Override
  public String getPrefs()
  {
    String string = new String();
    String[] props = new String[10];

    props[0] = "" + columnWidth;
    props[1] = "" + (singleColumn ? 1 : 0);
    props[2] = "" + (showDepths ? 1 : 0);
    // Colours are stored as "r,g,b", so alpha is not saved. They are written in the order MACRO,
    // MICRO, NANNO, PALY, none, which the constructor reads back as cases 3-7.
    props[3] = col_A.getRed() + "," + col_A.getGreen() + "," + col_A.getBlue();
        props[4] = col_M.getRed() + "," + col_M.getGreen() + "," +
                col_M.getBlue();
        props[5] = col_N.getRed() + "," + col_N.getGreen() + "," +
                col_N.getBlue();
        props[6] = col_P.getRed() + "," + col_P.getGreen() + "," +
                col_P.getBlue();
        props[7] = col_null.getRed() + "," + col_null.getGreen() + "," +
                col_null.getBlue();
    props[8] = "" + (useColours ? "1" : "0");
    props[9] = "" + (showType ? 1 : 0);

    // Every field, including the last, gets a trailing '|'. On reading, String.split drops only
    // trailing empty strings, so the final separator adds no field.
    for (String prop : props)
    {
      string += prop + "|";
    }
    return string;
  }

  /**
   * An index at or past the end of TOOLTIP_TEXT gives null, as does any row without text.
   */
  @Override
  public String getToolTipText(int nProp)
  {
    if (nProp >= TOOLTIP_TEXT.length)
    {
      return null;
    }
    return TOOLTIP_TEXT[nProp];
  }
  /**
   * May be null. In that case the "Events to include" row is hidden and getCmpStdID falls back to
   * the superclass.
   */
  private CompositeStandard std;

  /**
   * Instance field initializers run right after super(), so every default is in place before
   * parsing. A field missing from a short string keeps its default; for example, a ten-field
   * string from getPrefs alone sets only cases 0-9.
   */
  public PanelEventsProperties(String props, SBdb sbdb,
                               CompositeStandard std,
                               PanelType panelType) throws SQLException
  {
    super(panelType);

    this.std = std;
    // With null props the object keeps all its defaults apart from std.
    if (props == null)
    {
      return;
    }

    // Fields 0-9 are written by getPrefs, the rest by getPropertiesString
    String[] s = props.split("\\|");
    // An unparsable number leaves this loop. Fields already read keep their parsed values, and all
    // later fields keep their defaults.
    try
    {
      for (int i = 0; i < s.length; i++)
      {
        switch (i)
        {
        case 0:
          columnWidth = Float.parseFloat(s[i]);
          break;
        case 1:
          singleColumn = (Integer.parseInt(s[i]) == 1);
          break;
        case 2:
          showDepths = (Integer.parseInt(s[i]) == 1);
          break;
        case 3:
          col_A = ColourUtils.getColour(s[i]);
          break;
        case 4:
          col_M = ColourUtils.getColour(s[i]);
          break;
        case 5:
          col_N = ColourUtils.getColour(s[i]);
          break;
        case 6:
          col_P = ColourUtils.getColour(s[i]);
          break;
        case 7:
          col_null = ColourUtils.getColour(s[i]);
          break;
        case 8:
          useColours = (Integer.parseInt(s[i]) == 1);
          break;
        case 9:
          showType = (Integer.parseInt(s[i]) == 1);
          break;
        // Disciplines are stored as comma-separated characters from getChar, or "null" for a null
        // entry. An empty field leaves discs null, which means no discipline filter.
        case 10:
          if (!(s[i].isEmpty()))
          {
            String[] t = s[i].split(",");
            discs = new HashSet<>();
            for (String t1 : t)
            {
              discs.add(Discipline.getDisc(t1));
            }
          }
          break;
        case 11:
          if (!(s[i].isEmpty()))
          {
            filter = Integer.parseInt(s[i]) == 1;
          }
          break;
        case 12:
          // An unknown font name is printed and the current font kept. Because it is caught here,
          // it does not stop the remaining fields from being parsed.
          if (!(s[i].isEmpty()))
          {
            try
            {
              fontSize = ChartProperties.FontSize.valueOf(s[i]);
            }
            catch (IllegalArgumentException e)
            {
              System.out.println("Exception parsing: " + s[i] + " : "
                      + e.toString());
            }
          }
          break;
        case 13:
          confidence = Integer.parseInt(s[i]) == 1;
          break;
        case 14:
          maxUnconfidence = Integer.parseInt(s[i]);
          break;
        // Sets eventNames as the opposite of abrs, so strings that end before field 18 still get a
        // value. When field 18 is present, it overrides this.
        case 15:
          abrs = Integer.parseInt(s[i]) == 1;
          eventNames = !abrs;
          break;
        case 16:
          minUnconfidence = Integer.parseInt(s[i]);
          break;
        case 17:
          cmpStdExclude = PanelEventsProperties.EventFilter.valueOf(Integer.
                  parseInt(s[i]));
          break;
        case 18:
          eventNames = Integer.parseInt(s[i]) == 1;
          break;
        case 19:
          showCmpStdAge = Integer.parseInt(s[i]) == 1;
          break;
        // Each mnemonic is looked up through the category service. Mnemonics are split on ',' and
        // fields on '|', so a mnemonic containing either character would not survive a round trip.
        case 20:
          if (!(s[i].isEmpty()))
          {
            String[] catString = s[i].split(",");
            filter_cat = new HashSet<>();
            for (int j = 0; j < catString.length; j++)
            {
              String mnemonic = catString[j];
              Category cat = sbdb.getCategoryService().findCategory(mnemonic)
                      .orElse(null);
              // The category is added only when the database is not connected, with MICRO and
              // black as its discipline and colour. A mnemonic that is missing while connected is
              // dropped.
              if ((cat == null) && (!sbdb.isConnected()))
              {
                cat = sbdb.getCategoryService().addCategory(mnemonic,
                        Discipline.MICRO, mnemonic, Color.BLACK);
              }
              if (cat != null)
              {
                filter_cat.add(cat);
              }
            }
          }
          break;
        case 21:
          showTops = Integer.parseInt(s[i]) == 1;
          break;
        case 22:
          showBases = Integer.parseInt(s[i]) == 1;
          break;
        case 23:
          showSingles = Integer.parseInt(s[i]) == 1;
          break;
        case 24:
          showCommentsColumn = Integer.parseInt(s[i]) == 1;
          break;
        case 25:
          commentsColumnWidth = Float.parseFloat(s[i]);
          break;
        }
      }
    }
    catch (NumberFormatException e)
    {
    }
  }
  /**
   * Field defaults: a 70-unit column, depths and type shown, names rather than abbreviations, all
   * event kinds shown, and no discipline or category filter.
   */
  boolean showCmpStdAge = false;
  /**
   * Written and read through EventFilter.getIntProperty and valueOf(int). hashCode and
   * getPropertiesString call it without a null check.
   */
  private EventFilter cmpStdExclude = EventFilter.INCLUDE_ONLY_CMPSTDEV;
  float columnWidth = 70;
  boolean singleColumn = false;
  boolean showDepths = true;
  boolean showType = true;
  boolean abrs = false;
  /**
   * Evaluated after abrs has been initialized to false, so this starts as true.
   */
  boolean eventNames = !abrs;
  boolean showCommentsColumn = false;
  float commentsColumnWidth = 50f;
  ChartProperties.FontSize fontSize = ChartProperties.FontSize.TINY;
  private boolean useColours = false;
  private Color col_M = Color.BLACK;
  private Color col_N = Color.BLUE;
  private Color col_P = Color.RED;
  private Color col_A = Color.GREEN;
  private Color col_null = Color.LIGHT_GRAY;
  /**
   * Null means every discipline passes plotEventDisc. The set may hold null, which stands for
   * events with no discipline.
   */
  private Set<Discipline> discs = null;
  private Set<Category> filter_cat = null;
  /**
   * Neither filter nor confidence has an initializer, so both start false.
   */
  private boolean filter;
  boolean confidence;

  /**
   * Maps each discipline to its colour, and a null discipline to col_null. The default branch
   * covers any other enum constant: it asserts, and when assertions are off it returns col_null.
   */
  public Color getColor(Discipline discID)
  {
    if (discID == null)
    {
      return col_null;
    }
    switch (discID)
    {
    case MICRO:
      return col_M;
    case NANNO:
      return col_N;
    case PALY:
      return col_P;
    case MACRO:
      return col_A;
    default:
      assert false;
      return col_null;
    }
  }

  /**
   * A null set lets every discipline through. Otherwise the set must contain the exact value, and
   * contains(null) matches only if a null entry was stored.
   */
  public boolean plotEventDisc(Discipline discID)
  {
    return (discs == null) || discs.contains(discID);
  }

  /**
   * With no category filter, every event passes. Once a filter exists, an event with a null or
   * empty mnemonic is rejected.
   */
  public boolean plotEventCategory(String mnem)
  {
    if ((filter_cat == null) || filter_cat.isEmpty())
      return true;
    if ((mnem == null) || mnem.isEmpty())
      return false;
    // Upper-cases only the event mnemonic and tests it as a prefix match. For example, the filter
    // mnemonic "PL" accepts the event mnemonic "pla1" because "PLA1" starts with "PL", while a
    // lower-case filter mnemonic never matches.
    return filter_cat.stream().map(Category::getMnemonic)
            .anyMatch(m -> mnem.toUpperCase().startsWith(m));
  }
  boolean showTops = true;
  boolean showBases = true;
  boolean showSingles = true;
  /**
   * These bound the stored unconfidence values, from 0 up to 100. They are set through the
   * PROP_MAX_CONF and PROP_MIN_CONF rows.
   */
  int maxUnconfidence = 100;
  int minUnconfidence = 0;

  /**
   * 'F' is controlled by showTops and 'L' by showBases. Every other character, including
   * unexpected ones, is controlled by showSingles.
   */
  public boolean plotEventType(char eventType)
  {
    switch (eventType)
    {
    case 'F':
      return showTops;
    case 'L':
      return showBases;
    default:
      return showSingles;
    }
  }

  public int getnProps()
  {
    return PROP_NAMES.length;
  }

  /**
   * Hides rows that do not apply. The events-to-include row needs an EVENT panel with a standard
   * set, the comments width row needs the comments column on, the composite-age row needs an EVENT
   * panel, and the well-event filter row needs a CMPSTD panel.
   */
  public boolean showRow(int row)
  {
    switch (row)
    {
    case PROP_CMPSTD_EXCL:
      return getPanelType() == PanelType.EVENT && std != null;
    case PROP_COMMENTS_WIDTH:
      return this.showCommentsColumn;
    case PROP_CMPSTDAGE:
      return getPanelType() == PanelType.EVENT;
    case PROP_FILTER:
      return getPanelType() == PanelType.CMPSTD;
    }
    return true;
  }

  /**
   * PROP_STD and PROP_COMMENTS report dependencies because showRow's results for PROP_CMPSTD_EXCL
   * and PROP_COMMENTS_WIDTH depend on them.
   */
  @Override
  public boolean hasShowRowDependencies(int i)
  {
    switch (i)
    {
    case PROP_STD:
    case PROP_COMMENTS:
      return true;
    default:
      return false;
    }
  }

  /**
   * On CMPSTD panels, the depths row is labelled "Show ages". Every other case falls through to
   * the fixed label.
   */
  public String getPropertyName(int nProp)
  {
    switch (nProp)
    {
    case PROP_DEPTHS:
      switch (this.getPanelType())
      {
      case CMPSTD:
        return "Show ages";
      default:
        break;
      }
    }
    return PROP_NAMES[nProp];
  }

  /**
   * Returns the boxed value for a row. PROP_STD + 1 is PROP_CMPSTD_EXCL, and PROP_WIDTH + 1 to + 3
   * are the comments, comments-width and single-column rows.
   */
  public Object getProperty(int nProp)
  {
    switch (nProp)
    {
    case PROP_STD:
      return std;
    case PROP_STD + 1:
      return cmpStdExclude;
    case PROP_WIDTH:
      // Both widths are truncated to int here (70.9 becomes 70). setProperty compares against this
      // truncated value.
      return (int) columnWidth;
    case PROP_WIDTH + 1:
      return this.showCommentsColumn;
    case PROP_WIDTH + 2:
      return (int) this.commentsColumnWidth;
    case PROP_WIDTH + 3:
      return singleColumn;
    case PROP_DEPTHS:
      return showDepths;
    case PROP_CMPSTDAGE:
      return this.showCmpStdAge;
    case PROP_TYPE:
      return showType;
    case PROP_DISC:
      return (discs);
    case PROP_CATS:
      return filter_cat;
    case PROP_COLOURS:
      return useColours;
    case PROP_COL_M:
      return col_M;
    case PROP_COL_N:
      return col_N;
    case PROP_COL_P:
      return col_P;
    case PROP_COL_A:
      return col_A;
    case PROP_COL_NULL:
      return col_null;
    case PROP_FILTER:
      return filter;
    case PROP_FONT_SIZE:
      return fontSize;
    case PROP_MIN_CONF:
      // The minimum-confidence row is built from maxUnconfidence, and the maximum row from
      // minUnconfidence. setProperty writes each row back to the same field it reads here.
      return Confidence.getMaxUnconfidence(this.maxUnconfidence);
    case PROP_MAX_CONF:
      return Confidence.getConfidence(minUnconfidence);
    case PROP_CONF:
      return confidence;
    case PROP_ABR:
      return this.abrs;
    case PROP_EVENTNAME:
      return this.eventNames;
    case PROP_TOPS:
      return showTops;
    case PROP_BASES:
      return showBases;
    case PROP_SINGLES:
      return showSingles;
    }
    // Reached only for an index outside 0-26.
    assert false;
    return null;
  }

  /**
   * Gives the value type for each row. Widths are Integer, and flags are Boolean.
   */
  public Class<?> getPropertyClass(int nProp)
  {
    switch (nProp)
    {
    case PROP_STD:
      return CompositeStandard.class;
    case PROP_STD + 1:
      return EventFilter.class;
    case PROP_WIDTH:
    case PROP_WIDTH + 2:
      return Integer.class;
    case PROP_WIDTH + 1:
    case PROP_WIDTH + 3:
    case PROP_DEPTHS:
    case PROP_CMPSTDAGE:
    case PROP_TYPE:
    case PROP_COLOURS:
    case PROP_FILTER:
    case PROP_CONF:
    case PROP_ABR:
    case PROP_EVENTNAME:
    case PROP_TOPS:
    case PROP_BASES:
    case PROP_SINGLES:
      return Boolean.class;
    // Disciplines report Discipline[] and categories report Category, yet getProperty returns a
    // Set for both and setProperty expects a Set.
    case PROP_DISC:
      return Discipline[].class;
    case PROP_CATS:
      return Category.class;
    case PROP_COL_M:
    case PROP_COL_N:
    case PROP_COL_P:
    case PROP_COL_A:
    case PROP_COL_NULL:
      return Color.class;
    case PROP_FONT_SIZE:
      return ChartProperties.FontSize.class;
    case PROP_MIN_CONF:
    case PROP_MAX_CONF:
      return Confidence.class;
    }
    assert false;
    return null;
  }

  /**
   * Returns false and changes nothing when the new value equals the current one. It returns true
   * after any assignment.
   */
  public boolean setProperty(int nProp, Object prop)
  {
    // The XOR is false when both values are null or both are non-null. Both null returns false.
    // When both are non-null, an equal value returns false, for example a current width of 70
    // against Integer 70. A null-to-value or value-to-null change always proceeds.
    if (!(getProperty(nProp) == null ^ prop == null))
    {
      if (getProperty(nProp) == null || getProperty(nProp).equals(prop))
      {
        return false;
      }
    }
    switch (nProp)
    {
    case PROP_STD:
      std = (CompositeStandard) prop;
      break;
    case PROP_STD + 1:
      cmpStdExclude = (PanelEventsProperties.EventFilter) prop;
      break;
    // Accepts anything whose toString is an integer, such as Integer 80 or "80". Text like "80.5"
    // throws NumberFormatException.
    case PROP_WIDTH:
      columnWidth = Integer.parseInt(prop.toString());
      break;
    case PROP_WIDTH + 1:
      this.showCommentsColumn = (Boolean) prop;
      break;
    case PROP_WIDTH + 2:
      this.commentsColumnWidth = Integer.parseInt(prop.toString());
      break;
    case PROP_WIDTH + 3:
      singleColumn = (Boolean) prop;
      break;
    case PROP_DEPTHS:
      showDepths = (Boolean) prop;
      break;
    case PROP_CMPSTDAGE:
      this.showCmpStdAge = (Boolean) prop;
      break;
    case PROP_TYPE:
      showType = (Boolean) prop;
      break;
    case PROP_DISC:
      // A non-Set value clears the filter. An empty set, or one with as many members as
      // Discipline.values() plus one (every discipline and the null entry), also becomes null,
      // meaning every discipline is drawn.
      if (prop instanceof Set)
      {
        Set set = (Set) prop;
        if (set.isEmpty() || (set.size() == (Discipline.values().length + 1)))
        {
          discs = null;
        }
        else
        {
          discs = new HashSet<>();
          Iterator it = set.iterator();
          while (it.hasNext())
          {
            Object o = it.next();
            // Any element that is not a Discipline is stored as null, which is the no-discipline
            // entry that plotEventDisc can match.
            if (!(o instanceof Discipline))
            {
              o = null;
            }
            discs.add((Discipline) o);
          }
        }
      }
      else
      {
        discs = null;
      }
      break;
    case PROP_CATS:
      // Keeps the caller's set itself rather than a copy. That is why copy rebuilds categories
      // instead of calling this method.
      this.filter_cat = prop == null ? null : (Set<Category>) prop;
      break;
    case PROP_COLOURS:
      useColours = (Boolean) prop;
      break;
    case PROP_COL_M:
      col_M = (Color) prop;
      break;
    case PROP_COL_N:
      col_N = (Color) prop;
      break;
    case PROP_COL_P:
      col_P = (Color) prop;
      break;
    case PROP_COL_A:
      col_A = (Color) prop;
      break;
    case PROP_COL_NULL:
      col_null = (Color) prop;
      break;
    case PROP_FILTER:
      filter = (Boolean) prop;
      break;
    case PROP_FONT_SIZE:
      fontSize = (ChartProperties.FontSize) prop;
      break;
    // Stores the Confidence's database integer into the field that getProperty reads for this same
    // row.
    case PROP_MIN_CONF:
      maxUnconfidence = ((Confidence) prop).getDBint();
      break;
    case PROP_MAX_CONF:
      minUnconfidence = ((Confidence) prop).getDBint();
      break;
    case PROP_CONF:
      confidence = (Boolean) prop;
      break;
    // Turning abbreviations off forces event names on, so each event still shows either its
    // abbreviation or its name. The same rule applies below when eventNames is set directly.
    case PROP_ABR:
      this.abrs = (Boolean) prop;
      if (!abrs)
        eventNames = true;
      break;
    case PROP_EVENTNAME:
      this.eventNames = (Boolean) prop;
      if (!abrs)
        eventNames = true;
      break;
    case PROP_TOPS:
      showTops = (Boolean) prop;
      break;
    case PROP_BASES:
      showBases = (Boolean) prop;
      break;
    case PROP_SINGLES:
      showSingles = (Boolean) prop;
      break;
    default:
      assert false;
    }
    return true;
  }

  /**
   * Appends fields 10-25 after getPrefs' ten fields, giving the full 26-field string that the
   * constructor parses. props[n] here is read back as case n + 10.
   */
  public String getPropertiesString()
  {
    String string = getPrefs();
    String[] props = new String[16];
    String discString = "";
    if (discs != null)
    {
      // HashSet iteration order decides the order of the discipline characters. A null member is
      // written as "null".
      for (Discipline d : discs)
      {
        if (!(discString.isEmpty()))
        {
          discString += ",";
        }
        if (d != null)
        {
          discString += d.getChar();
        }
        else
        {
          discString += "null";
        }
      }
    }

    props[0] = discString + "";
    props[1] = "" + (filter ? 1 : 0);
    props[2] = "" + fontSize.name();
    props[3] = "" + (confidence ? 1 : 0);
    props[4] = "" + maxUnconfidence;
    props[5] = "" + (abrs ? 1 : 0);
    props[6] = "" + minUnconfidence;
    props[7] = "" + cmpStdExclude.getIntProperty();
    props[8] = "" + (this.eventNames ? 1 : 0);
    props[9] = "" + (this.showCmpStdAge ? 1 : 0);
    String catString = "";
    if (filter_cat != null)
    {
      // A null category set and an empty one both produce an empty field, and the constructor then
      // leaves filter_cat null.
      catString += filter_cat.stream().map(Category::getMnemonic).collect(
                      Collectors.joining(","));
    }
    props[10] = catString;
    props[11] = "" + (showTops ? 1 : 0);
    props[12] = "" + (showBases ? 1 : 0);
    props[13] = "" + (showSingles ? 1 : 0);
    props[14] = "" + (this.showCommentsColumn ? 1 : 0);
    props[15] = "" + commentsColumnWidth;

    for (String prop : props)
    {
      string += prop + "|";
    }
    return string;
  }

  /**
   * PROP_DISC and PROP_STD both reach the final return true. For PROP_STD the panel-type test
   * returns true on either path. Every other index returns false.
   */
  @Override
  public boolean allowNull(int nProp)
  {
    switch (nProp)
    {
    case PROP_DISC:
			break;
		case PROP_STD:
      if (getPanelType() == PanelType.EVENT)
      {
				return true;
			}
      break;
      default:
        return false;
    }
    return true;
  }

  /**
   * Mixes every field using the multiplier 29, with float widths taken through floatToIntBits.
   * fontSize and cmpStdExclude are read without null checks, so both must be set.
   */
  @Override
  public int hashCode()
  {
    int hash = 7;
    hash = 29 * hash + (this.std != null ? this.std.hashCode() : 0);
    hash = 29 * hash + Float.floatToIntBits(this.columnWidth);
    hash = 29 * hash + (this.singleColumn ? 1 : 0);
    hash = 29 * hash + (this.showDepths ? 1 : 0);
    hash = 29 * hash + (this.showType ? 1 : 0);
    hash = 29 * hash + (this.useColours ? 1 : 0);
    hash = 29 * hash + (this.col_M != null ? this.col_M.hashCode() : 0);
    hash = 29 * hash + (this.col_N != null ? this.col_N.hashCode() : 0);
    hash = 29 * hash + (this.col_P != null ? this.col_P.hashCode() : 0);
    hash = 29 * hash + (this.col_A != null ? this.col_A.hashCode() : 0);
    hash = 29 * hash + (this.col_null != null ? this.col_null.hashCode() : 0);
    hash = 29 * hash + (this.discs != null ? this.discs.hashCode() : 0);
    hash = 29 * hash + (this.filter ? 1 : 0);
    hash = 29 * hash + (this.confidence ? 1 : 0);
    hash = 29 * hash + (this.abrs ? 1 : 0);
    hash = 29 * hash + this.maxUnconfidence;
    hash = 29 * hash + this.minUnconfidence;
    hash = 29 * hash + this.fontSize.hashCode();
    hash = 29 * hash + this.cmpStdExclude.getIntProperty();
    hash = 29 * hash + (this.eventNames ? 1 : 0);
    hash = 29 * hash + (this.showCmpStdAge ? 1 : 0);
    hash = 29 * hash + (this.filter_cat != null ? this.filter_cat.hashCode() :
            0);
    hash = 29 * hash + (this.showTops ? 1 : 0);
    hash = 29 * hash + (this.showBases ? 1 : 0);
    hash = 29 * hash + (this.showSingles ? 1 : 0);
    hash = 29 * hash + (this.showCommentsColumn ? 1 : 0);
    hash = 29 * hash + Float.floatToIntBits(this.commentsColumnWidth);
    return hash;
  }

  /**
   * Looser than equality. The MACRO, PALY, NANNO and MICRO colours are ignored, and column widths
   * may differ by up to 3. Every other row, including the no-discipline colour, must be equal.
   */
  @Override
  public boolean isSimilarTo(PanelProperties comp)
  {
    if (!(comp instanceof PanelEventsProperties))
    {
      return false;
    }
    // An equal object is similar without the per-row walk.
    if (this.equals(comp))
    {
      return true;
    }
    PanelEventsProperties rhs = (PanelEventsProperties) comp;
    for (int i = 0; i < this.getnProps(); i++)
    {
      Object iProp1 = this.getProperty(i);
      Object iProp2 = rhs.getProperty(i);
      switch (i)
      {
      case PROP_COL_A:
      case PROP_COL_P:
      case PROP_COL_N:
      case PROP_COL_M:
        break;
      case PROP_WIDTH:
        // Compares the raw float widths. For example, 70 and 73 differ by 3 and pass, while 70 and
        // 73.5 fail.
        if (Math.abs(this.columnWidth - rhs.columnWidth) > 3)
        {
          return false;
        }
        break;
      default:
        if (!Objects.equals(iProp1, iProp2))
        {
          return false;
        }
        break;
      }

    }
    return true;
  }

  public boolean singleColumn()
  {
    return singleColumn;
  }

  public boolean showType()
  {
    return showType;
  }

  public boolean showDepths()
  {
    return showDepths;
  }

  public boolean showCmpStdAge()
  {
    return showCmpStdAge;
  }

  /**
   * The comments width counts only when that column is shown. With the defaults this gives 70, or
   * 70 + 50 = 120 once comments are on.
   */
  public float panelWidth()
  {

    return columnWidth + (this.showCommentsColumn ? this.commentsColumnWidth
            : 0);
  }

  public boolean useColours()
  {
    return useColours;
  }

  public boolean filter()
  {
    return this.filter;
  }

  public boolean showTops()
  {
    return showTops;
  }

  public boolean showBases()
  {
    return showBases;
  }

  public boolean showSingles()
  {
    return showSingles;
  }

  public CompositeStandard getCmpStd()
  {
    return this.std;
  }

  public EventFilter cmpStdExclude()
  {
    return cmpStdExclude;
  }

  /**
   * Uses the held standard's ID when one is set, and otherwise the superclass result.
   */
  public int getCmpStdID()
  {
    if (std != null)
    {
      return std.getStdID();
    }
    return super.getCmpStdID();
  }
}
