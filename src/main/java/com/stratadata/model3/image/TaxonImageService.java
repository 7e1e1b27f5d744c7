package com.stratadata.model3.image;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Holds (weakly) the listeners to the images linked to a taxon; the chart module changes no images, so none is told. */
public class TaxonImageService {

    public interface TaxonImageListener {
        void imagesForTaxonUpdated(int specID);
    }

    private final Set<TaxonImageListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    public void addListener(TaxonImageListener l) {
        listeners.add(l);
    }
}
