package be.dradenia.telin.operator.transformator.string;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "WordSplitter")
@XmlRootElement(name = "WordSplitter")
public class WordSplitter extends DelimiterSplitter {

	public WordSplitter() {
		super();
		// Each space, tab or newline is a delimiter: DelimiterSplitter reads it as a regular expression.
		delimiter = "[ \t\n]";
	}
}
