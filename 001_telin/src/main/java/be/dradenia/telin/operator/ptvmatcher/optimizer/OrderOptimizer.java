/*
 * Finds pairs of complex objects that probably describe the same thing. It compares candidates
 * pairwise with the configured matcher and keeps the couples that the decision model accepts. Each
 * public entry point loads a source through an importer, cleans it and passes it to a protected
 * overload that does the comparing. Each overload prepares the matcher, hands it this optimizer's
 * decision model, then walks the objects in list order. It scores every pair into a Ptv and
 * collects each accepted pair with that Ptv as its belief. Both fields must be set before any
 * call.
 */
package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.datastructure.Source;
import be.dradenia.telin.operator.ptvmatcher.ComplexObjectMatcher;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An OrderOptimizer is an Optimizer that makes use of the concept of order to optimize the deduplication and linking process
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "OrderOptimizer")
@XmlRootElement(name = "OrderOptimizer")
public class OrderOptimizer extends Optimizer {

	@XmlElement(name = "DecisionModel", required = true)
	protected DecisionModel decisionModel;
	
	@XmlElement(name = "ComplexObjectMatcher", required = true)
	protected ComplexObjectMatcher matcher;

	public OrderOptimizer(DecisionModel dModel, ComplexObjectMatcher matcher){
		this.decisionModel = dModel;
		this.matcher = matcher;
	}
	
	/**
	 * No-argument constructor for JAXB unmarshalling. It leaves both fields null, so they must
	 * come from the XML or the setters before any matching call.
	 */
	public OrderOptimizer(){
		
	}
	
	@Override
	public List<ObjectCouple<ComplexObject>> deduplicate(SourceObjectImporter importer) {
		Source source = importer.cleanSource(importer.importSource());
		return deduplicate(source);
	}

	@Override
	public List<ObjectCouple<ComplexObject>> link(
			SourceObjectImporter primaryImporter,
			SourceObjectImporter secondaryImporter) {
		Source leftSource = primaryImporter.cleanSource(primaryImporter.importSource());
		Source rightSource = secondaryImporter.cleanSource(secondaryImporter.importSource());
		return link(leftSource, rightSource);
	}
	
	protected List<ObjectCouple<ComplexObject>> deduplicate(Source source){
		// Prepare the ComplexObjectMatcher
		matcher.prepareOrder();
		// The matcher gets this optimizer's model again on every run, after prepareOrder and
		// before the first compare.
		matcher.setDecisionModel(decisionModel);
		// Compare all objects with other objects
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		for(int i=0;i<source.getListOfObjects().size();i++){
			ComplexObject o1 = source.getListOfObjects().get(i);
			// Starting j at i+1 compares each unordered pair once and never an object with itself,
			// so 4 objects give 6 comparisons. An empty or single-object source yields an empty
			// list.
			for(int j=i+1;j<source.getListOfObjects().size();j++){
				ComplexObject o2 = source.getListOfObjects().get(j);
				Ptv ptv = matcher.compare(o1, o2);
				// A pair is kept when its necessity of truth strictly exceeds the model's
				// threshold. When the matcher's decision mode is 2, a pair the model calls neither
				// true nor false is kept as well.
				if(decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))){
					// Add object if unknown is included
					listOfCouples.add(new ObjectCouple<ComplexObject>(o1,o2,ptv));
				}
			}
		}
		return listOfCouples;
	}

	protected List<ObjectCouple<ComplexObject>> link(Source leftSource, Source rightSource){
		// Prepare the ComplexObjectMatcher
		matcher.prepareOrder();
		matcher.setDecisionModel(decisionModel);
		// Compare all objects with other objects
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		for(int i=0;i<leftSource.getListOfObjects().size();i++){
			ComplexObject o1 = leftSource.getListOfObjects().get(i);
			// Unlike deduplicate, every left object meets every right object, so 3 left and 4
			// right objects give 12 comparisons, with the left object first in each couple.
			for(int j=0;j<rightSource.getListOfObjects().size();j++){
				ComplexObject o2 = rightSource.getListOfObjects().get(j);
				Ptv ptv = matcher.compare(o1, o2);
				if(decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))){
					// Add object if unknown is included
					listOfCouples.add(new ObjectCouple<ComplexObject>(o1,o2,ptv));
				}
			}
		}
		return listOfCouples;
	}
	
	@Override
	public List<ObjectCouple<ComplexObject>> lookup(
			SourceObjectImporter primaryImporter, ComplexObject lookupObject) {
		Source source = primaryImporter.cleanSource(primaryImporter.importSource());
		return lookup(source, lookupObject);
	}
	
	protected List<ObjectCouple<ComplexObject>> lookup(Source source, ComplexObject lookup){
		// Prepare the ComplexObjectMatcher
		matcher.prepareOrder();
		matcher.setDecisionModel(decisionModel);
		// Compare all objects with the lookup object
		List<ObjectCouple<ComplexObject>> listOfCouples = new ArrayList<ObjectCouple<ComplexObject>>();
		for(int i=0;i<source.getListOfObjects().size();i++){
			ComplexObject o = source.getListOfObjects().get(i);
			// The source object is passed first and the lookup object second, and the couple keeps
			// that order.
			Ptv ptv = matcher.compare(o, lookup);
			if(decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))){
				// Add object if unknown is included
				listOfCouples.add(new ObjectCouple<ComplexObject>(o,lookup,ptv));
			}
		}
		return listOfCouples;
	}

	public DecisionModel getDecisionModel() {
		return decisionModel;
	}

	public void setDecisionModel(DecisionModel decisionModel) {
		this.decisionModel = decisionModel;
	}

	public ComplexObjectMatcher getMatcher() {
		return matcher;
	}

	public void setMatcher(ComplexObjectMatcher matcher) {
		this.matcher = matcher;
	}
}
