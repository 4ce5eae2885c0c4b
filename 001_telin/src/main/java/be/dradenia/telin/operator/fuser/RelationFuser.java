package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.BinaryRelation;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of OrderedFuser that
 * compares values using an order specified by a BinaryRelation<T>.
 * In this class one extra mode is supported:
 * 
 *     BALANCED: return the largest of the values which are comparable to
 *               ALL OTHER values in the set (according to the relation)
 *               This mode might return NULL
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "RelationFuser")
@XmlRootElement(name = "RelationFuser")
@Preservative
public class RelationFuser<T> extends OrderedFuser<T> {
    //Relation that defines a partial order
    protected BinaryRelation<T> orderRelation;
    public static final String BALANCED = "BALANCED";

    /**
     * Default constructor, necessary for JAXB
     */
    public RelationFuser() {
    }

    /**
     *
     * @param orderRelation
     * @param fuseMode
     */
    public RelationFuser(BinaryRelation<T> orderRelation, String fuseMode) {
        super(fuseMode);
        this.orderRelation = orderRelation;
    }

    /**
     * @return the orderRelation
     */
    public BinaryRelation<T> getOrderRelation() {
        return orderRelation;
    }

    /**
     * @param orderRelation the orderRelation to set
     */
    public void setOrderRelation(BinaryRelation<T> orderRelation) {
        this.orderRelation = orderRelation;
    }

    @Override
    public Comparator<T> getComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // contains(o1, o2) ranks o1 above o2. Pairs related both ways, or not at all,
                // compare equal.
                boolean b1 = orderRelation.contains(o1,o2);
                boolean b2 = orderRelation.contains(o2,o1);
                if (o1.equals(o2))
                    return 0;
                else if (b1 == b2)
                    return 0;
                else if (b1)
                    return 1;
                else // (b2)
                    return -1;
            }
        };
    }

    @Override
    public T fuse(Multiset<T> objects) {
        // BALANCED ignores multiplicities and nulls and looks only at distinct values.
        if (this.fuseMode.equals(BALANCED)) {
            ArrayList<T> totalValues = new ArrayList<T>();
            //First find out if there are values which compare to all other
            //values.
            for (T object : objects.keySet()) {
                if (object != null)
                {
                    boolean total = true;
                    for (T alternative : objects.keySet()) {
                        // A value is kept only if it is related, in either direction, to every
                        // other distinct value. Example: with (b, a) and (c, a) in the relation, a
                        // is kept, while b and c are not, being unrelated to each other.
                        if (alternative != null && !alternative.equals(object) && !orderRelation.contains(object, alternative) && !orderRelation.contains(alternative, object)) {
                            total = false;
                            break;
                        }
                    }
                    if (total) {
                        totalValues.add(object);
                    }
                }
            }
            // Empty input, or no value related to all others, gives null.
            if (totalValues.isEmpty()) {
                return null;
            }
            else {
                // Sorting and then reversing puts the largest first. All kept values are related
                // pairwise, so the comparator sees no unrelated pairs here.
                Collections.sort(totalValues, getComparator());
                Collections.reverse(totalValues);
                return totalValues.get(0);
            }
        }
        else //Other modes same as OrderedFuser
            return super.fuse(objects);
    }

    @Override
    public Fuser<T> copy() {
        return new RelationFuser<T>(this.orderRelation, this.fuseMode);
    }
}
