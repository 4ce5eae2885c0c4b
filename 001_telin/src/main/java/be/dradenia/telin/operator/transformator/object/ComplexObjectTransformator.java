package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.Transformator;

/**
 * <p>
 * ComplexObjectTransformator is a transformator which transforms {@link ComplexObject}s.
 * </p>
 */
public abstract class ComplexObjectTransformator extends Transformator<ComplexObject, ComplexObject>
{

}
