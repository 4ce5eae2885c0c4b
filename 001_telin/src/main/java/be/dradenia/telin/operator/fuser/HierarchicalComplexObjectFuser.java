/*
 * Fuses records attribute by attribute: for each attribute with its own fuser, the sources are
 * projected onto that attribute's values, keeping multiplicities, and the fuser picks one value.
 * Then transform handles the preservable groups. For each group, the distinct source whose group
 * values best agree with the fused record wins, and all of the group's attributes are copied from
 * it. The result is the copied group values plus the fused values of any attribute outside every
 * group.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.xmlbinding.JAXBListOfSetsAdapter;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "HierarchicalComplexObjectFuser", propOrder = { "attributeFusers", "preservableSets" })
@XmlRootElement(name = "HierarchicalComplexObjectFuser")
public class HierarchicalComplexObjectFuser extends Fuser<ComplexObject> {

    // Maps each attribute name to the fuser for its values; only attributes listed here are fused,
    // so any other attribute appears in the result only if a preservable group copies it in.
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "AttributeFusers", required = true)
    protected HashMap<String, Fuser> attributeFusers;

    // Groups of attributes whose values are taken together from one source; groups are handled in
    // list order, and a later group overwrites any attribute it shares with an earlier one.
    @XmlJavaTypeAdapter(JAXBListOfSetsAdapter.class)
    @XmlElement(name = "PreservableSets")
    protected ArrayList<HashSet<String>> preservableSets;

    public HierarchicalComplexObjectFuser() {
        attributeFusers = new HashMap<String, Fuser>();
        preservableSets = new ArrayList<HashSet<String>>();
    }

    // Keeps the given map and list themselves, not copies, so later changes by the caller show up
    // in this fuser.
    public HierarchicalComplexObjectFuser(
            HashMap<String, Fuser> attributeFusers,
            ArrayList<HashSet<String>> preservableSets) {
        this.attributeFusers = attributeFusers;
        this.preservableSets = preservableSets;
    }

    @Override
    public ComplexObject fuse(Multiset<ComplexObject> sources) {

        ComplexObject fusedComplexObject = new ComplexObject();

        // A null map yields a record with no fused attributes, though preservable groups can still
        // fill it in during transform.
        if (attributeFusers != null) {

            for (String attribute : attributeFusers.keySet()) {
                Fuser attributeFuser = attributeFusers.get(attribute);

                // create a projection multiset
                Multiset projection = new Multiset();
                // Iterates over distinct records and adds each value as many times as the record's
                // multiplicity in sources.
                for (ComplexObject record : sources.keySet())
                    projection.add(record.get(attribute), sources.get(record));
                // For example, sources {r1:2, r2:1} with r1 holding X and r2 holding Y for this
                // attribute give the projection {X:2, Y:1}.
                Object fusedAttributeValue = attributeFuser.fuse(projection);
                fusedComplexObject.put(attribute, fusedAttributeValue);
            }
        }

        // Fusing each attribute alone can combine values from different records; transform then
        // takes each group's values from a single source.
        return transform(fusedComplexObject, sources);
    }

    private ComplexObject transform(ComplexObject solution,
            Multiset<ComplexObject> sources) {

        // With no groups, the attribute-wise result is returned unchanged.
        if (preservableSets == null || preservableSets.isEmpty())
            return solution;

        ComplexObject pSolution = new ComplexObject();

        for (int i = 0; i < preservableSets.size(); i++) {
            HashSet<String> preservableGroup = preservableSets.get(i);

            // vote for one of the inputs - voting is based on similarity with
            // conflicting attributes
            int[] votes = new int[sources.size()];
            // sourceCounter numbers the distinct records in keySet order; the second pass finds
            // the winner again by that position, so it relies on keySet giving the same order both
            // times.
            int sourceCounter = 0;
            for (ComplexObject source : sources.keySet()) {
                int multiplicity = sources.get(source);
                // calculate the similarity between source and output
                for (String attribute : preservableGroup) {

                    // retrieve the two values
                    Object sValue = source.get(attribute);
                    Object oValue = solution.get(attribute);

                    // Each group attribute on which the record agrees with the fused value, with
                    // both null counting as agreement, adds the record's multiplicity: a record of
                    // multiplicity 3 matching 2 of 3 attributes gets 6 votes.
                    if (sValue != null && oValue != null
                            && sValue.equals(oValue))
                        votes[sourceCounter] += multiplicity;
                    else if (sValue == null && oValue == null)
                        votes[sourceCounter] += multiplicity;
                }
                sourceCounter++;
            }

            // get the input with the maximum number of votes
            int maxNumOfVotes = 0;
            // Only a strictly larger count replaces the leader, so ties go to the earlier record,
            // and if every count is zero the first record wins.
            int bestSourceIndex = 0;
            for (int j = 0; j < votes.length; j++) {
                if (votes[j] > maxNumOfVotes) {
                    maxNumOfVotes = votes[j];
                    bestSourceIndex = j;
                }
            }

            // get from the source candidate all the attributes of the
            // preservable group
            sourceCounter = 0;
            // Copies every attribute of the group from the winning record, including nulls and
            // attributes that have no fuser of their own.
            Iterator sourceIterator = sources.keySet().iterator();
            while (sourceIterator.hasNext()) {
                ComplexObject source = (ComplexObject) sourceIterator.next();
                if (sourceCounter == bestSourceIndex) {
                    for (String attribute : preservableGroup)
                        pSolution.put(attribute, source.get(attribute));
                    break;
                }
                sourceCounter++;
            }
        }

        // Attributes that were fused but belong to no group keep their fused value; grouped ones
        // keep the value copied from their winning source.
        Iterator<String> attributeIterator = solution.keySet().iterator();
        while (attributeIterator.hasNext()) {
            String attribute = attributeIterator.next();
            if (!pSolution.containsKey(attribute))
                pSolution.put(attribute, solution.get(attribute));
        }

        return pSolution;
    }

    public HashMap<String, Fuser> getAttributeFusers() {
        return attributeFusers;
    }

    public void setAttributeFusers(HashMap<String, Fuser> attributeFusers) {
        this.attributeFusers = attributeFusers;
    }

    public ArrayList<HashSet<String>> getPreservableSets() {
        return preservableSets;
    }

    public void setPreservableSets(ArrayList<HashSet<String>> preservableSets) {
        this.preservableSets = preservableSets;
    }

    // Replaces any fuser already registered for this attribute.
    public void addSubFuser(String attributeName, Fuser subFuser) {
        attributeFusers.put(attributeName, subFuser);
    }

    public void addPreservableGroup(HashSet<String> preservableGroup) {
        preservableSets.add(preservableGroup);
    }

    // Builds new collections, with a copy of each group and of each attribute fuser; both fields
    // are iterated directly, so they must be non-null here.
    @Override
    public Fuser<ComplexObject> copy() {
        ArrayList<HashSet<String>> copyPreservableSets = new ArrayList<HashSet<String>>();
        HashMap<String, Fuser> copyAttributeFusers = new HashMap<String, Fuser>();
        for (HashSet<String> preservableSet : preservableSets)
            copyPreservableSets.add(new HashSet(preservableSet));

        for (String attribute : attributeFusers.keySet())
            copyAttributeFusers.put(attribute, attributeFusers.get(attribute)
                    .copy());

        return new HierarchicalComplexObjectFuser(copyAttributeFusers,
                copyPreservableSets);
    }

}
