package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinderTest;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The batches of a TruncatedComplexObjectFetcher, fetched the way ETLJob drains them, hold every
 * row once, also when more rows share one truncation value than a batch holds, when the query's
 * condition holds an OR, and again on a new pass.
 */
public class TruncatedComplexObjectFetcherTest {

    @Test
    public void batchesHoldEveryRowOnce() throws Exception {
        Query query = new Query();
        query.setSelect("t, n");
        query.setFrom("(VALUES (1, 'a'), (1, 'b'), (1, 'c'), (2, 'd'), (3, 'e')) AS v (t, n)");
        TruncatedComplexObjectFetcher fetcher = new TruncatedComplexObjectFetcher(2, "t", query, DBBinderTest.binder("ddcm_output"));
        List<Object> names = new ArrayList<>();
        for (int batch = 0; batch < 10 && fetcher.hasMoreTruncations(); batch++) {
            for (ComplexObject row : fetcher.fetch()) {
                names.add(row.get("n"));
            }
        }
        assertFalse(fetcher.hasMoreTruncations());
        assertEquals(List.of("a", "b", "c", "d", "e"), names.stream().sorted().toList());
    }

    /** A query whose condition holds an OR is drained with every row once, and a second pass gives the same rows again. */
    @Test
    public void orQueryDrainsEveryRowOnceOnEachPass() throws Exception {
        Query query = new Query();
        query.setSelect("t, n");
        query.setFrom("(VALUES (1, 'a'), (2, 'b'), (3, 'c'), (3, 'd')) AS v (t, n)");
        query.setWhere("t = 1 OR t = 3");
        TruncatedComplexObjectFetcher fetcher = new TruncatedComplexObjectFetcher(2, "t", query, DBBinderTest.binder("ddcm_output"));
        for (int pass = 1; pass <= 2; pass++) {
            List<Object> names = new ArrayList<>();
            for (int batch = 0; batch < 10 && (batch == 0 || fetcher.hasMoreTruncations()); batch++) {
                for (ComplexObject row : fetcher.fetch()) {
                    names.add(row.get("n"));
                }
            }
            assertFalse(fetcher.hasMoreTruncations(), "pass " + pass);
            assertEquals(List.of("a", "c", "d"), names.stream().sorted().toList(), "pass " + pass);
        }
    }
}
