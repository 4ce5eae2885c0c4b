package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class implementing 1-to-1 matching.
 * 
 *
 * @param <T> The type of objects to be clustered
 */
public class PtvOneToOne<T> extends PtvClusterAlgorithm<T> {
	/**
	 * Standard constructor. No possibility to specify decisionModel or decisionMode parameters.
	 */
	public PtvOneToOne() {
		// No decision model is used. Every row of the smaller side gets a partner, whatever its
		// best value.
		super(1, null);
	}

	@Override
	public List<Multiset<T>> cluster(List<ObjectCouple<T>> listOfCouples) {
		//preprocessing
		Map<T, Integer> leftOMap = new HashMap<>();
		Map<Integer, T> leftIMap = new HashMap<>();
		Map<T, Integer> rightOMap = new HashMap<>();
		Map<Integer, T> rightIMap = new HashMap<>();
		for(int i=0;i<listOfCouples.size();i++) {
			ObjectCouple<T> couple = listOfCouples.get(i);
			T o1 = couple.getFirst();
			T o2 = couple.getSecond();
			if(!leftOMap.containsKey(o1)) {
				// Indices follow first appearance. Left and right are numbered separately, so an
				// object that appears as both first and second gets one index on each side.
				int index = leftOMap.size();
				leftOMap.put(o1, index);
				leftIMap.put(index, o1);
			}
			if(!rightOMap.containsKey(o2)) {
				int index = rightOMap.size();
				rightOMap.put(o2, index);
				rightIMap.put(index, o2);
			}
		}
		List<Multiset<T>> groups = new ArrayList<>();
		//start algorithm, first transpose if there are more rows than columns
		boolean transpose = leftOMap.size()>rightOMap.size();
		Ptv[][] matrix;
		if(!transpose) {
			matrix = new Ptv[leftOMap.size()][rightOMap.size()];
		} else {
			matrix = new Ptv[rightOMap.size()][leftOMap.size()];
		}
		for(int i=0;i<matrix.length;i++) {
			for(int j=0;j<matrix[i].length;j++) {
				// Pairs without a couple count as FALSE.
				matrix[i][j] = Ptv.FALSE;
			}
		}
		//make matrix
		for(int i=0;i<listOfCouples.size();i++) {
			ObjectCouple<T> couple = listOfCouples.get(i);
			T o1 = couple.getFirst();
			T o2 = couple.getSecond();
			if(!transpose) {
				// A repeated couple overwrites the earlier value.
				matrix[leftOMap.get(o1)][rightOMap.get(o2)] = couple.getBelief();
			} else {
				matrix[rightOMap.get(o2)][leftOMap.get(o1)] = couple.getBelief();
			}
		}
		//do transposed matching if necessary
		int[] maxima;
		if(!transpose) {
			maxima = generate(matrix,leftOMap.size(),rightOMap.size());
		} else {
			maxima = generate(matrix,rightOMap.size(),leftOMap.size());
		}
		//put together groups to output
		for(int i=0;i<maxima.length;i++) {
			T object1;
			T object2;
			if(!transpose) {
				object1 = leftIMap.get(i);
				object2 = rightIMap.get(maxima[i]);
			} else {
				object1 = rightIMap.get(i);
				object2 = leftIMap.get(maxima[i]);
			}
			Multiset<T> group = new Multiset<>();
			group.add(object1);
			group.add(object2);
			groups.add(group);
		}
		return groups;
	}
	
	private int[] generate(Ptv[][] matrix,int rows,int cols){
		// Find starting maxima along y-axis
		int[] maxima = new int[rows];
		int i, j;
		// maxima[i] starts at 0 and moves only on a strictly greater value, scanning columns i+1
		// to the end, then 0 to i. Column 0 is kept whenever it holds a maximum.
		for (i = 0; i < rows; i++) {
			// Look for the highest PTv-value for each row
			for (j = i + 1; j < cols; j++) {
				if (matrix[i][j].compareTo(matrix[i][maxima[i]]) > 0)
					maxima[i] = j;
			}
			for (j = 0; j < i + 1; j++) {
				if (matrix[i][j].compareTo(matrix[i][maxima[i]]) > 0)
					maxima[i] = j;
			}
		}

		boolean grid[][] = new boolean[rows][cols];
		// grid[r][c] true stops search from giving column c to row r. It holds each row's starting
		// column and every column a row was moved off.
		for (i = 0; i < maxima.length; i++)
			grid[i][maxima[i]] = true;

		// Process y-conflicts and recalculate
		// maxima as they appear
		int previousOccupant, newProposal;
		int[] check = new int[cols];
		boolean conflict = true;
		while (conflict) {
			Arrays.fill(check, -1);
			conflict = false;

			int conflictIndex1 = 0, conflictIndex2 = 0, conflictPoint = 0;
			// Each pass resolves only the first clash; check is reset and the scan repeats until
			// no column is claimed twice. conflictIndex1 is always the lower row.
			for (i = 0; i < maxima.length && !conflict; i++) {
				if (check[maxima[i]] > -1) {
					conflict = true;
					conflictIndex1 = check[maxima[i]];
					conflictIndex2 = i;
					conflictPoint = maxima[i];
				} else {
					check[maxima[i]] = i;
				}
			}

			// If a conflict is found, decide which couple is
			// strongest
			if (conflict) {
				previousOccupant = conflictIndex1;
				newProposal = conflictIndex2;
				Ptv occupantValue = matrix[previousOccupant][conflictPoint];
				Ptv proposalValue = matrix[newProposal][conflictPoint];
				int comparison = occupantValue.compareTo(proposalValue);
				if (comparison == 0) {
					// In case of two equal PTv-values
					if (choose(matrix[conflictIndex1], matrix[conflictIndex2], grid[conflictIndex1], grid[conflictIndex2]) == 1) {
						grid[previousOccupant][conflictPoint] = true;
						maxima[previousOccupant] = search(matrix[previousOccupant], grid[previousOccupant]);
					} else {
						// Default to last set point
						grid[newProposal][conflictPoint] = true;
						maxima[newProposal] = search(matrix[newProposal], grid[newProposal]);
					}

				} else if (comparison < 0) {
					// New proposal is better
					grid[previousOccupant][conflictPoint] = true;
					maxima[previousOccupant] = search(matrix[previousOccupant], grid[previousOccupant]);
				} else {
					// Occupant is better
					grid[newProposal][conflictPoint] = true;
					maxima[newProposal] = search(matrix[newProposal], grid[newProposal]);
				}
			}
		}
		return maxima;
	}
	
	private int search(Ptv[] row, boolean[] taken) {
		//find maxima of free slots
		Ptv best = new Ptv(0.0f,1.0f);
		int bestIndex = 0;
		// At least one column must be free, or this loop runs past the end of taken. Starting at
		// the first free column means some column is returned even if no free value beats best.
		while(taken[bestIndex]){
			bestIndex++;
		}
		for(int i=0;i<row.length;i++) {
			Ptv candidate = row[i];
			if(candidate.compareTo(best)>0 && !taken[i]){
				best = candidate;
				bestIndex = i;
			}
		}
		return bestIndex;
	}
	
	/**
	 * Method that compares two vectors of PTv-values and picks which one is greater.
	 * 
	 * @param rowA First vector
	 * @param rowB Second vector
	 * @param takenA Array which indicates which values in the first vector have already been taken
	 * @param takenB Array which indicates which values in the second vector have already been taken
	 * @return 1 if rowA is chosen, 2 if rowB is chosen
	 */
	private int choose(Ptv[] rowA,Ptv[] rowB,boolean[] takenA,boolean[] takenB) {
		Ptv[] sortedA = rowA.clone();
		Ptv[] sortedB = rowB.clone();
		Arrays.sort(sortedA);
		Arrays.sort(sortedB);
		//eliminate values that are already taken
		int countA=0;
		int countB=0;
		for(int i=0;i<takenA.length;i++) {
			if(!takenA[i]) {
				countA++;
			}
			if(!takenB[i]) {
				countB++;
			}
		}
		countA--;
		countB--;
		//look for decisive value
		while(Math.min(countA,countB)>-1 && sortedA[countA].compareTo(sortedB[countB])==0) {
			countA--;
			countB--;
		}
		if(Math.min(countA,countB)==-1) {
			//ONE list has ALL values identical to ALL non-taken values in the other list
			//highest value belongs to the list which contains identical values with non-taken indices
			if(countB>-1) {
				//rowB has higher value at a non-taken index
				return 2;
			} else {
				//rowA has higher value at non-taken index or both vectors have only taken indices left
				return 1;
			}
		} else if(sortedA[countA].compareTo(sortedB[countB])>0) {
			return 1;
		} else {
			return 2;
		}
	}
}
