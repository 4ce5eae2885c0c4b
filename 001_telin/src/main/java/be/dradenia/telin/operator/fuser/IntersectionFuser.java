/*
 * Fuses multisets by intersecting all sources in turn, starting from a copy of the first one met,
 * so only elements found in every source remain, with counts set by Multiset.intersection. Source
 * multiplicities play no part, so a source given twice counts the same as once. With no sources,
 * the loop never runs and the result is null rather than an empty multiset.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "IntersectionFuser")
@XmlRootElement(name = "IntersectionFuser")
@Idempotent
@Bounded
public class IntersectionFuser<T> extends Fuser<Multiset<T>> {

    @Override
    public Multiset<T> fuse(Multiset<Multiset<T>> sources) {

        Multiset<T> intersection = null;
        for (Multiset<T> source : sources.keySet()) {
            if (intersection == null) {
                // Copying the first source into a new multiset means the result is never the
                // caller's own source object.
                intersection = new Multiset();
                intersection.putAll(source);
            } else {
                intersection = intersection.intersection(source);
            }
        }

        return intersection;
    }

    @Override
    public Fuser<Multiset<T>> copy() {
        return new IntersectionFuser<T>();
    }

}
