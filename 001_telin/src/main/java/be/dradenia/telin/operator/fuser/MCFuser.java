/*
 * Enumerates every subset of the distinct sources as a bitmask, keeps the maximal subsets whose
 * intersection is non-empty, and returns the union of those intersections. Masks are tried in
 * increasing order; isMaximal skips a mask already contained in a kept mask, and update drops kept
 * masks contained in a newly kept one. For example, with A={x}, B={x,y} and C={y}, the kept masks
 * end as {A,B} and {B,C}, and the result is {x}∪{y}={x,y}. Source multiplicities are ignored.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@Bounded
@Idempotent
public class MCFuser<T> extends Fuser<Multiset<T>> {

    @Override
    public Multiset<T> fuse(Multiset<Multiset<T>> sources) {

        IntersectionFuser<T> intersector = new IntersectionFuser<T>();

        // calculate the maximal sets
        int n = sources.size();
        // Bit j of a mask selects the j-th entry of this list.
        java.util.List<Multiset<T>> coreList = new ArrayList<Multiset<T>>();
        coreList.addAll(sources.keySet());

        List<BigInteger> maxSubsets = new ArrayList<BigInteger>();
        // Every mask from 0 to 2^n - 1 is tried, so the work doubles with each added distinct
        // source.
        for (int i = 0; i < Math.pow(2, n); i++) {
            BigInteger mask = BigInteger.valueOf(i);

            // A mask contained in an already kept mask cannot be maximal, so its intersection is
            // not computed.
            if (isMaximal(maxSubsets, mask)) {
                // build the subset of sources selected by the mask
                Multiset<Multiset<T>> subset = makeSubset(mask, coreList, n);
                Multiset<T> intersection = intersector.fuse(subset);
                // Mask 0 selects no sources, so IntersectionFuser returns null and that mask is
                // never kept.
                if (intersection != null && !intersection.isEmpty())
                    update(maxSubsets, mask);
            }
        }

        // union of the intersections of all maximal subsets
        Multiset<T> solution = new Multiset<T>();
        for (BigInteger mask : maxSubsets) {
            Multiset<T> factor = intersector.fuse(makeSubset(mask, coreList, n));
            solution = solution.union(factor);
        }

        return solution;
    }

    /**
     * Removes every kept mask that is a subset of the new one, since its AND with mask equals
     * itself, stepping i back after each removal so the next entry is not skipped, and then adds
     * the new mask.
     */
    private void update(List<BigInteger> maxSubsets, BigInteger mask) {
        for (int i = 0; i < maxSubsets.size(); i++) {
            BigInteger bitWiseAnd = maxSubsets.get(i).and(mask);

            if (maxSubsets.get(i).equals(bitWiseAnd)) {
                maxSubsets.remove(i);
                i--;
            }
        }
        maxSubsets.add(mask);
    }

    private boolean isMaximal(List<BigInteger> maxSubsets, BigInteger mask) {
        for (BigInteger b : maxSubsets) {

            BigInteger bitWiseAnd = b.and(mask);
            if (bitWiseAnd.equals(mask)) {
                return false; // it is a subset so it shouldn't be included in
                              // the next iteration
            }
        }

        return true;
    }

    private Multiset<Multiset<T>> makeSubset(
            BigInteger mask, java.util.List<Multiset<T>> coreList, int numOfBits) {
        Multiset<Multiset<T>> subset = new Multiset<Multiset<T>>();

        for (int j = 0; j < numOfBits; j++)
            if (mask.testBit(j))
                subset.add(coreList.get(j));

        return subset;
    }

    private Multiset<T> makeIntersection(java.util.List<Multiset<T>> subset) {
        Multiset<T> result = null;
        for (Multiset<T> source : subset) {
            if (result == null) {
                result = new Multiset<T>();
                result.putAll(source);
            } else
                result = result.intersection(source);
        }

        return result;
    }

    @Override
    public Fuser<Multiset<T>> copy() {
        return new MCFuser<T>();
    }

}
