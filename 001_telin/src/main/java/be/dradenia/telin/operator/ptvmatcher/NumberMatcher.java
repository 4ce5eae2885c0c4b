/*
 * Matches numbers by closeness within a configured window. When both values share one of the
 * handled boxed types, a difference below the window yields Ptv(1.0, diff/window) and anything
 * else FALSE. Other type combinations fall through to Ptv(1.0, 1.0), and nulls go to the
 * missing-data rule.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="NumberMatcher")
@XmlType(name="NumberMatcher")
public class NumberMatcher<S extends Number> extends PtvMatcher<S>{

    /**
     * Must be set before compare on Integer, Float, Long or Short input; the no-argument
     * constructor leaves it null.
     */
    @XmlElement(name = "Window")
    protected Double window;

    public NumberMatcher() {}

    public NumberMatcher(Double window) {
        this.window = window;
    }

    @Override
    public Ptv compare(final S o1, final S o2) {
        if (o1 == null || o2 == null) {
            return super.handleMissingData(o1, o2);
        } else {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                int i1 = (Integer) o1;
                int i2 = (Integer) o2;
                // The window is truncated to the integer type. Example: window 5.0 with values 10
                // and 13 gives diff 3, which is below 5, so the result is Ptv(1.0, 0.6); equal
                // values give a second component of 0.
                int w = (window.intValue());
                int diff = Math.abs(i1 - i2);

                return (diff < w) ? new Ptv((float) 1.0, (float) diff/w) : Ptv.FALSE;

            } else if (o1 instanceof Double && o2 instanceof Double && window instanceof Double) {
                double d1 = (Double) o1;
                double d2 = (Double) o2;
                double w = (window);
                double diff = Math.abs(d1 - d2);

                return (diff < w) ? new Ptv((float) 1.0, (float) diff/((float)w)) : Ptv.FALSE;
            } else if (o1 instanceof Float && o2 instanceof Float) {
                float f1 = (Float) o1;
                float f2 = (Float) o2;
                float w = (window.floatValue());
                float diff = Math.abs(f1 - f2);

                return (diff < w) ? new Ptv((float) 1.0, diff/w) : Ptv.FALSE;
            } else if (o1 instanceof Long && o2 instanceof Long) {
                long l1 = (Long) o1;
                long l2 = (Long) o2;
                long w = (window.longValue());
                long diff = Math.abs(l1 - l2);

                return (diff < w) ? new Ptv((float) 1.0, (float) diff/w) : Ptv.FALSE;
            } else if (o1 instanceof Short && o2 instanceof Short) {
                short s1 = (Short) o1;
                short s2 = (Short) o2;
                short w = (window.shortValue());
                short diff = (short) Math.abs(s1 - s2);

                return (diff < w) ? new Ptv((float) 1.0, ((float) diff)/w) : Ptv.FALSE;
            }
            // Reached for mixed types such as Integer with Long, for unhandled Number types, and
            // for Double input when window is null.
            return new Ptv((float) 1.0, (float) 1.0);
        }
    }

    public Double getWindow() {
            return window;
    }

    public void setWindow(Double window) {
            this.window = window;
    }
    
    @Override
    public double getCost() {
        return 1.5;
    }

}
