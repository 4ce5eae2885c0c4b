package be.dradenia.telin.operator.ptvmatcher.util;

/**
 * A cell of a matrix, given by its row and column. Two points are equal when both coordinates are.
 */
public class Point {

	public int row;
	public int column;

	public Point(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point)) {
			return false;
		}
		Point point = (Point) o;
		return row == point.row && column == point.column;
	}

	@Override
	public int hashCode() {
		return 31 * row + column;
	}
}
