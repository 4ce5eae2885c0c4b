package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.MajorityRule;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="ElementMedianMerger")
@XmlRootElement(name="ElementMedianMerger")
@MajorityRule
@Bounded
/**
 * <subC>ElementMedianMerger</subC> only works for fusing {@link Multiset}s. It merges per element according to the following rule:
 *  The element multiplicities are collected and its median is taken.
 *  This can either be the smallest or the largest of the two median values
 *
 */
public class ElementMedianFuser<U> extends ElementFuser<U>{
	/**
	 * Both modes differ only for lists of even length; any value other than UPPER_MEDIAN acts as
	 * LOWER_MEDIAN.
	 */
	public static final int UPPER_MEDIAN = 0;
	public static final int LOWER_MEDIAN = 1;
	@XmlAttribute(name="fuseMode")
	private int fuseMode;


	/**
	 * Creates a new <subC>ElementMedianMerger</subC> object with
	 * fuse mode set to {@link #LOWER_MEDIAN}
	 */
	public ElementMedianFuser() {
		this(LOWER_MEDIAN);
	}

	/**
	 * Creates a new  <subC>ElementMedianMerger</subC> object with a given fusemode assigned to it
	 * @param fuseMode the fusemode
	 */
	public ElementMedianFuser(int fuseMode) {
		this.fuseMode = fuseMode;
	}

	/**
	 * Sorts the given list in place, so the caller's list is reordered.
	 */
	protected int process(List<Integer> multiplicities) {
		// Returns 0 for an empty list, so ElementFuser leaves the element out.
		if(multiplicities.isEmpty()) return 0;

		Collections.sort(multiplicities);
		// Example: [1,2,4,5] gives i=2, so UPPER_MEDIAN returns 4 and LOWER_MEDIAN returns 2.
		if(multiplicities.size() % 2 == 0){
			int i = multiplicities.size()/2;
			if(fuseMode == UPPER_MEDIAN)
				return multiplicities.get(i);
			else
				return multiplicities.get(i-1);
		}else{
				// For odd lengths the single middle value is used, e.g. [1,1,3] gives 1.
				return multiplicities.get(multiplicities.size()/2);
		}
	}

	@Override
	public Fuser<Multiset<U>> copy() {
		return new ElementMedianFuser<U>(fuseMode);
	}
}
