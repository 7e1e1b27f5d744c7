package ixtenix.core;
import com.stratadata.model3.user.Userdef;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipFile;

import ixtenix.block.BlockType;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;
import ixtenix.panel.spatial.ShapefileFileFinder;

import model3.AgeCurve;
import model3.CompositeStandard;
import model3.EnvScheme;
import model3.IGDScheme;
import model3.SBdb;
import model3.Taxon;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.WsWell;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filters;
import org.jdom2.util.IteratorIterable;
import org.jdom2.xpath.XPathBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.UnmatchedException;

public class ChartManager 
{
    final SBdb sbdb;
    private final HashMap<Integer, PanelTemplate> panelsByID;
    private final HashMap<Integer, BlockTemplate> blocksByID;
    private final HashMap<Integer, ChartTemplate> charts;
    private final HashMap<Integer, CorrelationTemplate> corrTemplates;
    private final ShapeStoreService shapeStoreService;
    
    /*************************************************
     * Corr Templates & Charts
     *************************************************/
    
    public static enum PANEL_STORE_OPTION 
    {
        ASIS        ("Import all panel templates as-is"),
        SIMILAR     ("Use similar panel templates where possible"),
        DECOUPLE    ("Save all panels as decoupled templates");
        private final String descrip;

        PANEL_STORE_OPTION (String descrip) {
            this.descrip = descrip;
        }
        @Override public String toString() {
            return descrip;
        }
    }
    
    public static void writeXML(BufferedWriter out, SBdb db, ChartManager wsCM, List<File> files, Set<Integer> dataTypes) throws IOException, SQLException, SBException
    {
        assert db.isConnected();
        assert ! wsCM.sbdb.isConnected();
        
        wsCM.sbdb.writeXML (out, dataTypes, db, files, false, false);
        
        int singleUserID = 0;
        if (db.getExportSingleUser(false) && ! db.getExportSingleUserAbr(false).isEmpty())
        {
            String abr = db.getExportSingleUserAbr(false);
            if (abr != null && ! abr.isEmpty() && wsCM.sbdb.getUser(abr) != null)
                singleUserID = wsCM.sbdb.getUser(abr).getUsrID();
        }

        int ind = 3;
        String indent1 = SB.getXMLIndent(ind);
        out.write (indent1 + "<ChartTemplates>\n");
        ind += 3;
        String indent = SB.getXMLIndent(ind);

        
        // Write out ShapeStore stuff
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        for (SBShapeStore ss : wsCM.shapeStoreService.getAllShapeStores())
        {
            out.write (indent + "<ShapeStore ShapeStoreID=\"" + ss.getShapeStoreID() + "\">\n");
            ss.writeXML(out, ind+3);
            
            // If it's a file-based shapestore, we'll store the shapefile as well
            if (ss.getStoreType() == SBShapeStore.StoreType.FILE)
            {
                System.out.println("ShapeStore url=" + ss.getUrl());
                File tempShapeFileDir = new File(tempDir, "sbugs_shapefiles");
                if (! tempShapeFileDir.exists())
                    throw new SBException("Temporary shape file directory doesn't exist");
                
                File shapeFileDir = new File(tempShapeFileDir, ss.getUrl());
                if (! shapeFileDir.exists())
                    throw new SBException("Temporary shape file directory: " + shapeFileDir + " doesn't exist");
                
                File shpFile = new File(shapeFileDir, ss.getUrl() + ".shp");
                if (! shpFile.exists())
                    throw new SBException("Temporary shape file: " + shpFile + " doesn't exist");

                ShapefileFileFinder shapefileFileFinder = new ShapefileFileFinder();
                List<File> ssFiles = shapefileFileFinder.findShapefileFiles(shpFile.getPath());

                // Add individual files from the temp shape file directory that we want to save
                for (File ssFile : ssFiles)
                {
                    System.out.println("ShapeStore file=" + ssFile.toPath());
                    if (ssFile.exists())
                        files.add(ssFile);
                    else
                        System.out.println("Path doesn't exist");
                }
            } 
            
            out.write (indent + "</ShapeStore>\n");
        }
        
        for (PanelTemplate panel : wsCM.panelsByID.values())
        {
            out.write (indent + "<PanelTemplate PanelID=\"" + panel.getID() + "\" " + 
                       "Type=\"" + panel.getType().name() + "\">\n");
            panel.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</PanelTemplate>\n");
        }

        for (BlockTemplate block : wsCM.blocksByID.values())
        {
            out.write (indent + "<BlockTemplate BlockID=\"" + block.getID() + "\" " + 
                               "Type=\"" + block.getType().name() + "\">\n");
            block.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</BlockTemplate>\n");
        }

        for (CorrelationTemplate corr : wsCM.corrTemplates.values())
        {
            out.write (indent + "<CorrelationTemplate " + 
                             "CorrelationID=\"" + corr.getID() + "\">\n");
            corr.writeXML(out, ind+3, singleUserID);
            out.write (indent + "</CorrelationTemplate>\n");
        }

        for (ChartTemplate chart : wsCM.charts.values())
        {
            out.write (indent + "<Chart ChartID=\"" + chart.getID() + "\">\n");
            chart.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</Chart>\n");
        }

        out.write (indent1 + "</ChartTemplates>\n");
        out.write ("</StrataBugs>\n");
        out.flush();
        out.close();
    }
    
    public void parseXMLDocument(Document xmlDocument, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID, List<SBException> exceptions) throws SBException, SQLException, ParseException, FileNotFoundException, IOException
    {
        sbdb.parseXMLDocument(xmlDocument, dataTypes, zip, fileName, 0, exceptions);         
        
        // Handle shapestores
        IteratorIterable<Element> descendants = xmlDocument.getDescendants(new ElementFilter("ShapeStore"));
        while (descendants.hasNext())
        {
            Element ssEle = descendants.next();
            SBShapeStore ss = SBShapeStore.parseXML(this, ssEle, zip);
            shapeStoreService.putShapeStore(ss);
        }
        
        // Import block templates first
        descendants = xmlDocument.getDescendants(new ElementFilter("BlockTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            BlockTemplate templ = BlockTemplate.parseXML(this, sbdb, el, 0);
            putBlockTemplate(templ);
        }
        
        // Import scheme panels next (based on any already-imported block templates)
        for (BlockTemplate bTempl : blocksByID.values())
        {
            if (bTempl.getType() == BlockType.SCHEME)
            {
                for (int panelID : bTempl.getPanelIDs())
                {
                    if (panelsByID.get (panelID) == null)
                    {
                        // That panel wasn't imported earlier, find it now
                        String query = "//PanelTemplate[@PanelID='" + panelID + "']";
                        XPathBuilder<Element> xpb = new XPathBuilder<>(query, Filters.element());
                        XPathExpression<Element> xpe = xpb.compileWith(XPathFactory.instance());
                        List<Element> panelEls = xpe.evaluate(xmlDocument.getRootElement());
                        for (Element panelEl : panelEls)
                            putPanelTemplate(PanelTemplate.parseXML(this, sbdb, panelEl, projID));
                    }
                }
            }
        }
        
        // Now import the rest
        descendants = xmlDocument.getDescendants(new ElementFilter("PanelTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            int panelID = Integer.parseInt(el.getAttributeValue("PanelID"));
            if (panelsByID.get (panelID) == null) // not imported above
                putPanelTemplate(PanelTemplate.parseXML(this, sbdb, el, projID));
        }
        
        descendants = xmlDocument.getDescendants(new ElementFilter("CorrelationTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            putCorrTemplate (CorrelationTemplate.parseXML(this, sbdb, el, projID));
        }
        
        descendants = xmlDocument.getDescendants(new ElementFilter("Chart"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            putChartTemplate (ChartTemplate.parseXML(this, sbdb, el, projID));
        }
    }

    static int parseInterpIDelement (SBdb ws, Element el) throws SQLException, SBException
    {
        // Get the interpretation in the current hierarchy, or add it if it doesn't exist
        int interpID = Integer.parseInt(el.getAttributeValue("ID"));
        if (ws.getInterp(interpID) == null)
        {
            try {ws.addInterp(el.getAttributeValue("Description"), interpID);}
            catch (InvalidFieldException ife) {throw new SBException(ife.getMessage());}
        }
        return interpID;
    }  
    
    public boolean hasDataLoaded()
    {
        assert ! sbdb.isConnected();
        if (! panelsByID.isEmpty())
            return true;
        if (! blocksByID.isEmpty())
            return true;
        if (! corrTemplates.isEmpty())
            return true;
        return (! charts.isEmpty());
    }
    
    public boolean hasInterpOccs (Integer interpID)
    {
        assert ! sbdb.isConnected();
        for (BlockTemplate block : blocksByID.values())
            for (PanelOcc occ : block.getPanels())
                if (occ.getInterpID() != null && (interpID == null || Objects.equals(occ.getInterpID(), interpID)))
                    return true;
        for (ChartTemplate chart : charts.values())
            for (ChartTemplate.BlockOcc occ : chart.getBlocks())
                if (interpID == null || occ.getInterpID() == interpID)
                    return true;
        return false;
    }
    
    public boolean hasOccurrences(Object scheme)
    {
        assert ! sbdb.isConnected();
        assert scheme != null;
        assert scheme instanceof IGDScheme || scheme instanceof CompositeStandard || scheme instanceof EnvScheme || 
               scheme instanceof TxGroup || scheme instanceof TxGroupSet || scheme instanceof AgeCurve ||
               scheme instanceof Taxon;
        
        // If IGD scheme, there may be occurrences saved in block templates
        if (scheme instanceof IGDScheme)
            for (BlockTemplate block : blocksByID.values())
                for (PanelOcc occ : block.getPanels())
                    if (occ.getSchID() > 0 && ((IGDScheme)scheme).getID() == occ.getSchID())
                        return true;
        
        for (PanelTemplate panel : panelsByID.values())
        {
            if (scheme instanceof IGDScheme)
            {
                if (panel.getProperties().getIGDSchemeID() == ((IGDScheme)scheme).getID())
                    return true;
            }
            else if (scheme instanceof CompositeStandard)
            {
                if (panel.getProperties().getCmpStdID() == ((CompositeStandard)scheme).getID())
                    return true;
            }
            else if (scheme instanceof EnvScheme)
            {
                if (panel.getProperties().getEnvSchID() == ((EnvScheme)scheme).getID())
                    return true;
            }
            else if (scheme instanceof TxGroupSet)
            {
                if (panel.getProperties().getGrpSetID() == ((TxGroupSet)scheme).getID())
                    return true;
            }
            else if (scheme instanceof AgeCurve)
            {
                if (panel.getProperties().getAgeCurveID() == ((AgeCurve)scheme).getCurveID())
                    return true;
            }

            if (panel.isTaxonPanelTemplate())
            {
                PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties)panel.getProperties();
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels())
                {
                    if (scheme instanceof CompositeStandard && pOcc.getFilterCmpStd() != null)
                    {
                        if (pOcc.getFilterCmpStd().getID() == ((CompositeStandard)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof TxGroup && pOcc.getFilterGroup() != null)
                    {
                        if (pOcc.getFilterGroup().getID() == ((TxGroup)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof TxGroupSet && pOcc.getFilterSet() != null)
                    {
                        if (pOcc.getFilterSet().getID() == ((TxGroupSet)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof Taxon && pOcc.getFilterSpec() != null)
                    {
                        if (pOcc.getFilterSpec().getSpecID() == ((Taxon)scheme).getSpecID())
                            return true;
                    }
                    
                    // Schemes and groups referenced directly by the inner panel's properties
                    if (pOcc.getProperties() instanceof PanelTaxonProperties)
                    {
                        PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
                        if (prop.getProperty(51) == scheme)
                            return true;
                        if (prop.getProperty(50) == scheme)
                            return true;
                        if (prop.getProperty(5) == scheme)
                            return true;
                    }            
                }
            }
        }
        
        return false;
    }
    
    private void checkMatches(SBdb db) throws UnmatchedException, SQLException, SBException
    {
        if (sbdb.isConnected())
            throw new IllegalStateException ("Attempt to check matches in connected database");
        assert db.isConnected();
        
        UnmatchedException ex = new UnmatchedException();
        for (PanelTemplate panel : panelsByID.values())
        {
            HashSet<Userdef> users = new HashSet<>();
            if (panel.getCreator() > 0)
                users.add (sbdb.getUser(panel.getCreator()));
            if (panel.getModifier() > 0)
                users.add (sbdb.getUser(panel.getModifier()));
            PanelProperties p = panel.getProperties();
            if (p.getAnalystList() != null)
                for (Object o : p.getAnalystList())
                {
                    if (o instanceof String) // analyst given by name, look up the Userdef
                        users.add(sbdb.getUser((String)o));
                    else
                        users.add((Userdef)o);
                }
            
            for (Iterator it = users.iterator(); it.hasNext();)
            {
                Userdef user = (Userdef)it.next();
                if (user.getLink() == null)
                    ex.addUnmatched(user);
            }
            if (p.getAgeCurveID() > 0 && sbdb.getAgeCurve(p.getAgeCurveID()).getLink() == null)
                ex.addUnmatched(sbdb.getAgeCurve(p.getAgeCurveID()));
            if (p.getCmpStdID() > 0 && sbdb.getCompositeStandard(p.getCmpStdID()).getLink() == null)
                ex.addUnmatched(sbdb.getCompositeStandard(p.getCmpStdID()));
            if (p.getEnvSchID() > 0 && sbdb.getEnvScheme(p.getEnvSchID()).getLink() == null)
                ex.addUnmatched(sbdb.getEnvScheme(p.getEnvSchID()));
            if (p.getIGDSchemeID() > 0 && sbdb.getIGDScheme(p.getIGDSchemeID()).getLink() == null)
                ex.addUnmatched(sbdb.getIGDScheme(p.getIGDSchemeID()));
            if (p.getGrpSetID() > 0 && sbdb.getTxGroupSet(p.getGrpSetID()).getLink() == null)
                ex.addUnmatched(sbdb.getTxGroupSet(p.getGrpSetID()));
            if (p.getSynSchID() > 0)
            {
                //TODO - referenced synergy scheme
            }
            HashMap<String, String> logDefs = p.getLogDefs();
            if (logDefs != null)
                for (Map.Entry<String, String> e : logDefs.entrySet())
                    if (e.getValue() == null && sbdb.getLogDef(e.getKey()).getLink() == null)
                        ex.addUnmatched(sbdb.getLogDef(e.getKey()));
            
            if (panel.isTaxonPanelTemplate())
            {
                PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties)p;
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels())
                {
                    if (pOcc.getFilterSpec() != null && sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()).getLink() == null)
                        ex.addUnmatched(sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()));
                    if (pOcc.getFilterGroup() != null && pOcc.getFilterGroup().getLink() == null)
                        ex.addUnmatched(pOcc.getFilterGroup());
                    if (pOcc.getFilterSet() != null && pOcc.getFilterSet().getLink() == null)
                        ex.addUnmatched(pOcc.getFilterSet());
                    if (pOcc.getStdID() != null && sbdb.getCompositeStandard(pOcc.getStdID()).getLink() == null)
                        ex.addUnmatched(sbdb.getCompositeStandard(pOcc.getStdID()));
                    
                    if (pOcc.getProperties() instanceof PanelTaxonProperties)
                    {
                        PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
                        IGDScheme hdrScheme = (IGDScheme)prop.getProperty(51);
                        if (hdrScheme != null && hdrScheme.getLink() == null)
                            ex.addUnmatched(hdrScheme);
                        TxGroup exclGroup = (TxGroup)prop.getProperty(5);
                        if (exclGroup != null && exclGroup.getLink() == null)
                            ex.addUnmatched(exclGroup);
                    }            
                }
            }
        }
        
        for (BlockTemplate block : blocksByID.values())
        {
            if (sbdb.getUser(block.getCreator()).getLink() == null)
                ex.addUnmatched(sbdb.getUser(block.getCreator()));
            if (sbdb.getUser(block.getModifier()).getLink() == null)
                ex.addUnmatched(sbdb.getUser(block.getModifier()));
            for (PanelOcc pOcc : block.getPanels())
            {
                if (pOcc.getInterpID() != null && sbdb.getInterp(pOcc.getInterpID()).getLink() == null)
                    ex.addUnmatched(sbdb.getInterp(pOcc.getInterpID()));
                if (pOcc.getSchID() > 0 && sbdb.getIGDScheme(pOcc.getSchID()).getLink() == null)
                    ex.addUnmatched(sbdb.getIGDScheme(pOcc.getSchID()));
            }
        }
        
        for (CorrelationTemplate corr : corrTemplates.values())
        {
            for (CorrelationLine line : corr.getLineList())
                if (! line.hasLink())
                    ex.addUnmatched(line.getObject());
        }
        
        for (ChartTemplate chart : charts.values())
        {
            if (chart.getSchID() > 0)
            {
                IGDScheme sch = sbdb.getIGDScheme(chart.getSchID());
                if (sch.getLink() == null)
                    ex.addUnmatched(sch);
            }
            for (CorrStdOcc csOcc : chart.getCorrStdOccs())
            {
                if (csOcc.getSchID() > 0)
                {
                    IGDScheme sch = sbdb.getIGDScheme(csOcc.getSchID());
                    if (sch.getLink() == null)
                        ex.addUnmatched(sch);
                }
            }
            for (ChartTemplate.BlockOcc bOcc : chart.getBlocks())
            {
                if (bOcc.getWellID() > 0)
                {
                    WsWell wsWell = (WsWell)sbdb.getWell(bOcc.getWellID());
                    if (wsWell.getLink() == null)
                        ex.addUnmatched(wsWell);
                }
            }
        }
        
        if (ex.hasUnmatched())
            throw ex;
    }
    
    public static void copyToDb(ChartManager wsCM, ChartManager dbCM, int dbProjID, PANEL_STORE_OPTION panelStoreOption) throws SQLException, SBException, UnmatchedException
    {
        assert panelStoreOption != null;
        wsCM.checkMatches(dbCM.sbdb);
        try
        {
            // Copy shape stores
            for (SBShapeStore shapeStore : wsCM.shapeStoreService.getAllShapeStores())
                copyToDBShapeStore(wsCM, dbCM, shapeStore);
            
            // Copy blocks
            for (BlockTemplate block : wsCM.blocksByID.values())
                copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, block.getID());

            // Copy remaining panels
            for (PanelTemplate panel : wsCM.panelsByID.values())
                copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, panel.getID());

            // Then correlation templates and charts
            for (CorrelationTemplate corr : wsCM.corrTemplates.values())
                copyToDBcorr(wsCM, dbCM, dbProjID, corr.getID());
            for (ChartTemplate chartTemplate : wsCM.charts.values())
                copyToDBchart(wsCM, dbCM, dbProjID, chartTemplate.getID());
        }
        finally
        {
            wsCM.clearLinks();
            try
            {
                dbCM.deleteOrphanedInvisiblePanels();
            }
            catch (SBPermissionException pe)
            {
                throw new SBException ("Unexpected permission exception deleting orphaned invisible panels", pe);
            }
        }
    }
}
