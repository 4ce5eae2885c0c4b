/*
 * Combines per-attribute PtvMatchers into one match decision for a pair of ComplexObject records.
 * Believable sets name groups of attributes whose joint success is enough to accept a match.
 * Replacers name attributes that a set must also hold when an attribute comes back unknown.
 * prepareOrder and setDecisionModel must both run before compare. compare walks the ordered
 * attributes, drops believable sets as attributes fail, and returns a Ptv drawn from the
 * sub-results.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.xmlbinding.JAXBListOfSetsAdapter;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ComplexObjectMatcher")
@XmlType(name="ComplexObjectMatcher")
public class ComplexObjectMatcher extends PtvMatcher<ComplexObject>{

    /**
     * Keyed by attribute name; the key set is what addBelievableSet checks new sets against.
     */
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name="AttributeMatchers", required=true)
    protected HashMap<String, PtvMatcher> subMatchers;
    
    /**
     * compare works on a copy, so eliminations there never change this list.
     */
    @XmlJavaTypeAdapter(JAXBListOfSetsAdapter.class)
    @XmlElement(name="BelievableSets")
    protected ArrayList<HashSet<String>> believableSets;
    
    /**
     * Consulted only when an attribute's result is unknown and its matcher uses UNKNOWN_IS_TRUE.
     */
    protected HashMap<String, HashSet<String>> replacers;
    
    @XmlElement(name="AttributeOrder")
    private String[] attributeOrder;
    
    @XmlElement(name="DecisionModel")
    private DecisionModel decisionModel;

    /**
     * Copies entries into fresh containers, but the HashSet values are shared with the source;
     * attributeOrder and decisionModel start unset.
     */
    public ComplexObjectMatcher(ComplexObjectMatcher matcher) {
        this();
        this.subMatchers.putAll(matcher.getSubMatchers());
        this.believableSets.addAll(matcher.getBelievableSets());
        this.replacers.putAll(matcher.getReplacers());
    }
    
    public ComplexObjectMatcher() {
        subMatchers = new HashMap<String, PtvMatcher>();
        believableSets = new ArrayList<HashSet<String>>();
        replacers = new HashMap<String, HashSet<String>>();
    }
    
    /**
     * Orders attributes by selectivity divided by cost, highest first. Example: costs 1.0 and 1.5
     * with selectivity 1 give 1.0 and about 0.67, so the cost-1.0 attribute is evaluated first.
     * Every attribute needs a non-null matcher.
     */
    public void prepareOrder() {
        attributeOrder = new String[subMatchers.size()];
        ArrayList<String> orderList = new ArrayList<String>();
        orderList.addAll(subMatchers.keySet());
        Collections.sort(orderList, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                double sCost1 = 1 / subMatchers.get(o1).getCost();
                double sCost2 = 1 / subMatchers.get(o2).getCost();      
                double s1 = subMatchers.get(o1).getSelectivity();
                double s2 = subMatchers.get(o2).getSelectivity();
                double pref1 = sCost1 * s1;
                double pref2 = sCost2 * s2;
                if (Math.abs(pref1 - pref2) < Double.MIN_VALUE)
                    return 0;
                if (pref1 > pref2)
                    return 1;
                return -1;
            }
        });
        // The comparator sorts ascending, so reversing puts the highest ratio first.
        Collections.reverse(orderList);
        for (int i = 0; i < orderList.size(); i++)
            attributeOrder[i] = orderList.get(i);
    }
    
    /**
     * Once any sub-matcher treats unknown as true, this matcher switches to UNKNOWN_IS_TRUE as
     * well; adding other matchers later never switches it back.
     */
    public void addSubMatcher(String attributeName, PtvMatcher subMatcher) {
        subMatchers.put(attributeName, subMatcher);
        if (subMatcher.getDecisionMode() == PtvMatcher.UNKNOWN_IS_TRUE)
            this.setDecisionMode(PtvMatcher.UNKNOWN_IS_TRUE);
    }
    
    /**
     * Renames in subMatchers, believable sets, replacer keys and values, and attributeOrder;
     * nothing happens if oldName has no matcher, and an existing matcher under newName is
     * overwritten.
     */
    public void renameAttribute(String oldName, String newName) {
        if (subMatchers.containsKey(oldName)) {
            subMatchers.put(newName, subMatchers.get(oldName));
            subMatchers.remove(oldName);
            

            for (int i = 0; i < believableSets.size(); i++) {
                HashSet<String> believableSet = believableSets.get(i);
                if (believableSet.contains(oldName)) {
                    believableSet.remove(oldName);
                    believableSet.add(newName);
                    believableSets.set(i, believableSet);
                }
            }
            
            // collected separately so the replacer keys can be renamed while iterating
            HashMap<String, HashSet<String>> renamedReplacers = new HashMap<String, HashSet<String>>();
            Iterator<String> replacerIterator = replacers.keySet().iterator();
            while (replacerIterator.hasNext()) {
                String attribute = replacerIterator.next();
                HashSet<String> replacerAttributes = replacers.get(attribute);
                if (replacerAttributes.contains(oldName))  {
                    replacerAttributes.remove(oldName);
                    replacerAttributes.add(newName);                    
                }
                if (attribute.equals(oldName))
                    attribute = newName;
                renamedReplacers.put(attribute, replacerAttributes);
            }
            replacers.clear();
            replacers.putAll(renamedReplacers);
            if (attributeOrder != null) {
                for (int i = 0; i < attributeOrder.length; i++) {
                    if (attributeOrder[i] != null && attributeOrder[i].equals(oldName))
                        attributeOrder[i] = newName;
                }
            }
        }
    }
    
    /**
     * Replacers and attributeOrder keep the name, so prepareOrder must run again before compare.
     */
    public void removeAttribute(String attributeName) {
        subMatchers.remove(attributeName);
        
        for (int i = 0; i < believableSets.size(); i++) {
            HashSet<String> bSet = believableSets.get(i);
            bSet.remove(attributeName);
            believableSets.set(i, bSet);
        }
    }
    
    /**
     * Accepts a set only if every name already has a matcher entry and no equal set is listed; the
     * caller's set object is stored, not copied.
     */
    public boolean addBelievableSet(HashSet<String> set) {
        if (!subMatchers.keySet().containsAll(set))
            return false;
        if (believableSets.contains(set))
            return false;
        believableSets.add(set);
        return true;
    }
    
    public boolean isBelievableSet(HashSet<String> set) {
        return believableSets.contains(set);
    }
    
    public PtvMatcher getSubMatcher(String attributeName) {
        return subMatchers.get(attributeName);
    }
    
    public boolean removeBelievableSet(HashSet<String> set) {
        return believableSets.remove(set);
    }
    
    /**
     * Returns a copy, while getBelievableSets hands out the live list.
     */
    public HashSet<String> getAttributes() {
        return new HashSet<String>(subMatchers.keySet());
    }
    
    public List<HashSet<String>> getBelievableSets() {
        return believableSets;
    }
    
    /**
     * Registers the name with a null matcher and resets believable sets to one set of all
     * attributes, so every attribute is then required; addSubMatcher must supply a matcher before
     * prepareOrder, getCost or compare.
     */
    public void addAttribute(String attributeName) {
        subMatchers.put(attributeName, null);
        believableSets.clear();
        believableSets.add(new HashSet<String>(subMatchers.keySet()));
    }
    
    @Override
    public Ptv compare(final ComplexObject o1, final ComplexObject o2) {
        final Map<String, Ptv> subBeliefs = new HashMap<String, Ptv>();
      
        // Working copy: sets are removed from it as attributes fail, leaving believableSets
        // untouched.
        ArrayList<HashSet<String>> remBSets = new ArrayList<HashSet<String>>();
        remBSets.addAll(believableSets);
        
        for (int i = 0; i < attributeOrder.length; i++) {
            String attribute = attributeOrder[i];
            PtvMatcher subMatcher = subMatchers.get(attribute);
            Ptv ptv = subMatcher.compare(o1.get(attribute), o2.get(attribute));
            
            // An attribute fails unless the decision model judges it true, or it is unknown under
            // UNKNOWN_IS_TRUE; a failure removes every set needing it, and with none left the pair
            // is rejected without evaluating later attributes.
            if (!decisionModel.isTrue(ptv) && !(subMatcher.getDecisionMode() == PtvMatcher.UNKNOWN_IS_TRUE && decisionModel.isUnknown(ptv))) {
                for(int j = 0; j < remBSets.size(); j++) {
                    if (remBSets.get(j).contains(attribute)) {
                        remBSets.remove(j);
                        j--;
                    }
                }
                if (remBSets.isEmpty())
                    return Ptv.FALSE;
            } 
            
            // An unknown accepted under UNKNOWN_IS_TRUE still narrows the sets to those that also
            // contain all of its replacer attributes.
            if (subMatcher.getDecisionMode() == PtvMatcher.UNKNOWN_IS_TRUE && decisionModel.isUnknown(ptv) && replacers != null && replacers.get(attribute) != null) {
                HashSet<String> repl = replacers.get(attribute);
                for(int j = 0; j < remBSets.size(); j++) {
                    if (!remBSets.get(j).containsAll(repl)) {
                        remBSets.remove(j);
                        j--;
                    }
                }
                if (remBSets.isEmpty())
                    return Ptv.FALSE;
            }
                
            // Failed attributes are recorded too, and can supply the fallback result below.
            subBeliefs.put(attribute, ptv);
        }
        
        ArrayList<String> sorted = new ArrayList<String>();
        sorted.addAll(subBeliefs.keySet());
        
        Collections.sort(sorted, new Comparator<String>() {
            
            @Override
            public int compare(String o1, String o2) {
                return subBeliefs.get(o1).compareTo(subBeliefs.get(o2));
            }
        });
        
        
        // Adds attributes from the highest Ptv down and returns the Ptv of the one that first
        // completes a remaining set, the lowest-ranked result used so far. Example: sets {a,b} and
        // {c}, ranked a above b above c: {a} covers nothing, {a,b} covers the first set, so b's
        // Ptv is returned.
        HashSet<String> subset = new HashSet<String>();
        for(int i = sorted.size() - 1; i >= 0; i--)
        {
            String attribute = sorted.get(i);
            subset.add(attribute);
            
            for (HashSet<String> bSet : remBSets)
                if (subset.containsAll(bSet))
                    return subBeliefs.get(attribute);
        }
        
        // Reached when no remaining set is covered, as when believableSets is empty; an empty
        // attributeOrder yields FALSE, otherwise the lowest Ptv is returned.
        if (subBeliefs == null || subBeliefs.isEmpty())
            return Ptv.FALSE;
        
        return subBeliefs.get(sorted.get(0));
    }
    
    public DecisionModel getDecisionModel() {
        return decisionModel;
    }
    
    public void setDecisionModel(DecisionModel dModel) {
        this.decisionModel = dModel;
    }

    public void addReplacers(String attribute, HashSet<String> replacerAttributes) {
        if (replacers != null) {
            replacers.put(attribute, replacerAttributes);
        }
    }

    public HashSet<String> getReplacers(String attribute) {
        if (this.replacers != null)
            return replacers.get(attribute);
        return null;
    }

    public void setBelievableSets(ArrayList<HashSet<String>> believableSets) {
        this.believableSets = believableSets;
    }

    public Map<String, HashSet<String>> getReplacers() {
        return replacers;
    }

    public void setReplacers(HashMap<String, HashSet<String>> replacers) {
        this.replacers = replacers;
    }

    public Map<String, PtvMatcher> getSubMatchers() {
        return subMatchers;
    }

    public void setSubMatchers(HashMap<String, PtvMatcher> subMatchers) {
        this.subMatchers = subMatchers;
    }
       
    /**
     * Sums the sub-matcher costs, multiplies by 4 and stores the result in the inherited cost
     * field. Example: sub costs 1.0 and 1.3 give 2.3 times 4, which is 9.2.
     */
    @Override
    public double getCost() {
        Iterator<String> attributeIterator = this.subMatchers.keySet().iterator();
        cost = 0;
        double overheadFactor = 4;
        while (attributeIterator.hasNext()) {
            String attribute = attributeIterator.next();
            cost += subMatchers.get(attribute).getCost();
        }
        cost *= overheadFactor;
        return cost;
    }
}
