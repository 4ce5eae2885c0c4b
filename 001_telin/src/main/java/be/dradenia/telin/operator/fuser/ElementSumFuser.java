/*
 * Fuses multisets element by element by adding up the multiplicity lists that ElementFuser builds,
 * so each element ends with its total count over all sources, where a source of multiplicity m is
 * counted m times.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="ElementSumFuser")
@XmlRootElement(name="ElementSumFuser")
public class ElementSumFuser<T> extends ElementFuser<T> {
	
	@Override
	protected int process(List<Integer> multiplicities) {
		int sum = 0;
		for(int i = 0; i < multiplicities.size(); i++)
			sum+= multiplicities.get(i);
		// For a list [2, 2, 1] this gives 5, and an empty list gives 0, which ElementFuser then
		// leaves out of the result.
		return sum;
	}

	@Override
	public Fuser<Multiset<T>> copy() {
		return new ElementSumFuser<T>();
	}
}
