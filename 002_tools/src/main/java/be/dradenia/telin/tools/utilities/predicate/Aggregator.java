/*
 * Abstract predicate holding child predicates in a mutable list exposed by a Lombok getter.
 */
package be.dradenia.telin.tools.utilities.predicate;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public abstract class Aggregator implements Predicate {
    @Getter
    private final List<Predicate> predicates = new ArrayList<>();
}
