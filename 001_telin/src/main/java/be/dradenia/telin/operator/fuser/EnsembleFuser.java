/*
 * Fuses in two stages: each component fuser fuses the same sources, their answers are gathered
 * into a new multiset, and the stub fuser fuses that multiset into the final answer. The default
 * constructor starts with no components and a MajorityFuser as stub, so until components are added
 * the stub receives an empty multiset.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;

import java.util.ArrayList;

public class EnsembleFuser<T> extends Fuser<T> {

	private Fuser<T> stubFuser;
	private ArrayList<Fuser<T>> components;

	public EnsembleFuser(Fuser<T> stubFuser, ArrayList<Fuser<T>> components){
		this.stubFuser = stubFuser;
		this.components = components;
	}
	
	public EnsembleFuser() {
		this.components = new ArrayList<Fuser<T>>();
		this.stubFuser = new MajorityFuser<T>();
	}
	
	@Override
	public T fuse(Multiset<T> sources) {

		//transform inputs into some new multiset, according to the given set of fusers
		Multiset<T> transformedSources = new Multiset<T>();
		for(Fuser<T> component : components){
			T componentSolution = component.fuse(sources);
			// Components run in list order, each on the untouched original sources.
			transformedSources.add(componentSolution);
		}

		//fuse the new set of inputs using the stubFuser
		return stubFuser.fuse(transformedSources);
	}
	
	public Fuser<T> getStubFuser(){
		return stubFuser;
	}
	
	public void setStubFuser(Fuser<T> stubFuser){
		this.stubFuser = stubFuser;
	}
	
	public ArrayList<Fuser<T>> getComponents(){
		return components;
	}
	
	public void setComponents(ArrayList<Fuser<T>> components){
		this.components = components;
	}

	@Override
	public Fuser<T> copy() {
    	ArrayList<Fuser<T>> copyComponents = new ArrayList<Fuser<T>>();
    	for(Fuser<T> componentFuser : components)
    		copyComponents.add(componentFuser.copy());
		// Builds a new list of component copies and copies the stub too, so changing the copy's
		// components does not touch this fuser's list.
		return new EnsembleFuser<T>(stubFuser.copy(), copyComponents);
	}
}
