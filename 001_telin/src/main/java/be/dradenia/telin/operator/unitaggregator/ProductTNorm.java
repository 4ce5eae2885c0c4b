/*
 * Combines two values by multiplying them, so 0.5 and 0.4 give 0.2.
 */
package be.dradenia.telin.operator.unitaggregator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ProductTNorm")
@XmlRootElement(name = "ProductTNorm")
public class ProductTNorm extends TNorm {

	@Override
	public Double aggregate(Double t1, Double t2) {
		return t1 * t2;
	}
}
