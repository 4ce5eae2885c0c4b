/*
 * Feeds lists of matched string couples, each carrying a Ptv belief, to the single-linkage,
 * full-linkage, DBSCAN and one-to-one clusterers. The clusters they return are compared as sets of
 * member sets.
 */
package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The algorithms that group matched couples into clusters.
 */
public class ClusterTest {

    static ObjectCouple<String> couple(String first, String second, Ptv belief) {
        return new ObjectCouple<>(first, second, belief);
    }

    /**
     * Turns each cluster into its set of distinct members and collects those sets in a set, so
     * neither cluster order nor repeated members affect equality.
     */
    static Set<Set<String>> groups(List<Multiset<String>> clusters) {
        Set<Set<String>> groups = new HashSet<>();
        for (Multiset<String> cluster : clusters)
            groups.add(cluster.keySet());
        return groups;
    }

    static Set<String> group(String... members) {
        return new HashSet<>(Arrays.asList(members));
    }

    /** Job: one list of matched couples clustered by each algorithm. */
    @Test
    public void couplesClusterByLinkageDensityAndOneToOne() {
        // a-b and b-c are believed, c-d and a-c are rejected, and e-f is unknown. d appears in no
        // expected cluster. e and f form a group only with the decision model (0, 0) passed to the
        // second clusterer.
        List<ObjectCouple<String>> couples = Arrays.asList(couple("a", "b", Ptv.TRUE), couple("b", "c", new Ptv(1, 0.3f)),
                couple("c", "d", Ptv.FALSE), couple("a", "c", Ptv.FALSE), couple("e", "f", Ptv.UNKNOWN));
        assertEquals(Set.of(group("a", "b", "c")), groups(new PtvSingleLinkage<String>().cluster(couples)));
        assertEquals(Set.of(group("a", "b", "c"), group("e", "f")),
                groups(new PtvSingleLinkage<String>(new DecisionModel(0, 0), 2).cluster(couples)));
        // Full linkage leaves c out, because the rejected a-c couple keeps c apart from the group
        // that holds a.
        assertEquals(Set.of(group("a", "b")), groups(new PtvFullLinkage<String>().cluster(couples)));
        assertEquals(Set.of(group("a", "b", "c")), groups(new PtvDBScan<String>().cluster(couples)));
        PtvDBScan<String> dense = new PtvDBScan<>();
        dense.setMinPoints(3);
        // Raising the minimum points to 3 still yields the same single group.
        assertEquals(Set.of(group("a", "b", "c")), groups(dense.cluster(couples)));

        // b-x is fully true, while a-x and a-y are weaker. With each object used once, b takes x
        // and a is left with y.
        List<ObjectCouple<String>> links = Arrays.asList(couple("a", "x", new Ptv(1, 0.1f)), couple("a", "y", new Ptv(1, 0.2f)),
                couple("b", "x", Ptv.TRUE), couple("b", "y", new Ptv(0.5f, 1)));
        assertEquals(Set.of(group("a", "y"), group("b", "x")), groups(new PtvOneToOne<String>().cluster(links)));
    }

    @Test
    public void singleLinkageStopsAtTheFirstRejectedCouple() {
        // The third true couple joins objects already grouped; the false couple after it is not merged.
        List<ObjectCouple<String>> couples = Arrays.asList(couple("a", "b", Ptv.TRUE), couple("b", "c", Ptv.TRUE),
                couple("a", "c", Ptv.TRUE), couple("c", "d", Ptv.FALSE));
        assertEquals(Set.of(group("a", "b", "c")), groups(new PtvSingleLinkage<String>().cluster(couples)));
    }
}
