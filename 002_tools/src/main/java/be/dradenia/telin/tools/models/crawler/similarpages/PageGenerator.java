/*
 * Defines the common base for crawl page sources. Each subclass holds a reference string in an
 * observable property, a type code and an optional stored delegate, and produces pages one at a
 * time through generateNext. Results come back through PageGeneratorDelegate callbacks: a link to
 * load, a loaded document with its base URI, completion, or an exception.
 */
package be.dradenia.telin.tools.models.crawler.similarpages;

import be.dradenia.telin.xpath.XPathWrapper;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableStringValue;

import org.w3c.dom.Document;

public abstract class PageGenerator {
    
    /**
     * Type codes passed to the constructor and returned by getType; the subclasses shown pass
     * STATIC or SIMILAR.
     */
    public static final int STATIC  = 0;
    public static final int SIMILAR = 1;
    public static final int FORM    = 2;
    
    // reference to information to generate the first page
    private final StringProperty reference;
    // kind of generator (STATIC, SIMILAR or FORM)
    private final int type;
    
    // delegate
    private PageGeneratorDelegate delegate;
    
    /**
     * The reference is wrapped in a property so that description bindings update when setReference
     * changes it.
     */
    public PageGenerator(int type, String reference) {
        super();
        this.reference = new SimpleStringProperty(reference);
        this.type = type;
    }
    
    public PageGeneratorDelegate getDelegate() {
        return delegate;
    }
    
    public void setDelegate(PageGeneratorDelegate delegate) {
        this.delegate = delegate;
    }
    
    public StringProperty referenceProperty() {
        return reference;
    }
    
    public String getReference() {
        return reference.getValue();
    }
    
    public void setReference(String reference) {
        this.reference.setValue(reference);
    }
    
    public int getType() {
        return type;
    }
    
    // abstract methods
    
    public abstract void generateNext(PageGeneratorDelegate delegate);
    
    public abstract ObservableStringValue description();
    
    public abstract XPathWrapper location();
    
    // HELPER
    
    public static interface PageGeneratorDelegate {
        
        public void generatedPage(String link);
        public void generatedDocument(Document doc, String baseURI);
        public void done();
        public void exception(Exception e);
    }
    
}
