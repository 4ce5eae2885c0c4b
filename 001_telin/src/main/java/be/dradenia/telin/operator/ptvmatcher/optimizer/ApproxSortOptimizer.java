/*
 * Finds matching couples of complex objects within one source (deduplicate), between two sources
 * (link), or between a source and a single object (lookup). It sorts on selected attributes so
 * that only objects whose sort values agree are compared in full. Each public entry point creates
 * an empty list, lets the matching smart routine fill it, and returns it passed through clean. A
 * smart routine imports and cleans the source or sources, and picks as sortable the attributes
 * whose approximate count of equal-value comparisons is small relative to the number of pairs. It
 * derives each sub-matcher's selectivity from that same count, then prepares the matcher and hands
 * it the decision model. For every sortable attribute the objects are sorted in place, split into
 * blocks where the attribute's sub-matcher decides true, and pairs inside a block are compared
 * with the full matcher.
 */
package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.datastructure.Source;
import be.dradenia.telin.operator.ptvmatcher.ComplexObjectMatcher;
import be.dradenia.telin.operator.ptvmatcher.PtvMatcher;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.DefaultLinkSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.DefaultSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.LinkSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;
import be.dradenia.telin.operator.ptvmatcher.util.Summarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * This is a faster approximization of the SortOptimizer. It calculates an approximation of the selected
 * selectivity instead of performing the calculation itself, based on a reductionFactor. The reductionFactor
 * is the lowest number for which it is accepted to use this attribute as a sort attribute. Default value is 100.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ApproxSortOptimizer")
@XmlRootElement(name = "ApproxSortOptimizer")
public class ApproxSortOptimizer extends SortOptimizer {

    /**
     * Threshold for the integer ratio of pairs to equal-value calculations: an attribute becomes
     * sortable only when the ratio is strictly greater. With the default 100, 1000 objects and cwe
     * 4995 give 499500 / 4995 = 100, which is not sortable. Raising the value selects fewer
     * attributes. It is read from and written to XML as an attribute.
     */
    @XmlAttribute
    protected long reductionFactor = 100;

    public ApproxSortOptimizer(DecisionModel dModel, ComplexObjectMatcher matcher, String primaryKey) {
        // All matching state (decision model, matcher, primary key) is kept by the superclass.
        super(dModel, matcher, primaryKey);
    }

    /**
     * No-argument constructor, as JAXB requires one to create the object when reading it from XML.
     */
    public ApproxSortOptimizer() {
    }

    @Override
    public List<ObjectCouple<ComplexObject>> deduplicate(SourceObjectImporter importer) {
        // One list gathers the couples from every sort pass. A pair that lands in a block under
        // several attributes is added once per pass, before clean is applied.
        List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
        this.smartDeduplicate(importer, listOfCouples);
        return clean(listOfCouples);
    }

    @Override
    public List<ObjectCouple<ComplexObject>> link(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter) {
        List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
        this.smartLink(primaryImporter, secondaryImporter, listOfCouples);
        return clean(listOfCouples);
    }

    @Override
    public List<ObjectCouple<ComplexObject>> lookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject) {
        List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
        this.smartLookup(primaryImporter, lookupObject, listOfCouples);
        return clean(listOfCouples);
    }

    @Override
    protected void smartDeduplicate(SourceObjectImporter importer, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // Everything below works on the cleaned source, and its object list is re-sorted in place
        // by each pass.
        Source source = importer.cleanSource(importer.importSource());
        List<String> sortableAttributes = this.findSortableAttributes(source);
        // Selectivities are set before prepareOrder runs, so every sub-matcher already holds its
        // value when the matcher is prepared.
        this.setSelectivities(source);
        matcher.prepareOrder();
        matcher.setDecisionModel(decisionModel);
        // Each sortable attribute triggers a full sort-and-block pass over the whole source.
        for (int i = 0; i < sortableAttributes.size(); i++) {
            String sortAttribute = sortableAttributes.get(i);
            System.out.println("Message from " + ApproxSortOptimizer.class + ": sort-deduplicate by " + sortAttribute);
            this.sortDeduplicate(source, sortAttribute, listOfCouples);
        }
    }

    @Override
    protected void sortDeduplicate(Source source, String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // first, we generate a list of subSources
        Collections.sort(source.getListOfObjects(), this.getComparator(sortAttribute));
        // The sub-matcher compares only values of the sort attribute. Its true decisions decide
        // where one block ends and the next begins.
        PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
        Source subSource = new Source();
        // Each object is compared with its predecessor on the sort attribute, and an unbroken
        // chain of true decisions forms one block. Example: for sorted values a, a2, b, where a vs
        // a2 is true and a2 vs b is false, the blocks are {a, a2} and {b}.
        for (int i = 0; i < source.getListOfObjects().size(); i++) {
            if(i == 0){
                subSource.getListOfObjects().add(source.getListOfObjects().get(i));
            }

            else {
                Object subObject1 = source.getListOfObjects().get(i-1).get(sortAttribute);
                Object subObject2 = source.getListOfObjects().get(i).get(sortAttribute);
                Ptv p = subMatcher.compare(subObject1, subObject2);
                if (decisionModel.isTrue(p)) {
                    subSource.getListOfObjects().add(source.getListOfObjects().get(i));
                } else {
                    // The finished block is matched before clearing, because the same Source
                    // object is reused for the next block.
                    this.deduplicateSubSource(subSource, listOfCouples);
                    subSource.getListOfObjects().clear();
                    subSource.getListOfObjects().add(source.getListOfObjects().get(i));
                }
            }

        }
        // The last block is never flushed inside the loop, so it is matched here. An empty source
        // leaves the block empty and skips the call.
        if (!subSource.getListOfObjects().isEmpty()) {
            this.deduplicateSubSource(subSource, listOfCouples);
        }
    }

    @Override
    protected void deduplicateSubSource(Source subsource, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // Every unordered pair i < j in the block is compared, so a block of k objects costs
        // k(k-1)/2 full comparisons. A single-object block yields none.
        for (int i = 0; i < subsource.getListOfObjects().size(); i++) {
            ComplexObject o1 = subsource.getListOfObjects().get(i);
            for (int j = i + 1; j < subsource.getListOfObjects().size(); j++) {
                ComplexObject o2 = subsource.getListOfObjects().get(j);
                Ptv ptv = matcher.compare(o1, o2);
                // A pair is kept when the decision is true, or when it is unknown and the
                // matcher's decision mode is 2.
                if (decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))) {
                    listOfCouples.add(orderedCouple(o1, o2, ptv));
                }
            }
        }
    }

    @Override
    protected void setSelectivities(Source source) {
        // For each attribute, the values of all objects are projected into a list, and the
        // summarizer reports how many calculations occur for equal values.
        Iterator<String> attributeIterator = matcher.getAttributes().iterator();
        while (attributeIterator.hasNext()) {
            String attributeName = attributeIterator.next();
            List projection = new ArrayList();
            for (int i = 0; i < source.getListOfObjects().size(); i++) {
                projection.add(source.getListOfObjects().get(i).get(attributeName));
            }
            Summarizer summarizer = new DefaultSummarizer();
            summarizer.analyze(projection);
            long cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL);
            // The size is held as a long, so the pair count size*(size-1)/2 is computed without
            // int overflow.
            long size = source.getListOfObjects().size();
            double selectivity = 1;
            if (cwe != 0) {
                // Approximate selectivity as 1 - 1/(pairs/cwe), the pair count cast to double first.
                // Example: 1000 objects give 499500 pairs, and with cwe 4995 the ratio is 100, so
                // selectivity is 0.99. A zero cwe keeps selectivity at 1.
                selectivity = 1.0 - 1.0 / ((double) (size * (size - 1) / 2) / cwe);
            }
            // Each attribute's sub-matcher gets its selectivity, whether or not the attribute is
            // sortable.
            matcher.getSubMatcher(attributeName).setSelectivity(selectivity);
        }
    }

    @Override
    protected List<String> findSortableAttributes(Source source) {
        List<String> sortableAttributes = new ArrayList<String>();
        // Uses the same projection and count as setSelectivities, but only to decide sortability.
        for (String attributeName : matcher.getAttributes()) {
            List projection = new ArrayList();
            for (int i = 0; i < source.getListOfObjects().size(); i++) {
                projection.add(source.getListOfObjects().get(i).get(attributeName));
            }
            Summarizer summarizer = new DefaultSummarizer();
            summarizer.analyze(projection);
            long cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL);
            long size = source.getListOfObjects().size();
            // A zero cwe makes the attribute sortable without dividing. Otherwise the integer pair
            // count is divided by cwe. Example: 1000 objects with cwe 4000 give 499500 / 4000 =
            // 124, which is above 100, so the attribute is sortable. An empty or single-object
            // source has 0 pairs and qualifies only with a zero cwe.
            if (cwe == 0 || (size*(size-1)/2) / cwe > reductionFactor) {
                sortableAttributes.add(attributeName);
            }
        }
        System.out.println("Message from " + ApproxSortOptimizer.class + ": Selected sortable attributes " + sortableAttributes);
        return sortableAttributes;
    }

    @Override
    protected void smartLink(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // Both sources are imported and cleaned separately, and both object lists are re-sorted in
        // place by every pass.
        Source leftSource = primaryImporter.cleanSource(primaryImporter.importSource());
        Source rightSource = secondaryImporter.cleanSource(secondaryImporter.importSource());
        List<String> sortableAttributes = this.findSortableAttributes(leftSource, rightSource);
        setSelectivities(leftSource, rightSource);
        matcher.prepareOrder();
        matcher.setDecisionModel(decisionModel);
        for (int i = 0; i < sortableAttributes.size(); i++) {
            String sortAttribute = sortableAttributes.get(i);
            System.out.println("Sort-link by " + sortAttribute);
            sortLink(leftSource, rightSource, sortAttribute, listOfCouples);
        }
    }

    @Override
    protected void sortLink(Source leftSource, Source rightSource, String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // One comparator sorts both sides, so each list is ordered the same way with null values
        // last.
        Comparator<ComplexObject> comparator = this.getComparator(sortAttribute);
        Collections.sort(leftSource.getListOfObjects(), comparator);
        Collections.sort(rightSource.getListOfObjects(), comparator);
        PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
        // first, find the fitting subset of the right source
        int lowerBound = -1;
        int upperBound = -1;
        // An empty left source yields no couples. After sorting, nulls come last, so
        // the last element may hold a null value.
        if (leftSource.getListOfObjects().isEmpty()) {
            return;
        }
        Object lowerLeftSubObject = leftSource.getListOfObjects().get(0).get(sortAttribute);
        Object upperLeftSubObject = leftSource.getListOfObjects().get(leftSource.getListOfObjects().size() - 1).get(sortAttribute);
        // Scans the whole right list once. lowerBound becomes the first index that matches the
        // smallest left value, and upperBound the last index that matches the largest left value.
        // Example: if the smallest left value matches right indices 3 and 4 and the largest
        // matches 9 and 10, the window is [3, 10].
        for (int j = 0; j < rightSource.getListOfObjects().size(); j++) {
            Object rightSubObject = rightSource.getListOfObjects().get(j).get(sortAttribute);
            Ptv pLower = subMatcher.compare(lowerLeftSubObject, rightSubObject);
            Ptv pUpper = subMatcher.compare(upperLeftSubObject, rightSubObject);
            if (decisionModel.isTrue(pLower) && lowerBound == -1) {
                lowerBound = j;
            }
            if (decisionModel.isTrue(pUpper) && j > upperBound) {
                upperBound = j;
            }
        }
        // When no right value matches an end of the left list, that side of the window falls back
        // to the start or end of the right list.
        lowerBound = lowerBound == -1 ? 0 : lowerBound;
        upperBound = upperBound == -1 ? rightSource.getListOfObjects().size() - 1 : upperBound;
        System.out.println("Message from " + ApproxSortOptimizer.class + ": right source is limited to [" + lowerBound + ", " + upperBound + "]");

        Source leftSubSource = new Source();
        Source rightSubSource = new Source();
        // rPointer only moves forward. It jumps to the first match of the previous left object, so
        // each scan resumes there instead of at the window start.
        int rPointer = lowerBound;
        // Every left object becomes its own one-element left block and is linked against the run
        // of right objects its value matches.
        for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
            // clean the left subSource
            leftSubSource.getListOfObjects().clear();
            // first, add the left object
            leftSubSource.getListOfObjects().add(leftSource.getListOfObjects().get(i));
            // for each item of the left table, generate subsources
            Object leftSubObject = leftSource.getListOfObjects().get(i).get(sortAttribute);
            // go back to the first interesting item and move until the decision is no longer true
            for (int j = rPointer; j <= upperBound; j++) {
                // Non-matches before the first match are skipped. The first non-match after a run
                // of matches ends the scan, so each left object collects one contiguous run within
                // the window.
                Object rightSubObject = rightSource.getListOfObjects().get(j).get(sortAttribute);
                Ptv p = subMatcher.compare(leftSubObject, rightSubObject);
                if (decisionModel.isTrue(p)) {
                    // remember the first match as the start for the next left object
                    if(rightSubSource.getListOfObjects().isEmpty()) rPointer = j;
                    rightSubSource.getListOfObjects().add(rightSource.getListOfObjects().get(j));
                } else {
                    if (!rightSubSource.getListOfObjects().isEmpty()) {
                        break;
                    }
                }
            }
            // The right block is cleared after linking, so the next left object starts collecting
            // from empty.
            if (!rightSubSource.getListOfObjects().isEmpty()) {
                // now we have two subsources, link them
                this.linkSubSources(leftSubSource, rightSubSource, listOfCouples);
                rightSubSource.getListOfObjects().clear();
            }
        }
        // lastly, perform the last subsource link
        if (!leftSubSource.getListOfObjects().isEmpty() && !rightSubSource.getListOfObjects().isEmpty()) {
            this.linkSubSources(leftSubSource, rightSubSource, listOfCouples);
        }
    }

    @Override
    protected void linkSubSources(Source leftSubsource, Source rightSubsource, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // Every left-right pair across the two blocks is compared. Kept couples hold the left
        // object first and the right object second.
        for (int i = 0; i < leftSubsource.getListOfObjects().size(); i++) {
            ComplexObject o1 = leftSubsource.getListOfObjects().get(i);
            for (int j = 0; j < rightSubsource.getListOfObjects().size(); j++) {
                ComplexObject o2 = rightSubsource.getListOfObjects().get(j);
                Ptv ptv = matcher.compare(o1, o2);
                // Same acceptance rule as deduplication: a true decision, or an unknown one when
                // the decision mode is 2.
                if (decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))) {
                    listOfCouples.add(new ObjectCouple<ComplexObject>(o1, o2, ptv));
                }
            }
        }
    }

    @Override
    protected void setSelectivities(Source leftSource, Source rightSource) {
        // The link variant summarizes the left and right projections together and counts
        // equal-value calculations across the two sources.
        Iterator<String> attributeIterator = matcher.getAttributes().iterator();
        while (attributeIterator.hasNext()) {
            String attributeName = attributeIterator.next();
            List lProjection = new ArrayList();
            List rProjection = new ArrayList();
            for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
                lProjection.add(leftSource.getListOfObjects().get(i).get(attributeName));
            }
            for (int i = 0; i < rightSource.getListOfObjects().size(); i++) {
                rProjection.add(rightSource.getListOfObjects().get(i).get(attributeName));
            }
            DefaultLinkSummarizer summarizer = new DefaultLinkSummarizer();
            summarizer.analyze(lProjection, rProjection);
            long cwe = (Long) summarizer.getProperty(LinkSummarizer.CALCULATIONS_WHEN_EQUAL);
            // Casting the first size to long makes the multiplication long, so large sources do
            // not overflow int.
            long productOfSizes = (long) leftSource.getListOfObjects().size() * rightSource.getListOfObjects().size();
            double selectivity = 1;
            if (cwe != 0) {
                // The cross-pair count is the product of sizes. Example: 100 x 50 = 5000
                // pairs, and with cwe 50 the ratio is 100, so
                // selectivity is 0.99.
                selectivity = 1.0 - 1.0 / ((double) productOfSizes / cwe);
            }
            // As in the single-source case, every attribute gets a selectivity whether or not it
            // is sortable.
            matcher.getSubMatcher(attributeName).setSelectivity(selectivity);
        }
    }

    @Override
    protected List<String> findSortableAttributes(Source leftSource, Source rightSource) {
        Iterator<String> attributeIterator = matcher.getAttributes().iterator();
        List<String> sortableAttributes = new ArrayList<String>();
        while (attributeIterator.hasNext()) {
            String attributeName = attributeIterator.next();
            List lProjection = new ArrayList();
            List rProjection = new ArrayList();
            for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
                lProjection.add(leftSource.getListOfObjects().get(i).get(attributeName));
            }
            for (int i = 0; i < rightSource.getListOfObjects().size(); i++) {
                rProjection.add(rightSource.getListOfObjects().get(i).get(attributeName));
            }
            DefaultLinkSummarizer summarizer = new DefaultLinkSummarizer();
            summarizer.analyze(lProjection, rProjection);
            long cwe = (Long) summarizer.getProperty(LinkSummarizer.CALCULATIONS_WHEN_EQUAL);
            long productOfSizes = (long) leftSource.getListOfObjects().size() * rightSource.getListOfObjects().size();
            // Same test with cross pairs instead of internal pairs. Example: 100 x 50 = 5000 pairs
            // with cwe 40 gives 125, which is above 100, so the attribute is sortable.
            if (cwe == 0 || productOfSizes / cwe > reductionFactor) {
                sortableAttributes.add(attributeName);
            }
        }
        System.out.println("Message from " + ApproxSortOptimizer.class + ": sortable attributes: " + sortableAttributes);
        return sortableAttributes;
    }

    @Override
    protected void smartLookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // Only the primary source is summarized. Sortability and selectivities ignore the lookup
        // object.
        Source source = primaryImporter.cleanSource(primaryImporter.importSource());
        List<String> sortableAttributes = this.findSortableAttributes(source);
        this.setSelectivities(source);
        matcher.prepareOrder();
        matcher.setDecisionModel(decisionModel);
        for (int i = 0; i < sortableAttributes.size(); i++) {
            String sortAttribute = sortableAttributes.get(i);
            System.out.println("Message from " + ApproxSortOptimizer.class + ": sort-lookup by " + sortAttribute);
            this.sortLookup(source, lookupObject, sortAttribute, listOfCouples);
        }
    }

    @Override
    protected void sortLookup(Source source, ComplexObject lookup, String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // first, we generate a list of subSources
        Collections.sort(source.getListOfObjects(), this.getComparator(sortAttribute));
        // The sub-matcher compares each sorted object's value with the lookup object's value for
        // the same attribute.
        PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
        Source subSource = new Source();
        for (int i = 0; i < source.getListOfObjects().size(); i++) {
            Object subObject = source.getListOfObjects().get(i).get(sortAttribute);
            Ptv p = subMatcher.compare(subObject, lookup.get(sortAttribute));
            if (decisionModel.isTrue(p)) {
                subSource.getListOfObjects().add(source.getListOfObjects().get(i));
            } else {
                // Objects before the first match are skipped, and the first non-match after a run
                // of matches ends the scan. Only that one contiguous run is compared in full.
                if (!subSource.getListOfObjects().isEmpty()) {
                    break;
                }
            }
        }
        // Called even when nothing matched, in which case the block is empty and no comparisons
        // run.
        this.lookupSubSource(subSource, lookup, listOfCouples);
    }

    @Override
    protected void lookupSubSource(Source subsource, ComplexObject lookup, List<ObjectCouple<ComplexObject>> listOfCouples) {
        for (int i = 0; i < subsource.getListOfObjects().size(); i++) {
            ComplexObject o1 = subsource.getListOfObjects().get(i);
            // Each object in the run is compared in full with the lookup object. Kept couples hold
            // the source object first and the lookup object second.
            Ptv ptv = matcher.compare(o1, lookup);
            if (decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))) {
                listOfCouples.add(new ObjectCouple<ComplexObject>(o1, lookup, ptv));
            }
        }
    }

    /**
     * @return the reductionFactor
     */
    public long getReductionFactor() {
        return reductionFactor;
    }

    /**
     * @param reductionFactor the reductionFactor to set
     */
    public void setReductionFactor(long reductionFactor) {
        this.reductionFactor = reductionFactor;
    }
    
    /**
     * Orders objects by the sort attribute's natural order. Two nulls count as equal, and a null
     * sorts after any non-null. Values must be Comparable and comparable with each other, or the
     * cast or compareTo fails.
     */
    protected Comparator<ComplexObject> getComparator(final String sortAttribute) {
        return new Comparator<ComplexObject>() {
            @Override
            public int compare(ComplexObject o1, ComplexObject o2) {
                Comparable subObject1 = (Comparable) o1.get(sortAttribute);
                Comparable subObject2 = (Comparable) o2.get(sortAttribute);
                if (subObject1 == null && subObject2 == null) {
                    return 0;
                }
                if (subObject1 == null && subObject2 != null) {
                    // A positive result moves the null value toward the end, which gives the
                    // nulls-last order the link scan relies on.
                    return 1;
                }
                if (subObject1 != null && subObject2 == null) {
                    return -1;
                }
                return subObject1.compareTo(subObject2);
            }
        };
    }
}
