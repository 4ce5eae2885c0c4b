package be.dradenia.telin.tools.datacrawler.main;

import be.dradenia.telin.tools.database.OutputDBProxy;

import java.util.Map;

public class QueryTest {
    /**
     * Temporary ad-hoc test code (to see if results make sense)
     * 
     * @param args 
     */
    public static void main(String[] args) {
        Map<Integer, Map<String,Double>> cerel = OutputDBProxy.sharedInstance().fetchEntityConceptRelevance();
        
        // Prints each key with only the key set of its inner map; the relevance values are not
        // shown.
        for(Map.Entry<Integer, Map<String,Double>> entry : cerel.entrySet()) {
            System.out.println("Concept "+entry.getKey()+" => Entities: "+entry.getValue().keySet());
        }
    }

}
