/*
 * Combines two values by keeping the smaller, so 0.3 and 0.8 give 0.3.
 */
package be.dradenia.telin.operator.unitaggregator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MinTNorm")
@XmlRootElement(name = "MinTNorm")
public class MinTNorm extends TNorm {

	@Override
	public Double aggregate(Double t1, Double t2) {
		return Math.min(t1, t2);
	}
}
