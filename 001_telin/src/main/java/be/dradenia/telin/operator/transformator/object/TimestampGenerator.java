/*
 * Generator producing a fresh Calendar at the current time on each get, optionally passed through
 * a CalendarTruncator; update is empty because every call reads the clock anew.
 */
package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.operator.transformator.CalendarTruncator;

import java.util.Calendar;

/**
 * 
 * Generates a Calendar (timestamp) value.
 */
public class TimestampGenerator extends ValueGenerator<Calendar>
{
	/**
	 * Off by default, so get returns the untruncated time until setTruncateToHour(true) is called.
	 */
	private boolean truncateToHour = false;
	private final CalendarTruncator truncator = new CalendarTruncator();
	
	@Override
	protected void update()
	{
	}

	@Override
	public Calendar get()
	{
		Calendar c = Calendar.getInstance();
		if (truncateToHour)
		{
			c = truncator.transform(c);
		}
		return c;
	}

	/**
	 * @return the truncateToHour
	 */
	public boolean isTruncateToHour()
	{
		return truncateToHour;
	}

	/**
	 * @param truncateToHour the truncateToHour to set
	 */
	public void setTruncateToHour(boolean truncateToHour)
	{
		this.truncateToHour = truncateToHour;
	}
}
