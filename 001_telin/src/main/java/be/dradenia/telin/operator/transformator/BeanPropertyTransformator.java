/*
 * Rewrites one JavaBean property of an object in place: the getter reads the current value, the
 * nested transformator converts it, and the setter writes the result back. The class named by
 * className is loaded and introspected on every call, and its descriptors are then applied to the
 * given object. Any missing setting makes transform a no-op. Reflection failures are logged and
 * swallowed, so the caller always gets the same object back, changed or not.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.operator.Transformator;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With NONE access only the three annotated fields are bound. The XML attribute is therefore named
 * after the field, propertyName, even though the accessors below are called getProperty and
 * setProperty.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="BeanPropertyTransformator")
@XmlRootElement(name = "BeanPropertyTransformator")
public class BeanPropertyTransformator extends Transformator<Object, Object>{
    
    @XmlAttribute
    private String propertyName;
    @XmlAttribute
    private String className;
    @XmlElement(name="PropertyTransformator")
    private Transformator propertyTransformator;

    public BeanPropertyTransformator(String property, String className, Transformator propertyTransformator) {
        this.propertyName = property;
        this.className = className;
        this.propertyTransformator = propertyTransformator;
    }
    public BeanPropertyTransformator(){}
    
    @Override
    public Object transform(Object object) {
        // If className, propertyName or propertyTransformator is null, the object passes through
        // untouched.
        if(className != null && propertyName != null && propertyTransformator != null){
            try {
                // The class comes from configuration, not from object.getClass(), so the object
                // must be an instance of it for the getter and setter invocations to work.
                Class clazz = Class.forName(className);
                PropertyDescriptor[] properties = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
                for(PropertyDescriptor pd : properties){
                    // Read-only and write-only properties are skipped, because the value has to be
                    // both read and written back.
                    if(pd.getName().equals(propertyName) && pd.getReadMethod() != null && pd.getWriteMethod() != null ){
                        // Primitive values arrive boxed, and a null property value is handed to
                        // the nested transformator as is.
                        Object value = pd.getReadMethod().invoke(object);
                        value = propertyTransformator.transform(value);
                        pd.getWriteMethod().invoke(object,value);
                    }
                }
            } catch (ClassNotFoundException ex) {
                // Each failure is logged at SEVERE and then falls through to return the object, so
                // a misconfigured class name never reaches the caller as an exception.
                Logger.getLogger(BeanPropertyTransformator.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IntrospectionException ex) {
                Logger.getLogger(BeanPropertyTransformator.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(BeanPropertyTransformator.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(BeanPropertyTransformator.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The same reference is returned because all changes were made through the setter on it.
        return object;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getProperty() {
        return propertyName;
    }

    public void setProperty(String property) {
        this.propertyName = property;
    }

    public Transformator getPropertyTransformator() {
        return propertyTransformator;
    }

    public void setPropertyTransformator(Transformator propertyTransformator) {
        this.propertyTransformator = propertyTransformator;
    }
    
    
}
