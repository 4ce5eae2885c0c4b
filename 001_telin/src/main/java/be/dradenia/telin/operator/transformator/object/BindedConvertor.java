/*
 * Converts the values of a ComplexObject into the Java classes that a database signature's
 * datatypes map to for a target vendor, building a new object instead of changing the input.
 * prepare, run from the constructor, fills the per-attribute class map and the date patterns.
 * transform then looks up each attribute's class and parses String values into Integer, Double,
 * Long, Boolean or Calendar.
 */
package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DataConvertor;
import be.dradenia.telin.datastructure.ComplexObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindedConvertor extends ComplexObjectTransformator
{

	/**
	 * The vendor to convert the SQL data-format to
	 */
	private String targetVendor;
	private Signature signature;
	/**
	 * Maps each attribute name in the signature to the class DataConvertor gives for its datatype
	 * and the target vendor; only prepare fills it.
	 */
	private final Map<String, Class> attributeClassMap = new HashMap<String, Class>();
	/**
	 * Contains regular-expressions to match date-formats and the corresponding java-format for SimpleDateFormat
	 */
	private final Map<Pattern, String> regexDateFormatMap = new HashMap<Pattern, String>();
	/*
	 * Whitespace and non-breaking spaces (&nbsp;) need to be replaced by normal space
	 */
	private final static String space = "\\s\\xA0";
	/**
	 * One or more whitespace or non-breaking spaces, so a date with several or non-breaking spaces
	 * between its parts still matches a single-space pattern.
	 */
	private final static String m_space = "[" + space + "]+";

	public BindedConvertor(String targetVendor, Signature signature)
	{
		super();
		this.targetVendor = targetVendor;
		this.signature = signature;
		this.prepare();
	}

	private void prepare()
	{
		// erase map
		attributeClassMap.clear();
		// With a null signature the map stays empty, so transform copies every attribute
		// unchanged.
		if (signature != null)
			for (String attributeName : signature.getAttributeNames())
			{
				String attributeDatatype = (String) signature.getAttributeProperty(attributeName, "datatype");
				Class attributeClass = DataConvertor.convert(attributeDatatype, targetVendor);
				attributeClassMap.put(attributeName, attributeClass);
			}
		regexDateFormatMap.clear();
		// HashMap iteration order is unspecified, so when several patterns find a match, which
		// format is tried first is not fixed.
		regexDateFormatMap.put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}"), "dd/MM/yyyy");
		regexDateFormatMap.put(Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4}"), "dd-MM-yyyy");
		regexDateFormatMap.put(Pattern.compile("\\d{1,2}\\.\\d{1,2}\\.\\d{4}"), "dd.MM.yyyy");

		regexDateFormatMap.put(Pattern.compile("\\d{4}/\\d{2}/\\d{2}"), "yyyy/MM/dd");
		regexDateFormatMap.put(Pattern.compile("\\d{4}-\\d{2}-\\d{2}"), "yyyy-MM-dd");
		regexDateFormatMap.put(Pattern.compile("\\d{1,2} [a-zA-Z]+ \\d{4}"), "dd MMM yyyy"); // 06 Oct 1998
	}

	@Override
	public ComplexObject transform(ComplexObject o)
	{
		// Values that are not null, not mapped, not already of the target class and not Strings
		// get no entry here, nor do dates that no format parses.
		ComplexObject transformed = new ComplexObject();
		for (String attributeName : o.keySet())
		{
			Object attributeValue = o.get(attributeName);
			Class classToConvertTo = attributeClassMap.get(attributeName);
			// Nulls, and attributes that the signature does not hold, pass through unchanged.
			if (attributeValue == null || classToConvertTo == null || classToConvertTo.isInstance(attributeValue))
			{
				transformed.put(attributeName, attributeValue);
				continue;
			}

			// The attribute value is a String but must be transformed
			if (attributeValue.getClass().equals(String.class))
			{
				String attributeStringValue = (String) attributeValue;
				attributeStringValue = attributeStringValue.trim();
				if (classToConvertTo.equals(Integer.class))
				{
					// The pattern is [^\d-], which keeps only digits and minus signs, so "1 234
					// st" gives 1234; values outside the int range make parseInt throw
					// NumberFormatException.
					String clean = attributeStringValue.replaceAll("[^\\" + 'd' + "-]", "").trim();
					if (clean.isEmpty() || clean.equals("-"))
						transformed.put(attributeName, null);
					else
						transformed.put(attributeName, Integer.parseInt(clean));
				}
				else if (classToConvertTo.equals(Double.class))
				{
					// A comma is the decimal mark, as in Dutch, and dots before it group
					// thousands: "1,5" gives 1.5, "1.234,5" gives 1234.5 and "1.5" gives 1.5.
					if (attributeStringValue.contains(","))
						attributeStringValue = attributeStringValue.replace(".", "").replace(',', '.');
					// Keeps digits, minus and dots, so "1.234,5", already turned into "1234.5",
					// parses as 1234.5; a string with several dots, such as "1.234.567", makes
					// parseDouble throw.
					String clean = attributeStringValue.replaceAll("[^\\" + 'd' + "-\\.]", "").trim();
					if (clean.isEmpty() || clean.equals("-"))
						transformed.put(attributeName, null);
					else
						transformed.put(attributeName, Double.parseDouble(clean));
				}
				else if (classToConvertTo.equals(Long.class))
				{
					// Same cleaning as for Integer, with the long range as the limit.
					String clean = attributeStringValue.replaceAll("[^\\" + 'd' + "-]", "").trim();
					if (clean.isEmpty() || clean.equals("-"))
						transformed.put(attributeName, null);
					else
						transformed.put(attributeName, Long.parseLong(clean));
				}
				else if (classToConvertTo.equals(Boolean.class))
				{
					// only "true" (case-insensitive) yields true
					String clean = attributeStringValue.trim();
					// A blank string becomes null rather than false.
					if (clean.isEmpty())
						transformed.put(attributeName, null);
					else
						transformed.put(attributeName, Boolean.parseBoolean(clean));
				}
				else if (classToConvertTo.equals(Calendar.class))
				{
					// determine which format it could be
					for (Pattern p : regexDateFormatMap.keySet())
					{
						// Reassigning inside the loop is harmless because collapsing spaces a
						// second time changes nothing.
						attributeStringValue = attributeStringValue.replaceAll(m_space, " ");
						Matcher m = p.matcher(attributeStringValue);
						// find, not matches, so a date surrounded by other text still selects a
						// format.
						if (m.find())
						{
							// The format is lenient by default, so "31/02/2020" rolls over into
							// March instead of failing, and month names are read with the Dutch
							// locale.
							SimpleDateFormat format = new SimpleDateFormat(regexDateFormatMap.get(p), Locale.forLanguageTag("NL"));
							try
							{
								// parse reads from the start and ignores trailing text; a
								// ParseException is logged and the loop goes on to the next
								// pattern.
								Date d = format.parse(attributeStringValue);
								Calendar c = Calendar.getInstance();
								c.setTime(d);
								transformed.put(attributeName, c);
								break;
							}
							catch (ParseException ex)
							{
								Logger.getLogger(BindedConvertor.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				}
			}
		}
		return transformed;
	}

	public String getTargetVendor()
	{
		return this.targetVendor;
	}

	/**
	 * Only the field changes; attributeClassMap keeps the classes prepare computed in the
	 * constructor.
	 */
	public void setTargetVendor(String targetVendor)
	{
		this.targetVendor = targetVendor;
	}

}
