package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.MajorityRule;
import be.dradenia.telin.operator.fuser.annotations.Preservative;
import be.dradenia.telin.operator.unitaggregator.MinTNorm;
import be.dradenia.telin.operator.unitaggregator.TNorm;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Fuser returns the best multiset according to the F-value computed
 * with the minimum t-norm.
 * (It is a special case of the OptimalMultisetFuser.)
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MinOptimalMultisetFuser")
@XmlRootElement(name = "MinOptimalMultisetFuser")
@Idempotent
@MajorityRule(z = 0.585787)
public class MinOptimalMultisetFuser<T> extends Fuser<Multiset<T>> {
    //Apply a different fuser to select one solution in case there are multiple
    // equally good solutions
    @XmlElement(name = "TieBreaker")
    protected Fuser<Multiset<T>> tieBreaker = new CoallesceFuser<Multiset<T>>();

    public MinOptimalMultisetFuser(Fuser<Multiset<T>> tieBreaker) {
        this.tieBreaker = tieBreaker;
    }

    /**
     * Empty contructor for JAXB
     */
    public MinOptimalMultisetFuser() {
    }

    /**
     * Search for the set A, between the intersection and the union of the
     * sources, which maximises the F-value under the minimum t-norm.
     * @param sources The set source[i] is a set of objects provided by source
     *                i.
     */
    @Override
    public Multiset<T> fuse(Multiset<Multiset<T>> sources) {
        //Calculate the upper-bound of A, notated as A+
        Fuser<Multiset<T>> union = new UnionFuser<T>();
        Fuser<Multiset<T>> intersection = new IntersectionFuser<T>();
        // The union is the upper bound A+, and the search below stops once the candidate equals
        // it.
        Multiset<T> upperSolution = union.fuse(sources);
        //Calculate the lower-bound of A, notated as A-
        Multiset<T> solution = intersection.fuse(sources);
        TNorm tnorm = new MinTNorm();
        Calculator calculator = new Calculator();

        // Candidates are stored as new Multisets built from solution, not solution itself, because
        // solution keeps growing inside the loop.
        Multiset<Multiset<T>> bestSolutions = new Multiset<Multiset<T>>();
        bestSolutions.add(new Multiset<T>(solution));
        double maxFValue = calculator.fValue(sources, solution, tnorm);
        // Each pass raises the counts of the elements whose local recall equals the current
        // overall recall, then scores the result.
        while (!solution.equals(upperSolution)) {
            double recall = calculator.recall(sources, solution, tnorm);
            Iterator<T> elementIterator = upperSolution.keySet().iterator();
            while (elementIterator.hasNext()) {
                T element = elementIterator.next();
                // An absolute difference below Double.MIN_VALUE holds only when both values are
                // exactly equal.
                if (Math.abs(calculator.localRecall(sources, solution.get(element), element) - recall) < Double.MIN_VALUE) {
                    int adder = 1;
                    // Raise the increment until the local recall at the raised count exceeds the
                    // current recall, or the raised count passes the element's count in the union.
                    while (!(calculator.localRecall(sources, solution.get(element) + adder, element) > recall)) {
                        if (!(solution.get(element) + adder <= upperSolution.get(element)))
                            break;
                        adder++;
                    }
                    solution.put(element, solution.get(element) + adder);
                }
            }
            double fValue = calculator.fValue(sources, solution, tnorm);
            // An equal F-value adds another tied candidate; a strictly higher one discards all
            // earlier candidates.
            if (Math.abs(fValue - maxFValue) < Double.MIN_VALUE) {
                bestSolutions.add(new Multiset<T>(solution));
            }
            else if (fValue > maxFValue) {
                bestSolutions.clear();
                bestSolutions.add(new Multiset<T>(solution));
                maxFValue = fValue;
            }

        }
        // The tie-breaker picks one multiset among the equally best candidates.
        return tieBreaker.fuse(bestSolutions);
    }

    /**
     * @return the tieBreaker
     */
    public Fuser<Multiset<T>> getTieBreaker() {
        return tieBreaker;
    }

    /**
     * @param tieBreaker the tieBreaker to set
     */
    public void setTieBreaker(Fuser<Multiset<T>> tieBreaker) {
        // A tie-breaker whose class lacks @Preservative is ignored and the previous one is kept.
        if (tieBreaker.getClass().isAnnotationPresent(Preservative.class)) {
            this.tieBreaker = tieBreaker;
        }
    }

    @Override
    public Fuser<Multiset<T>> copy() {
        return new MinOptimalMultisetFuser<T>(tieBreaker.copy());
    }
}
