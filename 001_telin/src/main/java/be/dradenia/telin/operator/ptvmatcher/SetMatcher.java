package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvaggregator.PtvQuantifiedConjunction;
import be.dradenia.telin.operator.ptvmatcher.util.Mapping;
import be.dradenia.telin.operator.ptvmatcher.util.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Compares two sets whose elements are compared using a sub-matcher
 * (<code>PtvMatcher</code>). Elements present in both sets count as true
 * matches; the remaining elements are paired greedily through a similarity
 * matrix.
 * 
 * The maximum optimization path length can be set using the
 * <code>searchDepth</code> property of this class.
 * 
 * The resulting similarities are aggregated with a quantified conjunction.
 * Here, <code>delta</code> represents the influence of non-matchings.
 * <code>alpha</code> determines over how much matchings the quantifier has to
 * reach (see <code>createWeightVector</code>).
 * <code>beta</code> determines where the quantifier starts to increase
 * (see <code>createWeightVector</code>).
 */
public class SetMatcher<U> extends PtvMatcher<Set<U>> {
	private PtvMatcher<U> subMatcher;
	private int searchDepth;
	/**
	 * alpha, beta and delta stay 0 until set, and createWeightVector reads them on every compare.
	 */
	private float alpha;
	private float beta;
	private float delta;
	
	private PtvQuantifiedConjunction aggregator;
	
	public SetMatcher(PtvMatcher<U> sub) {
		subMatcher = sub;
		searchDepth = 2;
		// compare always sets the weights before aggregating, so they fit the current pair of
		// sets.
		aggregator = new PtvQuantifiedConjunction(null);
	}
	
	public SetMatcher() {
		subMatcher = new DefaultMatcher<U>();
		searchDepth = 2;
		aggregator = new PtvQuantifiedConjunction(null);
	}
	
	@Override
	public Ptv compare(Set<U> setA, Set<U> setB) {
		if(setA == null || setB == null)
			return super.handleMissingData(setA, setB);
		// Any empty set gives FALSE, even when both are empty.
		if(setA.isEmpty() || setB.isEmpty())
			return Ptv.FALSE;
		
		int maxCard = Math.max(setA.size(), setB.size());
		int minCard = Math.min(setA.size(), setB.size());
		
		// The vector has maxCard entries. Every branch below fills seq to exactly maxCard values:
		// shared elements first, then one value per remaining element of the larger set. The
		// aggregator is a field, so it holds the weights of the latest compare.
		aggregator.setWeights(createWeightVector(maxCard, minCard));
		
		// Here we will store the aggregated values until now
		ArrayList<Ptv> seq = new ArrayList<Ptv>();
		
		// Get intersection of sets
		Set<U> c = new HashSet<U>();
		// The intersection follows U's equals and hashCode; shared elements never enter the
		// matrix.
		c.addAll(setA);
		c.retainAll(setB);
		
		// Work on copies so the caller's sets stay intact
		setA = new HashSet<U>(setA);
		setB = new HashSet<U>(setB);
		
		// Add objects of the intersection to the array
		setA.removeAll(c);
		setB.removeAll(c);
		for(@SuppressWarnings("unused") U entry : c) {
			// These are truly matched
			seq.add(Ptv.TRUE);
		}
		
		// Swap the sets if necessary to make setA the smallest set
		if(setA.size() > setB.size()) {
			Set<U> temp = setA;
			setA = setB;
			setB = temp;
		}
			
		// Define sizes of the two matrix dimensions
		int aCard = setA.size();
		int bCard = setB.size();
		
		if(subMatcher instanceof DefaultMatcher) {
			// In case of a DefaultMatcher, the remaining elements are all
			// unequal. No matchings can ever be found.
			
			// No matchings!
			for(int i = 0; i < bCard; i++) {
				seq.add(Ptv.FALSE);
			}
		}
		else {
			// Create an empty similarity matrix
			Ptv[][] matrix = new Ptv[aCard][bCard];
			
			// Filling the matrix
			Iterator<U> keysA = setA.iterator();
			Iterator<U> keysB;
			
			// Rows and columns follow the iteration order of setA and setB. Neither set changes
			// after this, so column j names the same element in every row.
			int i = 0, j = 0;
			while(keysA.hasNext()) {
				U u1 = keysA.next();
				Ptv[] row = new Ptv[bCard];
				j = 0;
				keysB = setB.iterator();
				while(keysB.hasNext()) {
					U u2 = keysB.next();
					
					Ptv p = subMatcher.compare(u1, u2);
					row[j++] = p;
				}
				matrix[i++] = row;
			}
			
			// Initial mapping with no points
			Mapping mainPath = new Mapping();
			
			// Outer loop: While matrix not filled (path hasn't length
			// minimum size)
			while(seq.size() < c.size() + aCard) {
				// Maximize this matrix
				ArrayList<Point> maxima = maximum(matrix, mainPath);
				
				// Add all maxima that share no row or column with another
				// maximum right away.
				for(i = 0; i < maxima.size(); i++) {
					// All maxima share one value. A maximum with no row or column in common with
					// another cannot block a different choice, so it is taken without search.
					boolean independent = true;
					Point point = maxima.get(i);
					for(j = 0; j < maxima.size(); j++) {
						if(i != j && (point.row == maxima.get(j).row || point.column == maxima.get(j).column)) {
							independent = false;
							break;
						}
					}
					if(independent) {
						seq.add(matrix[point.row][point.column]);
						mainPath.add(point);
						// Removal shifts the next maximum into index i, so i steps back to revisit
						// it.
						maxima.remove(i);
						i--; // This is preferable over starting the for loop anew
					}
				}
				
				// All remaining maxima are equal by compareTo, so the first decides for all. A
				// FALSE maximum means every free cell is FALSE, so the remaining rows get FALSE
				// without recording points.
				if(maxima.size() > 0 && matrix[maxima.get(0).row][maxima.get(0).column].compareTo(Ptv.FALSE) == 0) {
					// This means that all maxima have the same value, being
					// FALSE. The rest of the sequence is filled with falses
					// instantly.
					while(seq.size() < c.size() + aCard) {
						seq.add(Ptv.FALSE);
					}
				}
				else if(maxima.size() == 1) {
					// Add single point to path.
					Point point = maxima.get(0);
					seq.add(matrix[point.row][point.column]);
					mainPath.add(point);
				}
				else if(maxima.size() > 0) {
					// Create different paths from these maxima each their own value
					ArrayList<Mapping> paths = new ArrayList<Mapping>();
					// One candidate per tied maximum, each built on its own copy of mainPath.
					for(i = 0; i < maxima.size(); i++) {
						Mapping path = new Mapping();
						path.addAll(mainPath);
						path.add(maxima.get(i));
						paths.add(path);
					}
					
					// Apply an optimization scheme to pick winning path (or
					// generate a path as good as any of the paths in 'paths')
					Mapping optimal = resolve(matrix, paths, 0);
					
					// The paths always have origin mainPath, subtract
					optimal.removeAll(mainPath);
					
					// optimal may hold several new points, one per resolve round. Each one adds
					// its matrix value to seq.
					for(i = 0; i < optimal.size(); i++) {
						seq.add(matrix[optimal.get(i).row][optimal.get(i).column]);
					}
					
					// Add resulting path to new main path
					mainPath.addAll(optimal);
				}
			}
			
			// The rest are false values
			for(i = 0; i < bCard - aCard; i++) {
				// Columns left once all aCard rows are mapped have no partner. One FALSE each
				// brings seq to maxCard values.
				seq.add(Ptv.FALSE);
			}
		}

		// Aggregate the obtained values
		Ptv p = aggregator.aggregate(seq);
		return p;
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public float getBeta() {
		return beta;
	}
	
	public float getDelta() {
		return delta;
	}
	
	public int getSearchDepth() {
		return searchDepth;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public void setBeta(float beta) {
		this.beta = beta;
	}
	
	public void setDelta(float delta) {
		this.delta = delta;
	}
	
	/**
	 * This method is used to set the maximum path length when searching for
	 * optimal mappings, used when more than one potential maximum path is
	 * found.
	 * 
	 * Higher search depths take more time to resolve for certain cases. An
	 * easy way to let the program settle on one path is making the searchDepth
	 * equal to or higher than the length of the maximum mapping. This would
	 * allow all paths to be sounded out.
	 * 
	 * @param sD
	 *            Search Depth.
	 */
	public void setSearchDepth(int sD) {
		searchDepth = sD;
	}
	
	/**
	 * Creates a valid weight vector for the PtvQuantifiedConjunction, based on
	 * 3 parameters.
	 * 
	 * @param highestCardinality
	 *            Size of the largest set.
	 * @param lowestCardinality
	 *            Size of the smallest set.
	 * @return The weight vector.
	 */
	protected Float[] createWeightVector(int highestCardinality, int lowestCardinality) {
		// Simple quantifier concept:
		//
		// - The last ceil(alpha * lowestCardinality) elements will have value 1.
		//
		// - Before those, weights are interpolated linearly from delta to 1.
		
		Float[] term = new Float[highestCardinality];

		// Example: highest 5, lowest 3, alpha 0.5, beta 0.5, delta 0.2 gives cutoff1 = ceil(1.5) =
		// 2 and cutoff2 = round(3 + 1) = 4, so the vector is [0.2, 0.2, 0.6, 1, 1].
		int cutoff1 = (int) Math.ceil(alpha * lowestCardinality);
		int cutoff2 = Math.round(lowestCardinality + beta * (highestCardinality - lowestCardinality));
		
		// - All terms start at delta (weights represent influence of
		// non-matching)
		
		Arrays.fill(term, delta);
		
		// - All terms on position >= highestCardinality - cutoff1: 1
		Arrays.fill(term, highestCardinality - cutoff1, highestCardinality, 1f);
		
		// - Between here, terms are interpolated
		int x1 = highestCardinality - cutoff2;
		// alpha and beta between 0 and 1 keep both indices inside the vector. A larger alpha can
		// make the fill start negative, and a beta above 1 makes x1 negative.
		int x2 = highestCardinality - cutoff1;
		// The ramp starts at delta on x1 and stops one step short of 1 at x2. When x1 >= x2
		// nothing is interpolated and no division by zero occurs.
		for(int i = x1; i < x2; i++) {
			term[i] = delta + (i - x1) * (1.0f - delta) / (x2 - x1);
		}
		
		return term;
	}
	
	/**
	 * Finds all maximal elements of the matrix that lie outside the rows and
	 * columns already used by the path.
	 * 
	 * @param path
	 *            Every object in this array is not eligible, and thus its row
	 *            and column can not be used to search for subsequent maximums.
	 * @return The positions of the maximal elements.
	 */
	@SuppressWarnings("boxing")
	protected ArrayList<Point> maximum(Ptv[][] matrix, Mapping path) {
		// Starting at FALSE collects only cells at or above FALSE; ties are gathered in row-major
		// order.
		Ptv max = Ptv.FALSE;
		ArrayList<Point> points = new ArrayList<Point>();
		
		boolean[] rowMask = new boolean[matrix.length];
		// Reads matrix[0], so the matrix must have at least one row.
		boolean[] columnMask = new boolean[matrix[0].length];
		
		// Mask on impossible rows and columns
		for(int i = 0; i < path.size(); i++) {
			// Masking both the row and the column of each used point keeps the mapping one-to-one.
			rowMask[path.get(i).row] = true;
			columnMask[path.get(i).column] = true;
		}
		
		for(int i = 0; i < matrix.length; i++) {
			for(int j = 0; j < matrix[i].length; j++) {
				if(!rowMask[i] && !columnMask[j]) {
					if(matrix[i][j].compareTo(max) > 0) {
						// Completely new maximum. Can be stored on it's own.
						max = matrix[i][j];
						points.clear();
						points.add(new Point(i, j));
					}
					else if(matrix[i][j].compareTo(max) == 0) {
						// Maximum element, but not the first of its kind.
						points.add(new Point(i, j));
					}
				}
			}
		}
		
		return points;
	}
	
	/**
	 * This algorithm is used to search optimal paths through a
	 * similarity matrix. Each path is already padded with the previous
	 * iterations, and ends at an element that is locally maximal in this step.
	 * The algorithm iterates further as long as no valid mapping is found.
	 * 
	 * The time complexity of this algorithm grows quickly and its space
	 * complexity is not too great either. Therefore, the searchDepth is
	 * limited.
	 * 
	 * @param matrix
	 *            Reference to similarity matrix object.
	 * @param paths
	 *            Candidate paths, each ending in one of the current maxima.
	 * @param it
	 *            In function of the searchDepth, this is the iteration number.
	 * @return The most optimal path.
	 */
	protected Mapping resolve(Ptv[][] matrix, ArrayList<Mapping> paths, int it) {
		// At full depth the first candidate wins. A searchDepth of 0 returns the first tie without
		// looking ahead.
		if(it >= searchDepth)
			return paths.get(0);
		
		// All paths are already maps
		if(paths.get(0).size() == matrix.length) {
			// Each round extends every path by exactly one point, so all candidates have equal
			// length and checking the first suffices.
			return paths.get(0);
		}
		
		ArrayList<Mapping> newPaths = new ArrayList<Mapping>();
		// buffer holds each new path's last value, index for index with newPaths.
		ArrayList<Ptv> buffer = new ArrayList<Ptv>();
		for(int i = 0; i < paths.size(); i++) {
			ArrayList<Point> points = maximum(matrix, paths.get(i));
			for(int j = 0; j < points.size(); j++) {
				Mapping temp = new Mapping();
				temp.addAll(paths.get(i));
				temp.add(points.get(j));
				// A candidate reached through two paths is kept once, as judged by Mapping's
				// equality.
				if(!newPaths.contains(temp)) {
					buffer.add(matrix[points.get(j).row][points.get(j).column]);
					newPaths.add(temp);
				}
			}
		}
		
		// Check whether the optimal next points could also be paths themselves
		if(!buffer.isEmpty()) {
			Ptv maximum = Collections.max(buffer);
			if(maximum.compareTo(Ptv.FALSE) == 0) {
				// All next points are FALSE, so all paths are equally good
				
				// We choose the first one arbitrarily
				return newPaths.get(0);
			}
			else {
				// At least one of the paths reached a Ptv value higher than
				// FALSE. We can thus remove all paths whose last point is
				// lower than the maximum found above
				
				for(int i = 0; i < newPaths.size(); i++) {
					// Pruning compares only the newest point of each path, not its total.
					Point lastPoint = newPaths.get(i).get(newPaths.get(i).size() - 1);
					
					if(matrix[lastPoint.row][lastPoint.column].compareTo(maximum) < 0) {
						newPaths.remove(i);
						// Removal shifts the next path into index i.
						i--;
					}
				}
			}
		}

		if(newPaths.size() == 1) {
			return newPaths.get(0);
		}
		
		// The paths are complete mappings
		if(newPaths.get(0).size() == matrix.length) {
			return newPaths.get(0);
		}
		
		// Depth is bounded by searchDepth and by the row count, since each round uses one more
		// row.
		return resolve(matrix, newPaths, it + 1);
	}
	
	@Override
	public double getCost() {
		return 30;
	}
}
