package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;
import be.dradenia.telin.operator.unitaggregator.LukasiewicsTNorm;
import be.dradenia.telin.operator.unitaggregator.TNorm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Fuser returns the best multiset according to the F-value computed
 * with the configured t-norm (Lukasiewicz by default).
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "OptimalMultisetFuser")
@XmlRootElement(name = "OptimalMultisetFuser")
@Idempotent
@Bounded
public class OptimalMultisetFuser<U> extends Fuser<Multiset<U>> {
    @XmlElement(name = "tnorm")
    private TNorm tnorm;

    //Apply a different fuser to select one solution in case there are multiple
    // equally good solutions
    @XmlElement(name = "TieBreaker")
    protected Fuser<Multiset<U>> tieBreaker = new CoallesceFuser<Multiset<U>>();

    public OptimalMultisetFuser(TNorm tnorm) {
        this.tnorm = tnorm;
    }

    /**
     * Default contructor for JAXB, using the Lukasiewicz t-norm
     */
    public OptimalMultisetFuser() {
        this(new LukasiewicsTNorm());
    }


    /**
     * Find the set A which maximises F(sources, A)
     * @param sources The set source[i] is a set of objects provided by source
     *                i.
     */
    @Override
    public Multiset<U> fuse(Multiset<Multiset<U>> sources) {
        // The union bounds every candidate: each element's count runs from zero up to its count in
        // the union.
        Fuser<Multiset<U>> union = new UnionFuser<U>();
        Multiset<U> upperSolution = union.fuse(sources);
        Calculator calculator = new Calculator();
        // The empty multiset is the first candidate, and its score is the starting maximum.
        double maxFValue = calculator.fValue(sources, new Multiset<U>(), tnorm);
        Multiset<Multiset<U>> bestSolutions = new Multiset<Multiset<U>>();
        bestSolutions.add(new Multiset<U>());
        Iterator<U> elementIterator = upperSolution.keySet().iterator();
        // The search is exhaustive. There is one candidate for each product of (count + 1) over
        // the union's elements, e.g. {a:2, b:1} gives 3 * 2 = 6, so run time grows exponentially
        // with the number of distinct elements.
        List<Multiset<U>> allSolutions = new ArrayList<Multiset<U>>();
        allSolutions.add(new Multiset<U>());
        while (elementIterator.hasNext()) {
            U u = elementIterator.next();
            // Take the size before the inner loops so that candidates added for this element are
            // not extended with the same element again.
            int numOfSolutions = allSolutions.size();
            for (int i = 1; i <= upperSolution.get(u); i++) {
                for (int j = 0; j < numOfSolutions; j++) {
                    Multiset<U> solution = new Multiset<U>(allSolutions.get(j));
                    solution.put(u, i);
                    allSolutions.add(solution);
                    double fValue = calculator.fValue(sources, solution, tnorm);
                    // Exact equality adds a tied candidate; a strictly higher F-value replaces all
                    // earlier ones.
                    if (Math.abs(fValue - maxFValue) < Double.MIN_VALUE) {
                        bestSolutions.add(new Multiset<U>(solution));
                    }
                    else if (fValue > maxFValue) {
                        bestSolutions.clear();
                        bestSolutions.add(new Multiset<U>(solution));
                        maxFValue = fValue;
                    }
                }
            }
        }
        return tieBreaker.fuse(bestSolutions);
    }

    /**
     * @return the tnorm
     */
    public TNorm getTnorm() {
        return tnorm;
    }

    /**
     * @param tnorm the tnorm to set
     */
    public void setTnorm(TNorm tnorm) {
        this.tnorm = tnorm;
    }

    /**
     * @return the tieBreaker
     */
    public Fuser<Multiset<U>> getTieBreaker() {
        return tieBreaker;
    }

    /**
     * @param tieBreaker the tieBreaker to set
     */
    public void setTieBreaker(Fuser<Multiset<U>> tieBreaker) {
        // A tie-breaker without @Preservative is ignored and the previous one is kept.
        if (tieBreaker.getClass().isAnnotationPresent(Preservative.class)) {
            this.tieBreaker = tieBreaker;
        }
    }

    @Override
    public Fuser<Multiset<U>> copy() {
        // The copy shares the same t-norm instance.
        OptimalMultisetFuser<U> copy = new OptimalMultisetFuser<U>(this.tnorm);
        copy.tieBreaker = this.tieBreaker.copy();
        return copy;
    }
}
