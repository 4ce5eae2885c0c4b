package be.dradenia.telin.operator.ptvmatcher.util;

import be.dradenia.telin.datastructure.Ptv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A DecisionModel will decide if a Ptv is TRUE, FALSE or UNKNOWN. A Ptv is TRUE if its necessity of truth goes 
 * beyond a given limit. A Ptv is FALSE if its necessity of falsehood goes beyond a given limit. When a Ptv doesn't
 * match any of those criteria, no decision is taken.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "DecisionModel")
@XmlRootElement(name = "DecisionModel")
public class DecisionModel {

	@XmlAttribute
	private float thresholdTrue;
	@XmlAttribute
	private float thresholdFalse;

	public DecisionModel(float thresholdTrue, float thresholdFalse) {
		this.thresholdTrue = thresholdTrue;
		this.thresholdFalse = thresholdFalse;
	}

	/**
	 * With both thresholds at zero, any positive necessity is decisive.
	 */
	public DecisionModel(){
		thresholdTrue = 0.0f;
		thresholdFalse = 0.0f;
	}

	/**
	 * The comparison is strict, so a necessity equal to the threshold does not count as true.
	 */
	public boolean isTrue(Ptv p){
		if(p.necessityTrue() > thresholdTrue){
			return true;
		}
		return false;
	}

	public boolean isFalse(Ptv p){
		if(p.necessityFalse() > thresholdFalse){
			return true;
		}
		return false;
	}

	/**
	 * A Ptv whose necessities exceed both thresholds is both true and false, and therefore not
	 * unknown.
	 */
	public boolean isUnknown(Ptv p){
		return (!isTrue(p) && !isFalse(p));
	}
}
