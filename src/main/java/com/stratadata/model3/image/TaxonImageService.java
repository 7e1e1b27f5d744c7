package com.stratadata.model3.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Tells listeners (weakly held) when the images linked to a taxon change. */
public class TaxonImageService {

    public interface TaxonImageListener {
        void imagesForTaxonUpdated(int specID);
    }

    private final Set<TaxonImageListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    public void addListener(TaxonImageListener l) {
        listeners.add(l);
    }

    public void fireImagesForTaxonUpdated(int specID) {
        new ArrayList<>(listeners).forEach(l -> l.imagesForTaxonUpdated(specID));
    }
}
