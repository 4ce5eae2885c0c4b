/*
 * Writes an org unit's concept relevance scores as rows of "org_unit_taxonomy_concept", packaged
 * as a Runnable. run first regroups the scores from checker type then concept into concept then
 * checker type. It then builds one attribute object per concept, carrying the scores for types 2,
 * 3 and 4 plus fixed source fields, and hands each object to the shared updaters manager.
 */
package be.dradenia.telin.tools.datacrawler.automated;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.managers.ComplexObjectUpdatersManager;
import be.dradenia.telin.tools.extraction.automatic.OrgUnitConceptRelevanceMap;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.taxonomy.Concept;

import java.util.HashMap;
import java.util.Map;

public class SaveOrgUnitConceptRelevanceJob implements Runnable {

    private final OrgUnit orgUnit;
    private final Map<Integer, OrgUnitConceptRelevanceMap> relevanceMatrix;

    public SaveOrgUnitConceptRelevanceJob(OrgUnit orgUnit, Map<Integer, OrgUnitConceptRelevanceMap> relevanceMatrix) {
        this.orgUnit = orgUnit;
        this.relevanceMatrix = relevanceMatrix;
    }

    @Override
    public void run() {
        try {
            // Pivot: {2: {A: 0.5}, 3: {A: 0.2}} becomes {A: {2: 0.5, 3: 0.2}}, so each concept
            // yields one row however many checkers scored it.
            Map<Concept, Map<Integer, Double>> relevancesForConcept = new HashMap<>();
            for (Map.Entry<Integer, OrgUnitConceptRelevanceMap> relevanceMapPerRelevanceType : relevanceMatrix.entrySet()) {
                for (Map.Entry<Concept, Double> relevancePerConcept : relevanceMapPerRelevanceType.getValue().entrySet()) {
                    if (!relevancesForConcept.containsKey(relevancePerConcept.getKey())) {
                        relevancesForConcept.put(relevancePerConcept.getKey(), new HashMap<>());
                    }
                    relevancesForConcept.get(relevancePerConcept.getKey()).put(relevanceMapPerRelevanceType.getKey(), relevancePerConcept.getValue());
                }
            }
            int count = 0;
            for (Map.Entry<Concept, Map<Integer, Double>> relevancesPerConcept : relevancesForConcept.entrySet()) {
                // insert into database
                ComplexObject attr = new ComplexObject();
                attr.put("org_unit_id", this.orgUnit.getPrimaryKey());
                attr.put("taxonomy_concept_id", relevancesPerConcept.getKey().getPrimaryKey());
                // A checker type that did not score this concept is absent from the inner HashMap,
                // so its column gets null; in the example, A's four_path_relevance is null.
                attr.put("frequency", relevancesPerConcept.getValue().get(2));
                attr.put("leaf_parent_relevance", relevancesPerConcept.getValue().get(3));
                attr.put("four_path_relevance", relevancesPerConcept.getValue().get(4));
                attr.put("ddcm_source_type", "Automatic Crawler");
                attr.put("ddcm_source", this.orgUnit.getUrl());
                attr.put("ddcm_needs_review", false);
                attr.put("ddcm_is_rejected", false);

                // Rows are loaded one at a time, so an exception here ends the loop and skips the
                // remaining concepts.
                ComplexObjectUpdatersManager.sharedInstance().load("org_unit_taxonomy_concept", attr);

                count++;
            }
            System.out.println("Saved " + count + " relevant concepts for " + this.orgUnit.getName());
        } catch (Exception ex) {
            System.err.println("Exception saving org unit " + orgUnit.getName()
                    + " to the database:\n" + ex.getMessage());
        }
    }
}
