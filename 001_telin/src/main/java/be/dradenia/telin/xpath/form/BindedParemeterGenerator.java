/*
 * Hands out, one at a time, the ComplexObjects that a QueryComplexObjectFetcher returns from
 * fetch(). reset() rewinds the pointer and calls fetch() again to replace the list. The
 * constructor calls reset(), so a list is loaded as soon as the generator is built. For a
 * TruncatedComplexObjectFetcher, handing out the last object of the list calls reset() again while
 * hasMoreTruncations() reports true. hasNext() stays true in that case as well.
 */
package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.data.TruncatedComplexObjectFetcher;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.SQLException;
import java.util.ArrayList;

public class BindedParemeterGenerator extends AbstractParameterGenerator<ComplexObject> {

    private QueryComplexObjectFetcher fetcher;
    private ArrayList<ComplexObject> generatorObjects = new ArrayList<ComplexObject>();
    private int pointer = 0;

    public BindedParemeterGenerator(QueryComplexObjectFetcher fetcher) {
        this.fetcher = fetcher;
        reset();
    }

    public QueryComplexObjectFetcher getFetcher() {
        return fetcher;
    }

    public void setFetcher(QueryComplexObjectFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public ComplexObject next() {
        // Returns null instead of throwing when the list is null or already used up.
        if (generatorObjects != null && pointer >= 0 && pointer < generatorObjects.size()) {
            ComplexObject nextObject = generatorObjects.get(pointer);
            pointer++;
            // The reload happens right after the last object is taken, so the following next()
            // call reads from the newly fetched list.
            if (pointer >= generatorObjects.size()) {
            	if(fetcher instanceof TruncatedComplexObjectFetcher) {
            		TruncatedComplexObjectFetcher truncatedFetcher = (TruncatedComplexObjectFetcher) fetcher;
            		if(truncatedFetcher.hasMoreTruncations()) {
            			reset();
            		}
            	}
            }
            return nextObject;
        }
        return null;
    }

    public boolean hasNext() {
        // For a truncated fetcher this also stays true while more truncations remain, even if the
        // current list is used up.
        return pointer < generatorObjects.size() || (fetcher instanceof TruncatedComplexObjectFetcher && ((TruncatedComplexObjectFetcher)fetcher).hasMoreTruncations());
    }

    public void reset() {
        pointer = 0;
        generatorObjects = fetcher.fetch();
    }

    public Signature getSignature() {
        try {
            return fetcher.getSignature();
        } catch (SQLException ex) {
            // The SQLException is swallowed, so callers get null and must check for it.
            System.err.println("SQL Exception catched when fetching signature corresponding the QueryComplexObjectFetcher");
            return null;
        }
    }
}
