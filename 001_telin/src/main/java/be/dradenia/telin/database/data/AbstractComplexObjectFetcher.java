package be.dradenia.telin.database.data;

import be.dradenia.telin.datastructure.ComplexObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Abstract parent-class of classes which fetch complex objects from a source.
 * Nothing of it is bound to XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractComplexObjectFetcher {

    /**
     * The encoding of the connections to the source; never null, since it is handed to the
     * driver as a connection property.
     */
    protected String encoding = Encoding.UTF8;

    protected SimpleDateFormat dateFormat;

    public AbstractComplexObjectFetcher() {
    }

    public AbstractComplexObjectFetcher(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Fetches the objects of the source.
     * @return one ComplexObject per fetched record.
     */
    public abstract ArrayList<ComplexObject> fetch();

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
