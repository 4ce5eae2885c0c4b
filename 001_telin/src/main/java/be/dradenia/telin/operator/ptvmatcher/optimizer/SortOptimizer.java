/*
 * Finds matching pairs of ComplexObjects within one source, between two sources, or between a
 * source and one lookup object, without comparing every pair. Each entry point imports and cleans
 * its sources, then ranks the attributes whose sub-matcher passes isSortable by the summarizer's
 * CALCULATIONS_WHEN_EQUAL_WITH_NULLS count. It takes the cheapest prefix of that ranking that
 * overlaps every believable set, and falls back to the superclass's brute-force methods when none
 * does. Otherwise it sets the sub-matchers' selectivities and, for each chosen attribute, sorts
 * the objects in place and runs the full matcher only within runs of values the sub-matcher judges
 * equal. Couples from all passes go into one list, and clean drops repeats before returning it.
 */
package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.datastructure.Source;
import be.dradenia.telin.operator.ptvmatcher.ComplexObjectMatcher;
import be.dradenia.telin.operator.ptvmatcher.DateMatcher;
import be.dradenia.telin.operator.ptvmatcher.DefaultMatcher;
import be.dradenia.telin.operator.ptvmatcher.EquivalenceMatcher;
import be.dradenia.telin.operator.ptvmatcher.PtvMatcher;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.DefaultLinkSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.DefaultSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;
import be.dradenia.telin.operator.ptvmatcher.util.Summarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// Sort optimizer works over multiple attributes

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "SortOptimizer")
@XmlRootElement(name = "SortOptimizer")
public class SortOptimizer extends OrderOptimizer {
	
	/**
	 * Names the attribute used by orderedCouple and clean. Its values are cast to Comparable, so
	 * every object needs a non-null, mutually comparable value there. It is bound as an XML
	 * attribute, and XmlAccessType.NONE limits binding to annotated members.
	 */
	@XmlAttribute
	protected String primaryKey;
	
	/**
	 * The decision model and matcher go to the superclass constructor, and primaryKey is kept here
	 * for ordering and cleaning couples.
	 */
	public SortOptimizer(DecisionModel dModel, ComplexObjectMatcher matcher, String primaryKey) {
		super(dModel, matcher);
		this.primaryKey = primaryKey;
	}
	
	/**
	 * No-argument constructor, as JAXB unmarshalling requires; primaryKey then comes from the XML
	 * attribute or setPrimaryKey and must be set before any couple is built or cleaned.
	 */
	public SortOptimizer() {
		
	}
	
	/**
	 * A pair of objects that share several sort attributes is produced once in each pass that
	 * groups them, so the collected list goes through clean before it is returned.
	 */
	@Override
	public List<ObjectCouple<ComplexObject>> deduplicate(SourceObjectImporter importer) {
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		smartDeduplicate(importer, listOfCouples);
		return clean(listOfCouples);
	}
	
	/**
	 * Same collect-then-clean flow, with the lookup object as the second element of every couple.
	 */
	@Override
	public List<ObjectCouple<ComplexObject>> lookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject) {
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		smartLookup(primaryImporter, lookupObject, listOfCouples);
		return clean(listOfCouples);
	}
	
	/**
	 * Same collect-then-clean flow, with a left-source object first and a right-source object
	 * second in every couple.
	 */
	@Override
	public List<ObjectCouple<ComplexObject>> link(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter) {
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		smartLink(primaryImporter, secondaryImporter, listOfCouples);
		return clean(listOfCouples);
	}

	/**
	 * The source is imported and cleaned once, and every sort pass reorders this same list in
	 * place. Example: with sortList [zip, name], objects are grouped by zip, then resorted and
	 * grouped by name, and the couples from both passes accumulate in listOfCouples.
	 */
	protected void smartDeduplicate(SourceObjectImporter importer, List<ObjectCouple<ComplexObject>> listOfCouples) {
		Source source = importer.cleanSource(importer.importSource());
		List<String> sortableAttributes = findSortableAttributes(source);
		List<String> sortList = getSufficientAttributes(sortableAttributes);
		// A null sortList means no prefix of the ranking overlaps every believable set, which
		// includes having no sortable attribute, so all pairs are compared by the superclass
		// instead.
		if (sortList == null) {
			System.out.println("Message from " + SortOptimizer.class + ": could not find sufficient attributes: deduplicating brute-force.");
			listOfCouples.addAll(super.deduplicate(source));
		}
		else {
			// Selectivities reach the sub-matchers first, then prepareOrder and setDecisionModel
			// run, and all three happen before any comparison in the passes below.
			setSelectivities(source);
			matcher.prepareOrder();
			matcher.setDecisionModel(decisionModel);
			for (int i = 0; i < sortList.size(); i++) {
				String sortAttribute = sortList.get(i);
				System.out.println("Message from " + SortOptimizer.class + ": sort-deduplicate by " + sortAttribute);
				sortDeduplicate(source, sortAttribute, listOfCouples);
			}
		}
	}
	
	/**
	 * One blocking pass: sort by sortAttribute, cut the sorted list into runs where each
	 * neighbouring pair of values is judged true, and compare all pairs inside each run with the
	 * full matcher. Only neighbours are tested, so a run can chain values end to end; if a~b and
	 * b~c, then a, b and c fall into one run even when a and c differ.
	 */
	protected void sortDeduplicate(Source source, final String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
		final PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
		
		// Nulls sort after every non-null value, and both branches below rely on that placement.
		Collections.sort(source.getListOfObjects(), new Comparator<ComplexObject>() {
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public int compare(ComplexObject o1, ComplexObject o2) {
				Comparable subObject1 = (Comparable) o1.get(sortAttribute);
				Comparable subObject2 = (Comparable) o2.get(sortAttribute);
				
				if (subObject1 == null && subObject2 == null) {
					return 0;
				}
				if (subObject1 == null && subObject2 != null) {
					return 1;
				}
				if (subObject1 != null && subObject2 == null) {
					return -1;
				}
				
				// For an EquivalenceMatcher, the values are cast to String and ordered by
				// equivalence class number, so all members of one class end up adjacent even when
				// their natural order would scatter them.
				if (subMatcher instanceof EquivalenceMatcher) {
					Integer eClass1 = ((EquivalenceMatcher) subMatcher).getEquivalenceClass((String) o1.get(sortAttribute));
					Integer eClass2 = ((EquivalenceMatcher) subMatcher).getEquivalenceClass((String) o2.get(sortAttribute));
					return eClass1.compareTo(eClass2);
				}

				return subObject1.compareTo(subObject2);
			}
			
		});
		

		
		// Decision mode 1: nulls (sorted last) are compared like any other value
		if (subMatcher.getDecisionMode() == 1) {
			// Mode 1: a run starts at index 0 and grows while each object's value matches its
			// predecessor's; at the first mismatch, the finished run is deduplicated and a new run
			// starts with the current object.
			Source subSource = new Source();
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				if (i == 0) {
					subSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
				else {					
					Object subObject1 = source.getListOfObjects().get(i-1).get(sortAttribute);
					Object subObject2 = source.getListOfObjects().get(i).get(sortAttribute);
					
					// Neighbours are judged by the attribute's sub-matcher alone; the full matcher
					// is used only inside deduplicateSubSource.
					Ptv p = subMatcher.compare(subObject1, subObject2);
					if (decisionModel.isTrue(p)) {
						subSource.getListOfObjects().add(source.getListOfObjects().get(i));
					}
					else {
						deduplicateSubSource(subSource, listOfCouples);
						subSource.getListOfObjects().clear();
						subSource.getListOfObjects().add(source.getListOfObjects().get(i));
					}
				}
			}
			// The last run never meets a mismatch, so it is deduplicated here; the check skips an
			// empty source.
			if (!subSource.getListOfObjects().isEmpty()) {
				deduplicateSubSource(subSource, listOfCouples);
			}
		}
		else {
			// Deal with null columns separately
			Source nullSubSource = new Source();
			Source nonNullSubSource = new Source();
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				// Both parts keep the sorted order, because they are filled by a single forward
				// walk.
				if (source.getListOfObjects().get(i).get(sortAttribute) == null) {
					nullSubSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
				else {
					nonNullSubSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
			}
			
			// All null objects should be linked:
			deduplicateSubSource(nullSubSource, listOfCouples);
			
			// Null objects should also be linked to their nonnull counterparts
			deduplicateSubSource(nonNullSubSource, nullSubSource, listOfCouples);
			
			// The walk mirrors mode 1 but skips nulls. Nulls sort last, so the predecessor at i-1
			// of any non-null object is also non-null. If index 0 holds a null, every object is
			// null, and that one-element run yields no pair.
			Source subSource = new Source();
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				// We assume source is already ordered so nulls will automatically be passed over
				if (i == 0) {
					subSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
				else if (source.getListOfObjects().get(i).get(sortAttribute) != null) {
					Object subObject1 = source.getListOfObjects().get(i-1).get(sortAttribute);
					Object subObject2 = source.getListOfObjects().get(i).get(sortAttribute);
					
					Ptv p = subMatcher.compare(subObject1, subObject2);
					if (decisionModel.isTrue(p)) {
						subSource.getListOfObjects().add(source.getListOfObjects().get(i));
					}
					else {
						deduplicateSubSource(subSource, listOfCouples);
						subSource.getListOfObjects().clear();
						subSource.getListOfObjects().add(source.getListOfObjects().get(i));
					}
				}
			}
			if (!subSource.getListOfObjects().isEmpty()) {
				deduplicateSubSource(subSource, listOfCouples);
			}
		}
	}
	
	/**
	 * Compares every unordered pair of the run once, since j starts after i. A pair is kept when
	 * the decision model says true, or also when it says unknown if the composite matcher's
	 * decision mode is 2.
	 */
	protected void deduplicateSubSource(Source subsource, List<ObjectCouple<ComplexObject>> listOfCouples) {
		for (int i = 0; i < subsource.getListOfObjects().size(); i++) {
			ComplexObject o1 = subsource.getListOfObjects().get(i);
			for (int j = i+1; j < subsource.getListOfObjects().size(); j++) {
				ComplexObject o2 = subsource.getListOfObjects().get(j);
				Ptv ptv = matcher.compare(o1, o2);
				if (decisionModel.isTrue(ptv) || matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv)) {
					listOfCouples.add(orderedCouple(o1, o2, ptv));
				}
			}
		}
	}
	
	/**
	 * Cross product of non-null objects with null objects; no pair is formed within either group,
	 * since those are handled elsewhere.
	 */
	protected void deduplicateSubSource(Source subsource, Source nullValueSubsource, List<ObjectCouple<ComplexObject>> listOfCouples) {
		for (int i = 0; i < subsource.getListOfObjects().size(); i++) {
			ComplexObject o1 = subsource.getListOfObjects().get(i);
			for (int j = 0; j < nullValueSubsource.getListOfObjects().size(); j++) {
				ComplexObject o2 = nullValueSubsource.getListOfObjects().get(j);
				Ptv ptv = matcher.compare(o1, o2);
				if (decisionModel.isTrue(ptv) || matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv)) {
					listOfCouples.add(orderedCouple(o1, o2, ptv));
				}
			}
		}
	}
	
	/**
	 * Builds a couple whose first object has the smaller primary key.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected ObjectCouple<ComplexObject> orderedCouple(ComplexObject o1, ComplexObject o2, Ptv ptv) {
		Comparable key1 = (Comparable) o1.get(primaryKey);
		Comparable key2 = (Comparable) o2.get(primaryKey);
		// With the smaller key first, a pair found in several passes or in either order always
		// gets the same first object, which is what clean groups on. Equal keys keep o1 first.
		// Example: keys 7 for o1 and 3 for o2 give the couple (o2, o1).
		if (key1.compareTo(key2) > 0) {
			return new ObjectCouple<ComplexObject>(o2, o1, ptv);
		}
		return new ObjectCouple<ComplexObject>(o1, o2, ptv);
	}
	
	/**
	 * For each attribute of the matcher, projects the values, lets the summarizer count cwe, and
	 * sets the sub-matcher's selectivity to one minus cwe over the n(n-1)/2 object pairs. The
	 * count with nulls is used unless the sub-matcher's decision mode is 1.
	 */
	protected void setSelectivities(Source source) {
		Iterator<String> attributeIterator = matcher.getAttributes().iterator();
		while (attributeIterator.hasNext()) {
			String attributeName = attributeIterator.next();
			List projection = new ArrayList();
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				projection.add(source.getListOfObjects().get(i).get(attributeName));
			}
			Summarizer summarizer = new DefaultSummarizer();
			summarizer.analyze(projection);
			long cwe = 0;
			if (matcher.getSubMatcher(attributeName).getDecisionMode() == 1) {
				cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL);
			}
			else {
				cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL_WITH_NULLS);
			}
			// size is a long, so size*(size-1)/2 is computed in long arithmetic.
			long size = source.getListOfObjects().size();
			// When cwe is 0, selectivity stays at 1.
			double selectivity = 1;
			if (cwe != 0) {
				// The pair count size*(size-1)/2 is cast to double before it is divided by cwe.
				// Example: 5 objects give 10 pairs; cwe 2 gives 10/2 = 5 and selectivity 1 -
				// 1/5 = 0.8. With cwe 3, the result is 1 - 3/10.
				selectivity = 1 - (1 / ((double) (size * (size-1)/2) / cwe));
			}
			matcher.getSubMatcher(attributeName).setSelectivity(selectivity);
			
			
		}
	}
	
	/**
	 * Keeps only attributes whose sub-matcher passes isSortable and orders them by ascending
	 * CALCULATIONS_WHEN_EQUAL_WITH_NULLS count. Example: counts name 40 and zip 12 give [zip,
	 * name]. The projection is rebuilt here and again in setSelectivities.
	 */
	protected List<String> findSortableAttributes(Source source) {
		Iterator<String> attributeIterator = matcher.getAttributes().iterator();
		final List<String> sortableAttributes = new ArrayList<String>();
		final HashMap<String, Long> costMapping = new HashMap<String, Long>();
		while (attributeIterator.hasNext()) {
			String attribute = attributeIterator.next();
			PtvMatcher subMatcher = matcher.getSubMatcher(attribute);
			if (isSortable(subMatcher)) {
				List projection = new ArrayList();
				for (int i = 0; i < source.getListOfObjects().size(); i++) {
					projection.add(source.getListOfObjects().get(i).get(attribute));
				}
				Summarizer summarizer = new DefaultSummarizer();
				summarizer.analyze(projection);
				long cweNulls = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL_WITH_NULLS);
				costMapping.put(attribute, cweNulls);
				sortableAttributes.add(attribute);
			}
		}
		
		Collections.sort(sortableAttributes, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return costMapping.get(o1).compareTo(costMapping.get(o2));
			}
			
		});
		
		return sortableAttributes;
	}
	
	/**
	 * Same flow as smartDeduplicate over two sources. Costs and selectivities come from a link
	 * summarizer that sees both projections, and each pass reorders both lists in place.
	 */
	protected void smartLink(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter, List<ObjectCouple<ComplexObject>> listOfCouples) {
		Source leftSource = primaryImporter.cleanSource(primaryImporter.importSource());
		Source rightSource = secondaryImporter.cleanSource(secondaryImporter.importSource());
		
		List<String> sortableAttributes = findSortableAttributes(leftSource, rightSource);
		List<String> sortList = getSufficientAttributes(sortableAttributes);
		if (sortList == null) {
			System.out.println("Message from " + SortOptimizer.class + ": could not find sufficient attributes, linking brute-force.");
			listOfCouples.addAll(super.link(leftSource, rightSource));
		}
		else {
			setSelectivities(leftSource, rightSource);
			matcher.prepareOrder();
			matcher.setDecisionModel(decisionModel);
			for (int i = 0; i < sortList.size(); i++) {
				String sortAttribute = sortList.get(i);
				System.out.println("Message from " + SortOptimizer.class + ": sort-link by " + sortAttribute);
				sortLink(leftSource, rightSource, sortAttribute, listOfCouples);
			}
		}
	}
	
	/**
	 * Sorts both sides with nulls last, then, for each left object, finds the run of right objects
	 * whose value the sub-matcher judges true against it, and links the left object with that run.
	 * Unlike sortDeduplicate, this sort does not order values by equivalence class.
	 */
	protected void sortLink(Source leftSource, Source rightSource, final String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
		Collections.sort(leftSource.getListOfObjects(), new Comparator<ComplexObject>() {
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public int compare(ComplexObject o1, ComplexObject o2) {
				Comparable subObject1 = (Comparable) o1.get(sortAttribute);
				Comparable subObject2 = (Comparable) o2.get(sortAttribute);
				
				if (subObject1 == null && subObject2 == null) {
					return 0;
				}
				if (subObject1 == null && subObject2 != null) {
					return 1;
				}
				if (subObject1 != null && subObject2 == null) {
					return -1;
				}

				return subObject1.compareTo(subObject2);
			}
			
		});
		
		Collections.sort(rightSource.getListOfObjects(), new Comparator<ComplexObject>() {
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public int compare(ComplexObject o1, ComplexObject o2) {
				Comparable subObject1 = (Comparable) o1.get(sortAttribute);
				Comparable subObject2 = (Comparable) o2.get(sortAttribute);
				
				if (subObject1 == null && subObject2 == null) {
					return 0;
				}
				if (subObject1 == null && subObject2 != null) {
					return 1;
				}
				if (subObject1 != null && subObject2 == null) {
					return -1;
				}
				
				return subObject1.compareTo(subObject2);
			}
			
		});
		
		PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
		
		if (subMatcher.getDecisionMode() == 1) {
			Source leftSubSource = new Source();
			Source rightSubSource = new Source();
			
			// rPointer marks where the previous left object's matching run began, and the next
			// scan starts there, skipping earlier right objects. Example: if left value 5 matched
			// right indexes 3 and 4, the scan for the next left object starts at 3.
			int rPointer = 0;
			
			for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
				leftSubSource.getListOfObjects().clear();
				leftSubSource.getListOfObjects().add(leftSource.getListOfObjects().get(i));
				
				Object leftSubObject = leftSource.getListOfObjects().get(i).get(sortAttribute);
				// Right objects before the first match are passed over, and the first mismatch
				// after a match ends the scan. With no match at all, the scan runs to the end of
				// the right list and rPointer is unchanged.
				for (int j = rPointer; j < rightSource.getListOfObjects().size(); j++) {
					Object rightSubObject = rightSource.getListOfObjects().get(j).get(sortAttribute);
					
				
					Ptv p = subMatcher.compare(leftSubObject, rightSubObject);
					if (decisionModel.isTrue(p)) {
						if (rightSubSource.getListOfObjects().isEmpty()) {
							rPointer = j;
						}
						rightSubSource.getListOfObjects().add(rightSource.getListOfObjects().get(j));
					}
					else if (!rightSubSource.getListOfObjects().isEmpty()) {
						break;
					}
				}
				// The run is cleared after linking, so the next left object collects its own;
				// leftSubSource holds only the current left object.
				if (!rightSubSource.getListOfObjects().isEmpty()) {
					linkSubSources(leftSubSource, rightSubSource, listOfCouples);
					rightSubSource.getListOfObjects().clear();
				}
				
			}
			if (!leftSubSource.getListOfObjects().isEmpty() && !rightSubSource.getListOfObjects().isEmpty()) {
				linkSubSources(leftSubSource, rightSubSource, listOfCouples);
			}
		}
		else {
			// Objects with a null value are linked by cross product: left nulls with right nulls
			// and with right non-nulls, and left non-nulls with right nulls. Only non-null against
			// non-null uses the windowed scan.
			Source leftNullSubSource = new Source();
			Source rightNullSubSource = new Source();
			
			Source leftRemainder = new Source();
			Source rightRemainder = new Source();
			
			for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
				if (leftSource.getListOfObjects().get(i).get(sortAttribute) == null) {
					leftNullSubSource.getListOfObjects().add(leftSource.getListOfObjects().get(i));
				}
				else {
					leftRemainder.getListOfObjects().add(leftSource.getListOfObjects().get(i));
				}
			}
			
			for (int i = 0; i < rightSource.getListOfObjects().size(); i++) {
				if (rightSource.getListOfObjects().get(i).get(sortAttribute) == null) {
					rightNullSubSource.getListOfObjects().add(rightSource.getListOfObjects().get(i));
				}
				else {
					rightRemainder.getListOfObjects().add(rightSource.getListOfObjects().get(i));
				}
			}
			
			linkSubSources(leftNullSubSource, rightNullSubSource, listOfCouples);
			linkSubSources(leftNullSubSource, rightRemainder, listOfCouples);
			linkSubSources(leftRemainder, rightNullSubSource, listOfCouples);
			
			Source leftSubSource = new Source();
			Source rightSubSource = new Source();
			
			
			int rPointer = 0;
			
			// Same rPointer scan as in mode 1, over the non-null remainders, which keep the sorted
			// order.
			for (int i = 0; i < leftRemainder.getListOfObjects().size(); i++) {
				leftSubSource.getListOfObjects().clear();
				leftSubSource.getListOfObjects().add(leftRemainder.getListOfObjects().get(i));
				
				Object leftSubObject = leftRemainder.getListOfObjects().get(i).get(sortAttribute);
				for (int j = rPointer; j < rightRemainder.getListOfObjects().size(); j++) {
					Object rightSubObject = rightRemainder.getListOfObjects().get(j).get(sortAttribute);
					
				
					Ptv p = subMatcher.compare(leftSubObject, rightSubObject);

					if (decisionModel.isTrue(p)) {
						if (rightSubSource.getListOfObjects().isEmpty()) {
							rPointer = j;
						}
						rightSubSource.getListOfObjects().add(rightRemainder.getListOfObjects().get(j));
					}
					else if (!rightSubSource.getListOfObjects().isEmpty()) {
						break;
					}
				}
				if (!rightSubSource.getListOfObjects().isEmpty()) {
					linkSubSources(leftSubSource, rightSubSource, listOfCouples);
					rightSubSource.getListOfObjects().clear();
				}
				
			}
			if (!leftSubSource.getListOfObjects().isEmpty() && !rightSubSource.getListOfObjects().isEmpty()) {
				linkSubSources(leftSubSource, rightSubSource, listOfCouples);
			}
			
		}
		
		
		
	}
	
	/**
	 * Full cross product of the two groups with the full matcher, using the same true or
	 * mode-2-unknown rule as deduplicateSubSource. The left object stays first, without
	 * primary-key reordering.
	 */
	protected void linkSubSources(Source leftSubsource, Source rightSubsource, List<ObjectCouple<ComplexObject>> listOfCouples) {
		for (int i = 0; i < leftSubsource.getListOfObjects().size(); i++) {
			ComplexObject o1 = leftSubsource.getListOfObjects().get(i);
			for (int j = 0; j < rightSubsource.getListOfObjects().size(); j++) {
				ComplexObject o2 = rightSubsource.getListOfObjects().get(j);
				Ptv ptv = matcher.compare(o1, o2);
				if (decisionModel.isTrue(ptv) || matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv)) {
					listOfCouples.add(new ObjectCouple<ComplexObject>(o1, o2, ptv));
				}
			}
		}
	}
	
	/**
	 * Two-source form, where the pair count is the product of the sizes. Example: 100 left and 50
	 * right objects give 5000 pairs, and cwe 250 gives 1 - 250/5000 = 0.95.
	 */
	protected void setSelectivities(Source leftSource, Source rightSource) {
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
			long cwe = 0;
			if (matcher.getSubMatcher(attributeName).getDecisionMode() == 1) {
				cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL);
			}
			else {
				cwe = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL_WITH_NULLS);
			}
			// The first size is widened to long before the multiply, so the product is not limited
			// to int range.
			long productOfSizes = (long) leftSource.getListOfObjects().size() * rightSource.getListOfObjects().size();
			double selectivity = 1;
			if (cwe != 0) {
				// As in the single-source case, productOfSizes is cast to double before the
				// division by cwe.
				selectivity = 1 - (1 / ((double) productOfSizes / cwe));
			}
			matcher.getSubMatcher(attributeName).setSelectivity(selectivity);
			
			
		}
	}
	
	/**
	 * Two-source ranking, used by both link and lookup. The cost is the link summarizer's count
	 * over both projections, and the order is ascending as in the one-source form.
	 */
	protected List<String> findSortableAttributes(Source leftSource, Source rightSource) {
		Iterator<String> attributeIterator = matcher.getAttributes().iterator();
		final List<String> sortableAttributes = new ArrayList<String>();
		final HashMap<String, Long> costMapping = new HashMap<String, Long>();
		while (attributeIterator.hasNext()) {
			String attribute = attributeIterator.next();
			PtvMatcher subMatcher = matcher.getSubMatcher(attribute);
			if (isSortable(subMatcher)) {
				List lProjection = new ArrayList();
				List rProjection = new ArrayList();
				for (int i = 0; i < leftSource.getListOfObjects().size(); i++) {
					lProjection.add(leftSource.getListOfObjects().get(i).get(attribute));
				}
				for (int i = 0; i < rightSource.getListOfObjects().size(); i++) {
					rProjection.add(rightSource.getListOfObjects().get(i).get(attribute));
				}
				DefaultLinkSummarizer summarizer = new DefaultLinkSummarizer();
				summarizer.analyze(lProjection, rProjection);
				long cweNulls = (Long) summarizer.getProperty(Summarizer.CALCULATIONS_WHEN_EQUAL_WITH_NULLS);
				costMapping.put(attribute, cweNulls);
				sortableAttributes.add(attribute);
			}
		}
		
		Collections.sort(sortableAttributes, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return costMapping.get(o1).compareTo(costMapping.get(o2));
			}
			
		});
		
		return sortableAttributes;
	}
	
	/**
	 * Takes the ranked attributes one at a time, cheapest first, until every believable set shares
	 * at least one attribute with the list. Example: with sets {name, birth} and {email} and
	 * ranking [email, name, zip], the first set has no overlap after email, both overlap after
	 * name, so [email, name] is returned. It returns null when the whole ranking, or an empty one,
	 * never gets there.
	 */
	protected List<String> getSufficientAttributes(List<String> sortableAttributes) {
		int pointer = 0;
		
		boolean isSufficient = false;
		List<String> sortList = new ArrayList<String>();
		while (!isSufficient && sortList.size() != sortableAttributes.size()) {
			sortList.add(sortableAttributes.get(pointer));
			pointer++;
			
			// Each set is copied before retainAll, so the matcher's own sets are left intact.
			List<HashSet<String>> subsets = matcher.getBelievableSets();
			isSufficient = true;
			for (int i = 0; i < subsets.size(); i++) {
				HashSet<String> subset = new HashSet<String>(subsets.get(i));
				subset.retainAll(sortList);
				if (subset.isEmpty()) {
					isSufficient = false;
					break;
				}
			}
		}
		
		if (isSufficient) {
			return sortList;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The lookup object is wrapped in a one-object source so that the two-source ranking and
	 * selectivities can be reused; only leftSource is sorted and scanned afterwards.
	 */
	protected void smartLookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject, List<ObjectCouple<ComplexObject>> listOfCouples) {
		Source leftSource = primaryImporter.cleanSource(primaryImporter.importSource());
		Source rightSource = new Source();
		rightSource.getListOfObjects().add(lookupObject);
		
		List<String> sortableAttributes = findSortableAttributes(leftSource, rightSource);
		List<String> sortList = getSufficientAttributes(sortableAttributes);
		if (sortList == null) {
			System.out.println("Message from " + SortOptimizer.class + ": could not find sufficient attributes, looking up brute-force.");
			listOfCouples.addAll(super.lookup(leftSource, lookupObject));
		}
		else {
			setSelectivities(leftSource, rightSource);
			matcher.prepareOrder();
			matcher.setDecisionModel(decisionModel);
			for (int i = 0; i < sortList.size(); i++) {
				String sortAttribute = sortList.get(i);
				System.out.println("Message from " + SortOptimizer.class + ": sort-lookup by " + sortAttribute);
				sortLookup(leftSource, lookupObject, sortAttribute, listOfCouples);
			}
		}
		
	}
	
	/**
	 * Sorts the source with nulls last, then scans for the run of objects whose value the
	 * sub-matcher judges true against the lookup object's value, stopping at the first mismatch
	 * after the run begins. Only that run is compared with the full matcher.
	 */
	protected void sortLookup(Source source, ComplexObject lookup, final String sortAttribute, List<ObjectCouple<ComplexObject>> listOfCouples) {
		Collections.sort(source.getListOfObjects(), new Comparator<ComplexObject>() {
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public int compare(ComplexObject o1, ComplexObject o2) {
				Comparable subObject1 = (Comparable) o1.get(sortAttribute);
				Comparable subObject2 = (Comparable) o2.get(sortAttribute);
				
				if (subObject1 == null && subObject2 == null) {
					return 0;
				}
				if (subObject1 == null && subObject2 != null) {
					return 1;
				}
				if (subObject1 != null && subObject2 == null) {
					return -1;
				}

				return subObject1.compareTo(subObject2);
			}
			
		});
		
		PtvMatcher subMatcher = matcher.getSubMatcher(sortAttribute);
		
		if (subMatcher.getDecisionMode() == 1) {
			// In mode 1, a lookup object with no value for this attribute yields no candidates
			// from this pass, though other passes may still find some.
			if (lookup.get(sortAttribute) == null) {
				return;
			}

			Source subSource = new Source();
					
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				Object subObject = source.getListOfObjects().get(i).get(sortAttribute);

				Ptv p = subMatcher.compare(subObject, lookup.get(sortAttribute));
				if (decisionModel.isTrue(p)) {
					subSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
				else if (!subSource.getListOfObjects().isEmpty()) {
					break;
				}
				
			}
			// Reached even when no run was found; an empty run adds nothing.
			lookupSubSource(subSource, lookup, listOfCouples);
		}
		else {
			// Other modes: every object with a null value is compared in full with the lookup
			// object, and the scan covers only the non-null part, which keeps the sorted order.
			Source nullSubSource = new Source();
			Source nonNullSubSource = new Source();
				
			for (int i = 0; i < source.getListOfObjects().size(); i++) {
				if (source.getListOfObjects().get(i).get(sortAttribute) == null) {
					nullSubSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
				else {
					nonNullSubSource.getListOfObjects().add(source.getListOfObjects().get(i));
				}
			}
			lookupSubSource(nullSubSource, lookup, listOfCouples);
				
			Source subSource = new Source();
				
			for (int i = 0; i < nonNullSubSource.getListOfObjects().size(); i++) {
				Object subObject = nonNullSubSource.getListOfObjects().get(i).get(sortAttribute);
				Ptv p = subMatcher.compare(subObject, lookup.get(sortAttribute));
				if (decisionModel.isTrue(p)) {
					subSource.getListOfObjects().add(nonNullSubSource.getListOfObjects().get(i));
				}
				else if (!subSource.getListOfObjects().isEmpty()) {
					break;
				}
			}
			lookupSubSource(subSource, lookup, listOfCouples);
			
		}
		
	}
	
	/**
	 * Each couple puts the source object first and the lookup object second, and is kept under the
	 * same true or mode-2-unknown rule as the other sub-source methods.
	 */
	protected void lookupSubSource(Source subSource, ComplexObject lookup, List<ObjectCouple<ComplexObject>> listOfCouples) {
		for (int i = 0; i < subSource.getListOfObjects().size(); i++) {
			ComplexObject o1 = subSource.getListOfObjects().get(i);
			Ptv ptv = matcher.compare(o1, lookup);
			if (this.decisionModel.isTrue(ptv) || matcher.getDecisionMode() == 2 && this.decisionModel.isUnknown(ptv)) {
				listOfCouples.add(new ObjectCouple<ComplexObject>(o1, lookup, ptv));
			}
		}
	}
	
	/**
	 * Only DefaultMatcher and DateMatcher instances, subclasses included, qualify; an attribute
	 * with any other sub-matcher never enters a sort list.
	 */
	protected boolean isSortable(PtvMatcher matcher) {
		if (matcher instanceof DefaultMatcher) {
			return true;
		}
		if (matcher instanceof DateMatcher) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sorts couples by the first object's primary key, then walks each block of equal keys and
	 * keeps the first of any couples that are equal under ObjectCouple.equals. Duplicates are
	 * caught only within a block, which relies on a repeated pair always having the same first
	 * object. Example: (3,7),(3,9),(3,7),(5,6) give blocks {(3,7),(3,9),(3,7)} and {(5,6)},
	 * leaving three couples.
	 */
	protected List<ObjectCouple<ComplexObject>> clean(List<ObjectCouple<ComplexObject>> listOfCouples) {
		System.out.println("Message from " + SortOptimizer.class + ": cleaning list of " + listOfCouples.size() + " couples.");
		
		List<ObjectCouple<ComplexObject>> cleanedList = new ArrayList<ObjectCouple<ComplexObject>>();
		
		Collections.sort(listOfCouples, new Comparator<ObjectCouple<ComplexObject>>() {

			@Override
			public int compare(ObjectCouple<ComplexObject> couple1, ObjectCouple<ComplexObject> couple2) {
				Comparable key1 = (Comparable) couple1.getFirst().get(primaryKey);
				Comparable key2 = (Comparable) couple2.getFirst().get(primaryKey);
				return key1.compareTo(key2);
			}
			
		});
		
		for (int i = 0; i < listOfCouples.size(); i++) {
			ObjectCouple<ComplexObject> couple = listOfCouples.get(i);
			List<ObjectCouple<ComplexObject>> sublist = new ArrayList<ObjectCouple<ComplexObject>>();
			List<ObjectCouple<ComplexObject>> cleanSublist = new ArrayList<ObjectCouple<ComplexObject>>();
			Comparable key = (Comparable) couple.getFirst().get(primaryKey);
			boolean stop = false;
			// The inner loop moves i past the block. On a different key, i steps back one, so the
			// outer increment lands on that couple and starts the next block. At the end of the
			// list, i equals the size and the outer loop stops.
			while (!stop && i < listOfCouples.size()) {
				ObjectCouple<ComplexObject> nextCouple = listOfCouples.get(i);
				Comparable nextKey = (Comparable) nextCouple.getFirst().get(primaryKey);
				if (nextKey.equals(key)) {
					sublist.add(listOfCouples.get(i));
					i++;
				}
				else {
					stop = true;
					// this element should be processed with the next subgroup
					i--;
				}
			}
			
			for (int j = 0; j < sublist.size(); j++) {
				// contains makes this scan quadratic in the block size, which stays small when few
				// couples share a first object.
				if (!cleanSublist.contains(sublist.get(j))) {
					cleanSublist.add(sublist.get(j));
				}
			}
			cleanedList.addAll(cleanSublist);
		}
		
		System.out.println("Message from " + SortOptimizer.class + ": " + cleanedList.size() + " couples remaining.");
		
		return cleanedList;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

}
