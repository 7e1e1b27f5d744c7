/*
 * Holds the settings of one taxon occurrence panel: its type, caption, a type-specific properties
 * object, default and overplot flags, and an optional Filter. The Filter narrows the panel to a
 * taxon, category, group, group set or composite standard, or asks for one panel per category or
 * group. Panels are built from a stored properties string, from a ready properties object, by
 * copy, or by copyToDb, which relinks database objects to another database. Loaders then call
 * setters such as specID, groupID or catMnem, and each of these replaces the single filter, so the
 * last one that takes effect wins. getPropertiesString writes the filter flags and properties out,
 * and setOccProps reads those flags back.
 */
package ixtenix.panel;

import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.SpeciesType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.ImageIcon;

import ixtenix.core.CaptionTemplate;

import model3.CompositeStandard;
import model3.IGDScheme;
import model3.SBdb;
import model3.Taxon;
import model3.TxGroup;
import model3.TxGroupSet;

import util.SBException;

public class PanelTaxonOcc {
    
    /**
     * Fixed at construction; it decides which properties subclass is built and whether the
     * TAXON-only setters below do anything.
     */
    final PanelTaxonType type;
    private String caption;
    
    /**
     * Always an instance matching type (samples, taxon or dendrogram properties); only the private
     * constructor leaves it null until copyToDb fills it.
     */
    private PanelTaxonPropertiesBase panelProperties;
    private boolean isDefaultProps;
    private boolean overplot;
    /**
     * Null means the panel has no filter; at most one filter is held at a time.
     */
    private Filter filter = null; 
    
    /**
     * Property indices understood by getPropertyClass.
     */
    public static final int PROP_CAPTION = 0,
                            PROP_FILTER = 1,
                            PROP_SUBCATS = 2,
                            PROP_DEFAULT = 3,
                            PROP_OVERPLOT = 4;
    
    /**
     * Kept only for the identity test in wasCopiedFrom; it takes no part in equals or hashCode.
     */
    private final PanelTaxonOcc original; //non-null if copied from another panel
                            
    /**
     * Parses the stored properties string into the subclass that matches type; std is passed on
     * only to taxon properties.
     */
    public PanelTaxonOcc (PanelTaxonType type, boolean isDefault, String props,
            CompositeStandard std, boolean overplot){
        this.type = type;
        this.isDefaultProps = isDefault;
        this.overplot = overplot;
        this.original = null;
        setProperties(props, std);
    }
    
    /**
     * Takes a ready properties object; the asserts check that it matches type only when assertions
     * are enabled. A null props falls back to the defaults that setProperties builds from a null
     * string.
     */
    public PanelTaxonOcc(PanelTaxonType type, PanelTaxonPropertiesBase props,
            boolean isDefault, boolean overplot){
        this.type = type;
        if (props == null){
            setProperties(null, null);
        }else{
            switch(type){
                case SAMPLES:
                    assert props instanceof PanelTaxonSamplesProperties;
                    break;
                case TAXON:
                    assert props instanceof PanelTaxonProperties;
                    break;
                case DENDRO:
                    assert props instanceof PanelDendrogramProperties;
                    break;
                default:
                    assert false;
            }
            this.panelProperties = props;
        }
        this.isDefaultProps = isDefault;
        this.overplot = overplot;
        this.original = null;
    }

    
    /**
     * An unknown type leaves panelProperties unset (and fails the assert when assertions are on).
     */
    private void setProperties(String props, CompositeStandard std){
        switch(type){
            case SAMPLES:
                panelProperties = new PanelTaxonSamplesProperties(props);
                break;
            case TAXON:
                this.panelProperties = new PanelTaxonProperties(props, std);
                break;
            case DENDRO:
                this.panelProperties = new PanelDendrogramProperties(props);
                break;
            default:
                assert false;
        }
    }
    
    /**
     * Reads the '|'-separated flags that getPropertiesString writes before '^': index 0 is the
     * include-subcategories flag and index 1 the composite standard flag, and any further fields
     * are ignored. For example "1|0" sets includeSubCats on an existing category filter and leaves
     * the filter alone. "0|1" with a non-null std replaces whatever filter there was with a
     * composite standard filter.
     */
    public void setOccProps(String occProps, CompositeStandard std){ 
        if (occProps == null || occProps.isEmpty()){
            return;
        }
        String[] splits = occProps.split("\\|");
        for (int i=0; i<splits.length; i++){
            switch(i){
                case 0:
                    if (filter != null){
                        // Re-applying the same filter object through setFilter lets it clear the
                        // flag for anything that is not a category.
                        filter.setFilter(filter.filter, Integer.parseInt(splits[i]) == 1);
                    }
                    break;
                case 1:
                    if (Integer.parseInt(splits[i]) == 1 && std != null){
                        // Created after index 0 was handled, so this new filter keeps
                        // includeSubCats false.
                        this.filter = new Filter (std, false);
                    }
                    break;
            }
        }
    }
    
    /**
     * Deep enough to be edited separately: the Filter wrapper and the properties are copied, while
     * the filtered object itself stays shared.
     */
    public PanelTaxonOcc(PanelTaxonOcc rhs){
        this.original = rhs;
        this.type = rhs.type;
        this.caption = rhs.caption;
        this.filter = Filter.createCopy(rhs.filter);
        this.panelProperties = rhs.panelProperties.createCopy();
        this.isDefaultProps = rhs.isDefaultProps;
        this.overplot = rhs.overplot;
    }
    
    /**
     * Only for copyToDb, which sets every other field itself.
     */
    private PanelTaxonOcc(PanelTaxonType type){
        this.type = type;
        this.original = null;
    }
    
    /**
     * Copies the supplied occurrence panel, linking its composite standards, schemes,
     * groups, species types and filter to the corresponding objects in the given database.
     * If the filter category cannot be found in the given database, the copy has no filter.
     * @param wsOcc - panel to copy
     * @param ws - workspace containing wsOcc
     * @param db - database to which to copy wsOcc
     * @throws SQLException 
     * @return A copy of wsOcc for db
     */
    public static PanelTaxonOcc copyToDb(PanelTaxonOcc wsOcc, SBdb ws, SBdb db)
            throws SQLException, SBException{
        
        // Starts from a bare panel so that every database object can be set to its counterpart in
        // db instead of the one in ws.
        PanelTaxonOcc dbOcc = new PanelTaxonOcc(wsOcc.type);
                
        dbOcc.caption = wsOcc.caption;
        dbOcc.isDefaultProps = wsOcc.isDefaultProps;        
        dbOcc.overplot = wsOcc.overplot;  
                
        // The linking below is done on a copy so that wsOcc's own properties are left untouched.
        PanelTaxonPropertiesBase wsPropertiesCopy = wsOcc.panelProperties.createCopy();
        if(wsPropertiesCopy instanceof PanelTaxonProperties){
            PanelTaxonProperties wsProp = (PanelTaxonProperties) wsPropertiesCopy;
            
            if (wsProp.hdrScheme != null){
                wsProp.hdrScheme = wsProp.hdrScheme.getLink();
                assert wsProp.hdrScheme != null; //shouldn't fail
            }
            if (wsProp.cmpStd != null){
                wsProp.cmpStd = wsProp.cmpStd.getLink();   
                assert wsProp.cmpStd != null; //shouldn't fail
            }
            if (wsProp.exclGroup != null){
                wsProp.exclGroup = wsProp.exclGroup.getLink();
                assert wsProp.exclGroup != null; //shouldn't fail
            }
            // Species types are matched by description rather than ID: each ws ID is turned into
            // its description, and that description is looked up or added in db to get db's ID.
            // orElseThrow throws NoSuchElementException if a ws ID has no species type.
            if (wsProp.subTypes != null){
                Set<Integer> dbSubTypes = new HashSet<>();
                for (Integer wsSpecTypeID: wsProp.subTypes){
                    String specType = ws.getSpeciesTypeService().getSpeciesType(wsSpecTypeID)
                            .map(SpeciesType::description).orElseThrow();
                    dbSubTypes.add(db.getSpeciesTypeService().getAddSpeciesType(specType).specTypeID());
                }
                wsProp.subTypes = dbSubTypes;
            }            
        }
           
        dbOcc.panelProperties = wsPropertiesCopy;
        // The plain copy keeps for-each codes and category-array filters as they are; the branches
        // below replace the other kinds with their linked versions.
        dbOcc.filter = Filter.createCopy(wsOcc.filter);
        if (wsOcc.getFilterSpec() != null){
            // specID does nothing unless the panel type is TAXON, so a non-taxon panel keeps the
            // copied filter here.
            dbOcc.specID(wsOcc.getFilterSpec().getLink().getSpecID(), db);
        }
        if (wsOcc.getFilterGroup() != null){
            dbOcc.setFilterGroup(wsOcc.getFilterGroup().getLink());
        }
        if (wsOcc.getFilterSet() != null){
            dbOcc.setID(wsOcc.getFilterSet().getLink().getID(), db);
        }
        if (wsOcc.getFilterCmpStd() != null){
            dbOcc.setFilter(new Filter(wsOcc.getFilterCmpStd().getLink(), true)); //second arg is ignored for composite standards
        }
        // The category is found by mnemonic: first an exact match, then
        // findCategoryOrSuperCategory. includeSubCats has to be set again because setFilterCat
        // always starts it as false.
        if (wsOcc.getFilterCat() != null){
            Category dbCat = db.getCategoryService().findCategory(wsOcc.getFilterCat().getMnemonic())
                    .orElse(null);
            if (dbCat != null){
                dbOcc.setFilterCat(dbCat);
                dbOcc.setIncludeSubCats(wsOcc.getIncludeSubCats());
            }else{
                dbCat = db.getCategoryService().findCategoryOrSuperCategory
                                (wsOcc.getFilterCat().getMnemonic()).orElse(null);
                if (dbCat != null){
                    dbOcc.setFilterCat(dbCat);
                    dbOcc.setIncludeSubCats(wsOcc.getIncludeSubCats());
                }else{
                    //Not a show stopper - but print a warning..
                    System.out.println("Warning: could not set filter category for ws cat: "
                            + wsOcc.getFilterCat().getMnemonic());
                    // Without a match the copy ends up with no filter at all, rather than one that
                    // points at a ws category.
                    dbOcc.filter = null;
                }
            }
        }
        
    
        return dbOcc;
    }
    
    /**
     * Indicates whether this object was copied from the given parameter
     * @param original
     * @return true if this object was copied from the given parameter, false otherwise
     */
    public boolean wasCopiedFrom(PanelTaxonOcc original){
        // An identity comparison: it is true only for the exact object passed to the copy
        // constructor, and false for panels built in any other way.
        return original == this.original;
    }
    
    /**
     * A specID of zero or less means no taxon filter, and the current filter is then left
     * unchanged.
     */
    public void specID(int specID, SBdb sbdb) throws SQLException{
        if (type != PanelTaxonType.TAXON || specID <=0){ //sample panels don't have filters
            return;
        }
        this.filter = new Filter(sbdb.getTaxon(specID), false);
    }
    
    /**
     * Zero or negative IDs are ignored, but a positive ID that the database does not know is an
     * error.
     */
    public void groupID(int groupID, SBdb sbdb) throws SQLException{
        if (groupID <= 0){
            return;
        }
        TxGroup group = sbdb.getTxGroup(groupID);
        if (group == null){
            throw new IllegalArgumentException("Attempt to create panel filter from null group with ID  "+groupID);
        }
        setFilterGroup(group);
        
    }
    
    void setFilterGroup(TxGroup group){
        this.filter = new Filter(group, false);
    }
    
    /**
     * Follows the same rules as groupID: a positive ID has to resolve to a group set.
     */
    public void setID(int setID, SBdb sbdb) throws SQLException{
        if (setID <= 0){
            return;
        }
        TxGroupSet groupSet = sbdb.getTxGroupSet(setID);
        if (groupSet == null){
            throw new IllegalArgumentException("Attempt to create panel filter from null group set with ID  "+setID);
        }
        this.filter = new Filter(sbdb.getTxGroupSet(setID), false);        
    }
    
    /**
     * A null or empty mnemonic leaves the filter unchanged; otherwise the lookup result is passed
     * to setFilterCat even when no category matched.
     */
    public void catMnem(String mnem, SBdb sbdb) throws SQLException{
        if (mnem == null || mnem.isEmpty()){
            return;
        }
        setFilterCat(sbdb.getCategoryService().findCategory(mnem).orElse(null));
    }
    
    /**
     * Only the two known codes replace the filter; any other value is ignored.
     */
    public void forEach(int forEachInt){
        if (forEachInt == Filter.FOR_EACH_CAT){
            this.filter = new Filter(Filter.FOR_EACH_CAT, false);
        }else if (forEachInt == Filter.FOR_EACH_GROUP){
            this.filter = new Filter(Filter.FOR_EACH_GROUP, false);
        }
    }
    
    void setFilterCat(Category cat){
        this.filter = new Filter(cat, false);
    }
    
    
    public PanelTaxonPropertiesBase getProperties(){
        return this.panelProperties;
    }
    
    public String getCaption(){
        return this.caption;
    }
    
    public boolean isDefault(){
        return this.isDefaultProps;
    }
    
    public boolean isOverplot(){
        return this.overplot;
    }
    
    public void setPropertiesObj(PanelTaxonPropertiesBase props){
        this.panelProperties = props;
    }
    
    /**
     * Returns the wrapped object (taxon, category, group and so on), not the Filter wrapper;
     * getFilterObj returns the wrapper.
     */
    public Object getFilter(){
        if (this.filter != null){
            return filter.filter;
        }
        return null;
    }
    
    public Filter getFilterObj(){
        return filter;
    }
    
    /**
     * The flag counts only for a single Category filter; false is returned for every other filter
     * kind, a category array included.
     */
    public boolean getIncludeSubCats(){
        if (filter != null && filter.filter instanceof Category){
            return filter.includeSubCats;
        }
        return false;
    }
    
    public Taxon getFilterSpec(){
        return filter != null && filter.filter instanceof Taxon
                ? (Taxon) filter.filter
                : null;        
    }
    
    public TxGroup getFilterGroup(){
        return filter != null && filter.filter instanceof TxGroup
                ? (TxGroup) filter.filter
                : null;        
    }
    
    
    public TxGroupSet getFilterSet(){
        return filter != null && filter.filter instanceof TxGroupSet
                ? (TxGroupSet) filter.filter
                : null;        
    }
    
    /**
     * Returns a Category.copy of the held category, so editing the result does not change the
     * filter.
     */
    public Category getFilterCat(){
        return filter != null && filter.filter instanceof Category
                ? Category.copy((Category) filter.filter)
                : null;        
    }  
    
    /**
     * Non-null only for the for-each codes, which are the only Integer filters the Filter
     * constructor accepts.
     */
    public Integer getForEachInt(){
        return filter != null && filter.filter instanceof Integer
                ? (Integer) filter.filter
                : null;        
    }
    
    public CompositeStandard getFilterCmpStd(){
        return filter != null && filter.filter instanceof CompositeStandard
                ? (CompositeStandard) filter.filter
                : null;  
    }
        
    /**
     * This and the three setters below apply only to TAXON panels, where panelProperties is a
     * PanelTaxonProperties so the cast holds. IDs of zero or less are ignored, and the looked-up
     * object is passed on even if it is null.
     */
    public void highlightGroup(int groupID, SBdb sbdb) throws SQLException{
        if (type != PanelTaxonType.TAXON || groupID <= 0){
            return;
        }
        TxGroup group = sbdb.getTxGroup(groupID);
        ((PanelTaxonProperties) this.getProperties()).setProperty(PanelTaxonProperties.PROP_HDR_GROUP, group);
    }
        
    
    public void relativeGroupSet(int grpSetID, SBdb sbdb) throws SQLException{
        if (type != PanelTaxonType.TAXON || grpSetID <= 0){
            return;
        }
        TxGroupSet groupSet = sbdb.getTxGroupSet(grpSetID);
        ((PanelTaxonProperties) this.getProperties()).setProperty(PanelTaxonProperties.PROP_RELATIVE_GROUP_SET, groupSet);
    }
    
    public void hdrScheme(int schID, SBdb sbdb) throws SQLException{
        if (type != PanelTaxonType.TAXON || schID <= 0){
            return;
        }
        IGDScheme scheme = sbdb.getIGDScheme(schID);
        ((PanelTaxonProperties) this.getProperties()).setProperty(PanelTaxonProperties.PROP_HDR_SCHEME, scheme);
    }
    
    public void exclGrp(int exclGrpID, SBdb sbdb) throws SQLException{
        if (type != PanelTaxonType.TAXON || exclGrpID <= 0){
            return;
        }
        TxGroup txGroup = sbdb.getTxGroup(exclGrpID);
        ((PanelTaxonProperties) this.getProperties()).setProperty(PanelTaxonProperties.PROP_EXCL_GRP, txGroup);
    }
    
    
    
    /**
     * A composite standard filter takes precedence over the standard held in the panel properties.
     */
    public Integer getStdID(){
        if (getFilterCmpStd() != null){
            return getFilterCmpStd().getID();
        }else{
            return panelProperties.getStdID();
        }
    }
    
    /**
     * Covers the same fields as equals and leaves original out, so a copy with equal properties
     * and filter hashes the same as its source.
     */
    @Override
    public int hashCode(){
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.caption);
        hash = 97 * hash + Objects.hashCode(this.panelProperties);
        hash = 97 * hash + (this.isDefaultProps ? 1 : 0);
        hash = 97 * hash + Objects.hashCode(this.filter);
        hash = 97 * hash + Objects.hashCode(this.overplot);
        
        return hash;
    }
    
    @Override
    public boolean equals(Object obj){
        if (obj == null)
            return false;
            
        if (getClass() != obj.getClass())
            return false;
        
        final PanelTaxonOcc other = (PanelTaxonOcc) obj;
        if (this.type != other.type)
            return false;
        if (this.isDefaultProps != other.isDefaultProps)
            return false;
        if (this.overplot != other.overplot)
            return false;
        
        // Null-aware comparison: two null captions count as equal.
        if(!(this.caption == null ? other.caption == null : this.caption.equals(other.caption)))
            return false;
        if (this.panelProperties != other.panelProperties 
                && (this.panelProperties == null || !this.panelProperties.equals(other.panelProperties)))
            return false;
        // Two null filters are equal; otherwise Filter.equals compares the wrapped object and the
        // subcategory flag.
        return this.filter == other.filter 
                || (this.filter != null && this.filter.equals(other.filter));
    }
    
    
    public ImageIcon getIcon(){
        return this.type.getIcon();
    }
    
    /**
     * Sets the caption for this panel.
     * @param caption
     * @return true if the caption was different from the existing value, false otherwise
     */
    public boolean setCaption(String caption){
        // The XOR catches the case where exactly one side is null. For example, changing null to
        // "A" returns true, "A" to "A" returns false, and "A" to null returns true.
        if (((this.caption == null) ^ (caption == null)) ||
                (this.caption != null && caption != null && !this.caption.equals(caption))){
            this.caption = caption;
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Sets the filter for this panel.
     * @param filter
     * @return true if the filter was different 
     */
    public boolean setFilter(Filter filter){
        // thisFilter is the wrapped object while filter is the wrapper, so the first branch
        // compares the two by identity.
        Object thisFilter = this.getFilter();
        if (thisFilter == filter){
            return false;
        }else if (thisFilter != null && filter == null){
            this.filter = null;
        }else{
            this.filter = filter;
            // A composite standard filter on a taxon panel also replaces the standard held in the
            // properties, but only when the properties already had one.
            if (this.filter.filter instanceof CompositeStandard && 
                    type == PanelTaxonType.TAXON && ((PanelTaxonProperties) panelProperties).cmpStd != null){
                //keep the properties' composite standard in step with the filter
                ((PanelTaxonProperties) panelProperties).cmpStd = (CompositeStandard) this.filter.filter;
            }
        }
        return true;
    }
    
    /**
     * Returns false without a change for non-category filters or when the flag already has this
     * value, so callers can use the result as a changed flag.
     */
    public boolean setIncludeSubCats(boolean includeSubCats){
        if (filter == null || !(filter.filter instanceof Category)){
            return false;
        }
        if (includeSubCats == filter.includeSubCats){
            return false;
        }
        
        filter.includeSubCats = includeSubCats;
        return true;        
    }
    
    /**
     * Sets the default property value for this panel.
     * @param isDefault
     * @return true if the value was different, false otherwise
     */
    public boolean setIsDefault(boolean isDefault){
        if (this.isDefaultProps == isDefault){
            return false;
        }
        this.isDefaultProps = isDefault;
        return true;
    }
    
    public boolean setOverplot(boolean overplot){
        if (this.overplot == overplot){
            return false;
        }
        this.overplot = overplot;
        return true;
    }
    
    /**
     * Any index outside the PROP_ constants maps to Object.class.
     */
    public static Class<?> getPropertyClass(int nProp){
        switch(nProp){
            case PROP_CAPTION:
                return CaptionTemplate.class;
            case PROP_FILTER:
                return Filter.class;
            case PROP_SUBCATS:
            case PROP_DEFAULT:
            case PROP_OVERPLOT:
                return Boolean.class;
            default:
                return Object.class;
        }
    }
    
    /**
     * Builds the stored form of this panel: the include-subcategories flag and the
     * composite standard flag separated by '|', then '^' and the panel properties.
     * @return String form of the panel settings
     */
    public String getPropertiesString(){
        // For example, a category filter with subcategories included gives "1|0^" followed by the
        // properties, and a composite standard filter gives "0|1^" followed by the properties.
        // With no filter the first flag is "0".
        String propString = panelProperties.getPropertiesString();
        String filterString = "";
        if (filter != null){
            filterString += filter.includeSubCats ? 1 : 0;
        }else{
            filterString += "0";
        }
        filterString += "|" + (getFilterCmpStd() != null ? 1 : 0);
        return filterString + "^" + propString;
    }

    
    /**
     * Wraps the panel's single filter object together with the include-subcategories flag; the
     * flag stays false unless the wrapped object is a category.
     */
    public static class Filter{

        
        /**
         * One of the kinds the constructor accepts: Taxon, Category, Category[], TxGroup,
         * TxGroupSet, CompositeStandard or a for-each code.
         */
        Object filter;
        boolean includeSubCats;
        
        /**
         * Codes for one panel per category or per group; elsewhere they are compared by identity
         * with these shared constants.
         */
        public static final Integer FOR_EACH_CAT = 1,
                                    FOR_EACH_GROUP = 2;
        /**
         * Lower-case names used by getForEachString and parseForEachString.
         */
        private static final String FE_CAT_STRG = "category",
                                    FE_GRP_STRG = "group";
        
        /**
         * Sets the filter. includeSubCats is only relevant for category filters
         * (a Category or array of categories).
         * @param filter
         * @param includeSubCats 
         */
        void setFilter(Object filter, boolean includeSubCats){ 
            // Unlike the constructor, this setter keeps the flag for category arrays as well as
            // single categories, and does not check the kind of object.
            assert filter != null;
            this.filter = filter;
            if (filter instanceof Category || filter instanceof Category[]){
                this.includeSubCats = includeSubCats;
            }else{
                this.includeSubCats = false;
            }
        }
        
        @Override
        public String toString(){
            return toString(true); //use abbreviations (mnemonics) by default
        }
        
        /**
         * Output the string form of this object with an option to prefer abbreviations in the output.
         * @param abr 
         * @return String form of this object
         */
        String toString(boolean abr){
            // The for-each codes get fixed labels, and a composite standard or any other kind
            // falls through to its own toString.
            if (filter instanceof Category){
                if (abr){
                    return ((Category) filter).getMnemonic();
                }else{
                    return ((Category) filter).getName();
                }                
            }else if (filter instanceof Category[]){
                // The category names are joined with ", "; for example, two categories with
                // mnemonics A and B give "A, B" when abr is true.
                String s = "";
                for (Category cat: (Category[]) filter){
                    if (!s.isEmpty()) s+=", ";
                    s+= abr ? cat.getMnemonic() : cat.getName();                   
                }
                return s;
            }else if (filter instanceof TxGroup){
                return ((TxGroup) filter).getName();
            }else if (filter instanceof TxGroupSet){
                return ((TxGroupSet) filter).getName();
            }else if (filter instanceof Taxon){
                return ((Taxon) filter).toString(false, false);
            }else if (filter == FOR_EACH_CAT){
                return "<panel per category>";
            }else if (filter == FOR_EACH_GROUP){
                return "<panel per group>";
            }
            return filter.toString();
        } 
        
        /**
         * Constructor. The filter MUST be: a Taxon, a Category (or array of categories),
         * a TxGroup, a TxGroupSet, a CompositeStandard or one of the for-each codes.
         * includeSubCats is only relevant for category filters.
         * @param filter
         * @param includeSubCats 
         */
        public Filter(Object filter, boolean includeSubCats){
            assert filter != null;
            // Any other kind of object is rejected at once, a null one included when assertions
            // are disabled.
            if (filter instanceof Taxon || filter instanceof Category  
                    || filter instanceof Category[] || filter instanceof TxGroup 
                    || filter instanceof TxGroupSet || filter instanceof CompositeStandard
                    || filter == FOR_EACH_CAT  || filter == FOR_EACH_GROUP){
                this.filter = filter;
            }else{
                throw new IllegalArgumentException("Attempt to create filter from "+filter);
            }
            // The flag is kept only for a single Category; for every other kind, category arrays
            // included, it is left at false.
            if (filter instanceof Category){
                this.includeSubCats = includeSubCats;
            }
        }
        
        /**
         * Creates a copy of the given filter, sharing the same filter object.
         * @param rhs
         * @return A copy of the given filter, or null if the given object
         * was null or contained a null filter  
         */
        public static Filter createCopy(Filter rhs){
            // A wrapper without an object is treated the same as no filter at all.
            if (rhs == null || rhs.filter == null){
                return null;
            }
            Filter filter = new Filter(rhs.filter, rhs.includeSubCats);
            return filter; 
        }

        public Object getFilter() {
            return filter;
        }

        public boolean includeSubCats() {
            return includeSubCats;
        }
        
        /**
         * True only when the wrapped object is one of the two shared code constants.
         */
        public boolean isForEach(){
            return filter == FOR_EACH_CAT || filter == FOR_EACH_GROUP;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Mirrors equals: the wrapped object's own hashCode combined with the flag, so filters
            // that are equal also hash the same.
            hash = 47 * hash + (this.filter != null ? this.filter.hashCode() : 0);
            hash = 47 * hash + (this.includeSubCats ? 1 : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Filter other = (Filter) obj;
            // Equal when the wrapped objects are the same object or equal by their own equals
            // method, and the flags match.
            if (this.filter != other.filter && (this.filter == null || !this.filter.equals(other.filter))) {
                return false;
            }
            return this.includeSubCats == other.includeSubCats;
        }
        
        /**
         * Turns a code into its name by value; anything else, null included, throws
         * IllegalArgumentException.
         */
        static String getForEachString(Integer forEachInt){
            
            if (Objects.equals(forEachInt, FOR_EACH_CAT)){
                return FE_CAT_STRG;
            }else if (Objects.equals(forEachInt, FOR_EACH_GROUP)){
                return FE_GRP_STRG;
            }else{
                throw new IllegalArgumentException("Unrecognised forEachInt: "+forEachInt);
            }
            
        }
        
        /**
         * Returns the integer code given a string, or null if no forEach code can be established
         * (e.g. if forEachString is null)
         * @param forEachString
         * @return 
         */
        public static Integer parseForEachString(String forEachString){
            if (forEachString == null){
                return null;
            }
            // Matching ignores case, so "Category" and "GROUP" are accepted; any other text
            // returns null rather than throwing, unlike getForEachString.
            switch(forEachString.toLowerCase()){
                case FE_CAT_STRG:
                    return FOR_EACH_CAT;
                case FE_GRP_STRG:
                    return FOR_EACH_GROUP;
                default:
                    return null;
            }
        } 
        
    }

    public PanelTaxonType getType() {
        return type;
    }
    
}
