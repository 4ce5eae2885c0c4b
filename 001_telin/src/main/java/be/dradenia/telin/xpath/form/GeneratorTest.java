/*
 * Builds a DBBinder with JAXB from db-binder-configuration.xml and defines a query that joins org
 * units with their websources. It wraps the query in a TruncatedComplexObjectFetcher and then in a
 * BindedParemeterGenerator. It prints each attribute of the generator's signature and counts every
 * object by draining the generator.
 */
package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.TruncatedComplexObjectFetcher;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.Query;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class GeneratorTest {

    public static void main(String args[]) throws JAXBException {

        // The JAXB context is created from a package name, so the bound classes must be found in
        // that package.
        JAXBContext jc = JAXBContext.newInstance("be.dradenia.telin"); //Context is package
        Unmarshaller u = jc.createUnmarshaller();
        DBBinder binder = (DBBinder) u.unmarshal(new File("db-binder-configuration.xml"));
        // fetch query
        Query query = new Query();
        query.setSelect("name, websource");
        query.setFrom("configuration.org_unit o inner join configuration.org_unit_websources w on (o.name = w.org_unit_name)");
        TruncatedComplexObjectFetcher fetcher = new TruncatedComplexObjectFetcher(10,"name",query, binder);
        // create generator
        BindedParemeterGenerator generator = new BindedParemeterGenerator(fetcher);
        // print signature
        System.out.println("Signature");
        Signature signature = generator.getSignature();
        for (String attributeName: signature.keySet()) {
            System.out.println(attributeName + ": " + signature.get(attributeName));
        }
        // count all objects
        int i = 0;
        // Because hasNext() also counts remaining truncations, this loop goes through every
        // refetched list and not only the first one.
        while (generator.hasNext()) {
            generator.next();
            i++;
        }
        System.out.println("Generator provided " + i +" objects.");
    }
}
