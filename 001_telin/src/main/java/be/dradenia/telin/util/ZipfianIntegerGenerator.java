package be.dradenia.telin.util;

import java.util.Random;

/**
 * Implements a Zipfian Integer generator.
 *
 */
public class ZipfianIntegerGenerator extends RandomGenerator<Integer> {

    /**
     * The seed is the current time, so runs are not reproducible. Two generators created in the
     * same millisecond yield the same sequence.
     */
    private Random rnd = new Random(System.currentTimeMillis());
    private int size;
    private double lambda; //The k value defined in Zipf's Law that determines the skewness of the data set
    private double normalizationFactor = 0d;

    /**
     * Creates a new Zipfian distributed integer generator.
     * 
     * @param size
     * @param skew
     */
    public ZipfianIntegerGenerator(int size, double skew) {
        this.size = size;
        this.lambda = skew;

        // Sums 1/i^lambda for i from 1 to size - 1. With size 4 and lambda 1, this is 1 + 1/2 +
        // 1/3 ≈ 1.833.
        for (int i = 1; i < size; i++) {
            normalizationFactor = normalizationFactor + (1.0d / Math.pow(i, lambda));
        }
    }

    /**
     * Returns the Zipfian probability (fraction of time) for an item with rank given in the Zipfian data set.
     *
     * @param rank Defines the rank of the item of which the probability is calculated e.g. when the rank is for instance 1, the result will be the
     * probability that an Integer with value 1 will be chosen.
     */
    private double getProbability(int rank) {
        // Example with size 4 and lambda 1: rank 2 gives 0.5 / 1.833 ≈ 0.273.
        return (1 / Math.pow(rank, lambda)) / normalizationFactor;
    }

    /**
     * Returns the next Integer chosen from the Zipfian distribution.
     *
     * @return Integer
     */
    @Override
    public Integer next() {
        // size must be positive, or nextInt throws IllegalArgumentException. Ranks are drawn
        // uniformly from 0 to size - 1.
        int rank = rnd.nextInt(size);
        double frequency = getProbability(rank);
        double dice = rnd.nextDouble();

        // rejection sampling: retry until a rank is accepted; rank 0 lies outside the law and is
        // always drawn again
        while (rank == 0 || !(dice < frequency)) {
            // A rank is accepted with probability equal to its frequency, so accepted ranks occur
            // in proportion to 1/rank^lambda.
            rank = rnd.nextInt(size);
            frequency = getProbability(rank);
            dice = rnd.nextDouble();
        }
        
        return rank;
    }

    public int getSize() {
        return size;
    }

    /**
     * normalizationFactor is computed only in the constructor, so changing size or lambda later
     * does not update it.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public double getLambda() {
        return lambda;
    }

    public void setLambda(double lambda) {
        this.lambda = lambda;
    }
}
