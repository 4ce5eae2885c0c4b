/*
 * Builds a Source by running a configured Query through a QueryComplexObjectFetcher over a
 * DBBinder, and can then pass the result through a ComplexObjectCleaner. JAXB fills the query,
 * binder and cleaner from XML elements of the same names. Access type NONE means only these
 * annotated fields are bound. Callers run importSource first, then hand its result to cleanSource.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.Source;
import be.dradenia.telin.operator.transformator.ComplexObjectCleaner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="SourceObjectImporter")
@XmlRootElement(name="SourceObjectImporter")
public class SourceObjectImporter
{

    @XmlElement(name="Query", required=true)
    protected Query query;

    /**
     * Neither constructor sets binder, so setBinder or XML unmarshalling must supply it before
     * importSource builds its fetcher.
     */
    @XmlElement(name="DBBinder", required=true)
    protected DBBinder binder;

    @XmlElement(name="ComplexObjectCleaner")
    protected ComplexObjectCleaner cleaner;

    public SourceObjectImporter(Query query)
    {
        this.query = query;
    }

    public SourceObjectImporter()
    {
        // The no-argument constructor, used by JAXB, starts with an empty Query that unmarshalling
        // can replace.
        query = new Query();
    }

    public Source importSource()
    {
        Source source = new Source();

        QueryComplexObjectFetcher fetcher = new QueryComplexObjectFetcher(query, binder);
        source.setListOfObjects(fetcher.fetch());

        // The record count is printed to standard output rather than logged.
        System.out.println("Message from " + SourceObjectImporter.class + ": imported " + source.getListOfObjects().size() + " records.");

        return source;
    }

    public Source cleanSource(Source source)
    {
        // Without a cleaner the same Source instance comes back unchanged; with one, a new Source
        // wraps the list the cleaner returns.
        if(cleaner != null)
            return new Source(cleaner.clean(source.getListOfObjects()));
        else
            return source;
    }

    public Query getQuery()
    {
        return query;
    }

    public void setQuery(Query query)
    {
        this.query = query;
    }

    public DBBinder getBinder()
    {
        return binder;
    }

    public void setBinder(DBBinder binder)
    {
        this.binder = binder;
    }

    public ComplexObjectCleaner getCleaner()
    {
        return cleaner;
    }

    public void setCleaner(ComplexObjectCleaner cleaner)
    {
        this.cleaner = cleaner;
    }
}
