/*
 * Picks the value with the highest multiplicity among the sources, taking the first such non-null
 * value in keySet order when several tie. A null value is never picked; if it alone holds the
 * highest count, no other value matches and null is returned.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.MajorityRule;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MajorityFuser")
@XmlRootElement(name="MajorityFuser")
@Idempotent
@Preservative
@MajorityRule
public class MajorityFuser<T> extends Fuser<T> {

	@Override
	public T fuse(Multiset<T> sources) {
		Iterator<T> sourceIterator = sources.keySet().iterator();
		int maximalMultiplicity = sources.maximum();
		while(sourceIterator.hasNext()){
			T source = sourceIterator.next();
			if(source != null && sources.get(source) == maximalMultiplicity)
				return source;
		}
		
		return null;
	}

	@Override
	public Fuser<T> copy() {
		return new MajorityFuser<T>();
	}

}
