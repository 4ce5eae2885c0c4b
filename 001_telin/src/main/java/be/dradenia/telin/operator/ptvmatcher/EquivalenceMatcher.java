/*
 * Matches strings through an equivalence relation that maps each known string to an integer class
 * id. Equal strings are TRUE; distinct strings in the same class get that class's precomputed
 * belief, and anything else, including unknown strings, is FALSE. Every change to the relation,
 * through add or setEquivalenceRelation, recomputes the beliefs from scratch, and the beliefs
 * themselves are not written to XML.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="EquivalenceMatcher")
@XmlType(name="EquivalenceMatcher")
public class EquivalenceMatcher extends PtvMatcher<String> {

    private HashMap<String, Integer> equivalenceRelation;
    @XmlTransient
    private HashMap<Integer, Ptv> beliefs;

    public EquivalenceMatcher() {
        equivalenceRelation = new HashMap<String, Integer>();
        beliefs = new HashMap<Integer, Ptv>();
    }
    
    @Override
    public Ptv compare(final String o1, final String o2) {
        if (o1 == null || o2 == null) {
            return super.handleMissingData(o1, o2);
        } else { 
            if (o1.equals(o2))
                return Ptv.TRUE;
        
                //if both refer to the same item with similarity belief b
                //then consider every term that is equivalent to one of them
                //equivalent to the other also at level b
            if (equivalenceRelation.containsKey(o1) && equivalenceRelation.containsKey(o2)) {
                    // Objects.equals compares the boxed class ids by value; == on Integer would
                    // only be reliable for small cached ids.
                    if (!Objects.equals(equivalenceRelation.get(o1), equivalenceRelation.get(o2)))
                            return Ptv.FALSE;
                    
                    return beliefs.get(equivalenceRelation.get(o1));
            }

            return Ptv.FALSE;
        }
    }

    /**
     * Counts members per class id and gives each non-empty class Ptv(1.0, size/(maxSize+1)).
     * Example: class 0 with 3 strings and class 2 with 1 gives maxSize 3, so 0.75 and 0.25; class
     * 1 gets no entry. The relation must be non-empty, since Collections.max throws otherwise, and
     * ids must be non-negative array indexes.
     */
    public void calculateBeliefs() {
        int[] sizes = new int[Collections.max(equivalenceRelation.values()) + 1];
        Arrays.fill(sizes, 0);
        int maxSize = 0;
        for (String s : equivalenceRelation.keySet()) {
                sizes[equivalenceRelation.get(s)]++;
                maxSize = Math.max(maxSize, sizes[equivalenceRelation.get(s)]);
        }

        for (int i = 0; i < sizes.length; i++) {
                if (sizes[i] == 0) continue;
                beliefs.put(i, new Ptv((float) 1.0, (float) sizes[i]/(maxSize + 1)));
        }
    }

    public HashMap<String, Integer> getEquivalenceRelation() {
            return equivalenceRelation;
    }

    @XmlJavaTypeAdapter(value = JAXBSimpleHashMapAdapter.class)
    @XmlElement(name="EquivalenceRelation")
    public void setEquivalenceRelation(HashMap<String, Integer> equivalenceRelation) {
        this.equivalenceRelation = equivalenceRelation;
        this.calculateBeliefs();
    }

    /**
     * A string already present moves to the new class; each call recomputes every belief.
     */
    public void add(HashSet<String> values, int classPointer) {
        for (String s : values) 
            equivalenceRelation.put(s, classPointer);
        calculateBeliefs();
    }

    public void add(String value, int classPointer) {
        equivalenceRelation.put(value, classPointer);
        calculateBeliefs();
    }

    /**
     * Returns -1 for strings outside the relation.
     */
    public int getEquivalenceClass(String s) {
        if (equivalenceRelation.containsKey(s))
            return equivalenceRelation.get(s);
        return -1;
    }
    
    @Override
    public double getCost() {
        return new Double(1.4);
    }
}
