/*
 * Abstract base for matchers that compare two values of one type and return a Ptv. It holds the
 * settings shared by all subclasses: how a null input is treated, how an unknown result is to be
 * judged by a caller such as ComplexObjectMatcher, and the cost and selectivity that
 * ComplexObjectMatcher uses to order attributes. The shown value matchers send a null on either
 * side to handleMissingData.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.Matcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="PtvMatcher")
@XmlType(name="PtvMatcher")
public abstract class PtvMatcher<T> extends Matcher<T,Ptv>{
    /**
     * The two constant groups are separate value spaces: NULL_IS_UNKNOWN and UNKNOWN_IS_FALSE both
     * equal 1.
     */
    public final static int NULL_IS_UNKNOWN = 1;
    public final static int NULL_IS_NOT_EXISTS = 2;
    
    public final static int UNKNOWN_IS_FALSE = 1;
    public final static int UNKNOWN_IS_TRUE = 2;
    public final static int UNKNOWN_IS_UNKNOWN = 3;
    
    @XmlAttribute
    protected int missingDataMode = NULL_IS_UNKNOWN;
    
    @XmlAttribute
    protected int decisionMode = UNKNOWN_IS_FALSE;
    
    protected double cost = 1;
    
    protected double selectivity = 1;
    
    /**
     * Under NULL_IS_NOT_EXISTS two nulls are TRUE and a single null is FALSE; every other mode
     * yields UNKNOWN.
     */
    public Ptv handleMissingData(T o1, T o2) {
            if (this.missingDataMode == NULL_IS_NOT_EXISTS) {
                if (o1 == null && o2 == null)
                            return Ptv.TRUE;
                    return Ptv.FALSE;
            } else {
                    return Ptv.UNKNOWN;
            }
    }

    @Override
    abstract public Ptv compare(T o1, T o2);

    public int getMissingDataMode() {
            return missingDataMode;
    }

    /**
     * Any value other than NULL_IS_NOT_EXISTS ends as NULL_IS_UNKNOWN; the NULL_IS_UNKNOWN case
     * falls through to default with the same result.
     */
    public void setMissingDataMode(int missingDataMode) {
            switch (missingDataMode) {
                    case NULL_IS_NOT_EXISTS: {
                            this.missingDataMode = missingDataMode;
                            break;
                    }
                    case NULL_IS_UNKNOWN: {
                            this.missingDataMode = missingDataMode;
                    }
                    default:
                            this.missingDataMode = NULL_IS_UNKNOWN;
            }
    }
    
    public int getDecisionMode() {
        return decisionMode;
    }
    
    /**
     * Values outside the three UNKNOWN_IS constants fall back to UNKNOWN_IS_FALSE.
     */
    public void setDecisionMode(int decisionMode) {
        switch(decisionMode) {
            case UNKNOWN_IS_FALSE : 
                this.decisionMode = decisionMode;
                break;
            case UNKNOWN_IS_TRUE : 
                this.decisionMode = decisionMode;
                break;
            case UNKNOWN_IS_UNKNOWN :
                this.decisionMode = decisionMode;
                break;
            default:
                this.decisionMode = UNKNOWN_IS_FALSE;
        }
    }
    
    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getSelectivity() {
        return selectivity;
    }

    public void setSelectivity(double selectivity) {
        this.selectivity = selectivity;
    }
}
