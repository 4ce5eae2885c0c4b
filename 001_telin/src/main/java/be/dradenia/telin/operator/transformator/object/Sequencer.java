/*
 * Generator handing out increasing long values from 1: nextValue returns the current value and
 * then increments it, giving 1, 2, 3.
 */
package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.xmlbinding.IgnoreOnUpdate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@IgnoreOnUpdate
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Sequencer")
@XmlRootElement(name = "Sequencer")
public class Sequencer extends ValueGenerator<Long>
{
	/**
	 * Static, so all instances share one counter and continue each other's sequence.
	 */
	@XmlAttribute
	public static long nextValue = 1;

	@Override
	protected void update()
	{
		nextValue++;
	}

	@Override
	public Long get()
	{
		return nextValue;
	}

}
