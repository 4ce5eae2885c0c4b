package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.transformator.object.ComplexObjectTransformator;
import be.dradenia.telin.operator.transformator.string.WhitespaceCompressor;
import be.dradenia.telin.util.GeoCoder;
import be.dradenia.telin.util.GeoPoint;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * This class can be used to use a GeoCoder to find the longitude and latitude
 * from a record with address information.
 * Results are sent to a GeoCoder service.
 * 
 * This component inspects the metadata table in the database to configure
 * itself for particular tables.
 */
public class GeocoderTransformator extends ComplexObjectTransformator {

    private DBBinder configurationBinder;
    private Signature targetSignature;
    private boolean hasGeoCoordinates = false;
    private final GeoCoder geoCoder = new GeoCoder();
    private final WhitespaceCompressor compressor = new WhitespaceCompressor();
    //This tables contains mapping of attribute names to fields, like this:
    //Key: address_field name
    //value: the actual attribute name
    private final Map<String, String> attributeMap = new HashMap();
    
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    
    private static final String STREET = "street";
    private static final String NUMBER = "number";
    private static final String CITY = "city";
    private static final String MUNICIPALITY = "municipality";
    private static final String COUNTRY = "country";
    private static final String ZIP = "zip";
    
    /*
    
    2 potential problems with this implementation:
    - if latitude and longitude do not exist in database, then we need to add
      it to the table, which means we need to some automatic data query stuff -> not yet developed
    - attributeMap assumes we only configure one table, if multiple tables are configured -> conflicts
    
    */

    private static final String METADATA_ADDRESS = "metadata_address";
    private static final String METADATA_ADDRESS_TABLE_NAME = "table_name";
    private static final String METADATA_ADDRESS_ATTRIBUTE_NAME = "attribute_name";
    private static final String METADATA_ADDRESS_ADDRESS_FIELD = "address_field";
    private static final String METADATA_ADDRESS_DATABASE_NAME = "database_name";

    public GeocoderTransformator(DBBinder configurationBinder,
            Signature targetSignature) {
        this.configurationBinder = configurationBinder;
        this.targetSignature = targetSignature;
        prepare();
    }
    
    /**
     * Only configures when both the binder and the signature are present. Otherwise
     * hasGeoCoordinates stays false and transform returns every record unchanged.
     */
    private void prepare() {
        if (configurationBinder != null && targetSignature != null) {
            findLocationAttributes();
        }        
    }
  
    /**
     * Reads the metadata_address rows for the target table. Each row maps an address_field
     * (street, city, latitude, ...) to the attribute name that holds it in the table. A repeated
     * address_field keeps the last row's attribute.
     */
    private void findLocationAttributes() {
        boolean hasLatitude = false;
        boolean hasLongitude = false;
        DMLGenerator dmlGenerator = new DMLGenerator();
        dmlGenerator.setVendor(configurationBinder.getConnectionInfo().
                getVendor());
        Map<String, Object> equiConditions = new HashMap();
        
        //@todo the database name is fixed here
        equiConditions.put(METADATA_ADDRESS_DATABASE_NAME, "ddcm_output");
        equiConditions.put(METADATA_ADDRESS_TABLE_NAME,
                targetSignature.getName());
        
        String metadataQuery = dmlGenerator.generateSelectFromWhereCode(null,
                METADATA_ADDRESS, equiConditions);
        
        ComplexObjectFetcher fetcher = new ComplexObjectFetcher(metadataQuery,
                configurationBinder);

        ArrayList<ComplexObject> metadataResult = fetcher.fetch();        
        for (ComplexObject metadataResultRecord : metadataResult) {
            String attributeName = (String) 
                    metadataResultRecord.get(METADATA_ADDRESS_ATTRIBUTE_NAME);
            String addressField = (String) 
                    metadataResultRecord.get(METADATA_ADDRESS_ADDRESS_FIELD);
            attributeMap.put(addressField, attributeName);
            if (addressField.equals(LATITUDE)) {
                hasLatitude = true;
            }
            if (addressField.equals(LONGITUDE)) {
                hasLongitude = true;
            }
        }
        // Both a latitude and a longitude mapping are required, since transform writes both
        // coordinates or none.
        hasGeoCoordinates = hasLatitude && hasLongitude;              
    }
    
    @Override
    public ComplexObject transform(ComplexObject o) {
        //check whether DBBinder and Signature are set up correctly, and
        //whether this output table has geoCoordinates, then and only then apply.
        if (configurationBinder != null && targetSignature != null &&
                hasGeoCoordinates) {
            String queryString;
            GeoPoint geoPoint;
            // A part counts as present only when its value is in the record, non-null and not
            // blank after trimming.
            boolean hasCity = o.containsKey(attributeMap.get(CITY)) &&
                    o.get(attributeMap.get(CITY)) != null && 
                    !o.get(attributeMap.get(CITY)).toString().trim().isEmpty();
            boolean hasZip = o.containsKey(attributeMap.get(ZIP)) &&
                    o.get(attributeMap.get(ZIP)) != null && 
                    !o.get(attributeMap.get(ZIP)).toString().trim().isEmpty();
            boolean hasMunicipality = o.containsKey(
                    attributeMap.get(MUNICIPALITY)) &&
                    o.get(attributeMap.get(MUNICIPALITY)) != null && 
                    !o.get(attributeMap.get(MUNICIPALITY)).toString().trim().
                    isEmpty();
            // At least one of city, municipality or zip is required. Street, number or country
            // alone never trigger a lookup.
            if (hasCity || hasMunicipality || hasZip) {
                queryString = compose(o);
                try {
                    // compose leaves double spaces where parts are empty, so the query passes
                    // through the compressor before it is resolved.
                    geoPoint = geoCoder.resolve(compressor.
                            transform(queryString));
                    //pause briefly between requests to the service
                    try {
                        // This waits 250 ms after each resolved lookup, so one transformer sends
                        // at most about four requests per second. A failed lookup throws before
                        // this point and skips the wait.
                        Thread.sleep(250);
                    }
                    catch (InterruptedException ex) {
                        // An interrupt is only logged, and the coordinates below are still
                        // written.
                        Logger.getLogger(GeocoderTransformator.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }
                    // Coordinates go under the attribute names from the metadata, not under the
                    // LONGITUDE and LATITUDE keys themselves.
                    o.put(attributeMap.get(LONGITUDE), geoPoint.
                            getLongitude());
                    o.put(attributeMap.get(LATITUDE), geoPoint.
                            getLatitude());
                }
                catch (MalformedURLException ex) {
                    Logger.getLogger(GeocoderTransformator.class.getName()).
                            log(Level.SEVERE, null, ex);
                } 
                catch (IOException ex) {
                    Logger.getLogger(GeocoderTransformator.class.getName()).
                            log(Level.SEVERE, null, ex);
                } 
                catch (URISyntaxException | ParserConfigurationException | SAXException |
                        XPathExpressionException ex) {
                    Logger.getLogger(GeocoderTransformator.class.getName()).
                            log(Level.SEVERE, null, ex);
                }                
            }
        }                
        
        // Always the same object that was passed in, changed in place when a lookup succeeded.
        return o;
    }
    
    public boolean hasGeoCoordinates() {
        return hasGeoCoordinates;
    }
    
    /**
     * Null when the metadata has no latitude mapping.
     */
    public String getLatitudeAttribute() {
        return attributeMap.get(LATITUDE);
    }
    
    public String getLongitudeAttribute() {
        return attributeMap.get(LONGITUDE);
    }

    /**
     * Joins street, number, zip, city and country with single spaces and trims the ends. Example:
     * street "Main St", empty number, zip "9000", empty city, municipality "Ghent" and empty
     * country give "Main St  9000 Ghent".
     */
    private String compose(ComplexObject o) {
        String street;
        String number;
        String zip;
        String city;
        String municipality;
        String country;

        // Mapped address fields may hold any value; each one is turned into its text form.
        street = nullCheck(Objects.toString(o.get(attributeMap.
                get(STREET)), null));
        number = nullCheck(Objects.toString(o.get(attributeMap.
                get(NUMBER)), null));
        zip = nullCheck(Objects.toString(o.get(attributeMap.
                get(ZIP)), null));
        city = nullCheck(Objects.toString(o.get(attributeMap.
                get(CITY)), null));
        municipality = nullCheck(Objects.toString(o.get(attributeMap.
                get(MUNICIPALITY)), null));
        country = nullCheck(Objects.toString(o.get(attributeMap.
                get(COUNTRY)), null));
        
        // Municipality stands in only for an empty city. A city of only spaces counts as empty
        // here and is replaced.
        if (city.trim().isEmpty() && !municipality.isEmpty()) {
            city = municipality;
        }

        return street.concat(" ".concat(number).concat(" ".
                concat(zip.concat(" ").concat(city)).
                concat(" ".concat(country)))).trim();
    }

    /**
     * Turns null into "" so the concatenation in compose never meets null.
     */
    private String nullCheck(String s) {
        if (s == null) {
            return "";
        } 
        return s;
    }
}
