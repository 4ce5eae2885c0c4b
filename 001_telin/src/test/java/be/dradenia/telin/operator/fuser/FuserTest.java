package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The fusers on multisets of source values.
 */
public class FuserTest {

    @Test
    public void majorityFuserTakesMostFrequentValue() {
        Multiset<String> sources = new Multiset<>();
        sources.add("Gent", 2);
        sources.add("Brugge");
        assertEquals("Gent", new MajorityFuser<String>().fuse(sources));
    }
}
