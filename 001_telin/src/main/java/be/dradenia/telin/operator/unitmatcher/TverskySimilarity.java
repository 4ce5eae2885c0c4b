package be.dradenia.telin.operator.unitmatcher;

import be.dradenia.telin.datastructure.Multiset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This strategy calculates a Tversky-like similarity index, weighting the
 * two set differences with alpha and beta.
 *
 * @param <T> the element type of the compared multisets
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "TverskySimilarity")
@XmlRootElement(name = "TverskySimilarity")
public class TverskySimilarity<T> extends MultisetSimilarity<T> {

    /**
     * With XmlAccessType.NONE, only annotated members are bound, so the two weights are read and
     * written as XML attributes.
     */
    @XmlAttribute
    private double alpha; // weight of the first multiset minus the second
    @XmlAttribute
    private double beta; // weight of the second multiset minus the first

    /**
     * With both weights at 1.0, each one-sided difference counts once more on top of the union.
     */
    public TverskySimilarity() {
        this(1.0, 1.0);
    }

    public TverskySimilarity(double alpha, double beta) {
        this.alpha = alpha;
        this.beta = beta;
    }

    @Override
    public Double compare(Multiset<T> multiset1, Multiset<T> multiset2) {
        Multiset<T> intersection = multiset1.intersection(multiset2);
        Multiset<T> union = multiset1.union(multiset2);

        Multiset<T> diff1 = multiset1.minus(multiset2);
        Multiset<T> diff2 = multiset2.minus(multiset1);

        // The double weights make the denominator a double. Example: intersection 2, union 4,
        // diff1 1, diff2 1, alpha = beta = 1 gives 2 / 6 ≈ 0.333. Empty inputs give NaN.
        double similarity = intersection.cardinality() / (union.cardinality() + alpha * diff1.cardinality() + beta * diff2.cardinality());

        return similarity;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public double getBeta() {
        return beta;
    }

    public void setBeta(double beta) {
        this.beta = beta;
    }
}
