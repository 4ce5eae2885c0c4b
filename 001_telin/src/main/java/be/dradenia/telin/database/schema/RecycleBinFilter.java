package be.dradenia.telin.database.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecycleBinFilter")
@XmlRootElement(name = "RecycleBinFilter")
public class RecycleBinFilter extends SignatureFilter
{
	/**
	 * Only a BIN$ prefix, in any letter case, is rejected; a name holding BIN$ elsewhere is kept.
	 */
	@Override
	public boolean accept(Signature inputSignature)
	{
		// filter all tables that start with 'BIN$' since they are still tracked by OracleDB's recycle bin
		if(inputSignature.getName().toUpperCase().startsWith("BIN$"))
			return false;
		else
			return true;
	}
}
