/*
 * Combines two values as max(t1 + t2 − 1, 0): 0.7 and 0.6 give 0.3, while 0.4 and 0.5 give 0.
 */
package be.dradenia.telin.operator.unitaggregator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "LukasiewicsTNorm")
@XmlRootElement(name = "LukasiewicsTNorm")
public class LukasiewicsTNorm extends TNorm {

	@Override
	public Double aggregate(Double t1, Double t2) {
		return Math.max(t1 + t2 - 1.0, 0.0);
	}
}
