package be.dradenia.telin.database.schema.diagram;

import java.util.ArrayList;

/**
 * One row of a schema diagram: its buffers from left to right, with the size and top left corner
 * in pixels that the diagram's layout gives it.
 */
public class Line extends ArrayList<Buffer>
{
	private int lineWidth;
	private int lineHeight;
	private int topLeftX;
	private int topLeftY;

	public void setLineWidth(int lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	public void setLineHeight(int lineHeight)
	{
		this.lineHeight = lineHeight;
	}

	public void setTopLeftX(int topLeftX)
	{
		this.topLeftX = topLeftX;
	}

	public void setTopLeftY(int topLeftY)
	{
		this.topLeftY = topLeftY;
	}
}
