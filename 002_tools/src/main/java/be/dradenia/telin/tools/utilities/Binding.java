package be.dradenia.telin.tools.utilities;

/**
 * A pair of two values, e.g. a table name and one of its records. Subclasses give the two
 * values their own meaning.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Binding<F, S> {

    private final F first;
    private final S second;

    public Binding(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return first + " => " + second;
    }

}
