/*
 * Applies an element transformator to every member of a set and replaces the set's contents with
 * the results, keeping the same set object. Results are gathered in a separate HashSet, so
 * elements that map to equal values merge: {a, A} under lowercasing becomes {a}. Without an
 * element transformator the set is returned untouched.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.operator.Transformator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetElementTransformator<U> extends Transformator<Set<U>, Set<U>>{

    private Transformator<U,U> elementTransformator;
    
    @Override
    public Set<U> transform(Set<U> set) {
        if(elementTransformator != null){
            // The results are collected first because adding to the set while iterating it would
            // disturb the iteration.
            Set<U> transformedSet = new HashSet<U>();
            Iterator<U> iterator = set.iterator();
            while(iterator.hasNext()){
                U u = iterator.next();
                transformedSet.add(elementTransformator.transform(u));
            }
            // Clearing and refilling the set keeps callers' references valid, which requires a set
            // that supports clear and addAll.
            set.clear();
            set.addAll(transformedSet);
        }
        return set;
    }

    public Transformator<U, U> getElementTransformator() {
        return elementTransformator;
    }

    public void setElementTransformator(Transformator<U, U> elementTransformator) {
        this.elementTransformator = elementTransformator;
    }
}
