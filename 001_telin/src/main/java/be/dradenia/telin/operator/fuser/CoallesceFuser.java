package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// The CoallesceFuser will always return the first non-null element in the sequence.
// When all the entities are null it is treated as the neutral element of coallesce and will return the null reference.
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoallesceFuser")
@XmlRootElement(name="CoallesceFuser")
@Preservative
@Idempotent
public class CoallesceFuser<T extends Object> extends Fuser<T>{
	@Override
	public T fuse(Multiset<T> sources) {
		// The result is the first non-null key in the multiset's key iteration order.
		// Multiplicities play no role.
		for(T source:sources.keySet()){
			if(source!=null)
				return source;
		}
		return null;
	}

	@Override
	public Fuser<T> copy() {
		// The fuser has no fields, so a fresh instance is a full copy.
		return new CoallesceFuser<T>();
	}
}
