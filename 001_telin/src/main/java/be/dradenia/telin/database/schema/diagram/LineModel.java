package be.dradenia.telin.database.schema.diagram;

import java.util.ArrayList;

/**
 * A whole schema diagram: its lines from top to bottom, a name, and the size in pixels that the
 * diagram's layout grows as it places the lines.
 */
public class LineModel extends ArrayList<Line>
{
	private String modelName;
	private int modelWidth;
	private int modelHeight;

	public void setModelName(String modelName)
	{
		this.modelName = modelName;
	}

	public int getModelWidth()
	{
		return modelWidth;
	}

	public void setModelWidth(int modelWidth)
	{
		this.modelWidth = modelWidth;
	}

	public int getModelHeight()
	{
		return modelHeight;
	}

	public void setModelHeight(int modelHeight)
	{
		this.modelHeight = modelHeight;
	}
}
