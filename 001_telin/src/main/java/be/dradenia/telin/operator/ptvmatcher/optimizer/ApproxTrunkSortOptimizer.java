package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.database.sql.DataConvertor;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.datastructure.Source;
import be.dradenia.telin.operator.ptvmatcher.ComplexObjectMatcher;
import be.dradenia.telin.operator.ptvmatcher.StringMatcherII;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The full-fledged implementation of the optimizer.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ApproxTrunkSortOptimizer")
@XmlRootElement(name = "ApproxTrunkSortOptimizer")
public class ApproxTrunkSortOptimizer extends ApproxSortOptimizer {
    
    /**
     * The trunk size, used for trunk sorting.
     */
    private long trunkSize;
    
    /**
     * The code generator
     */
    private DMLGenerator codeGenerator;
    
    /**
     * Create a new Trunk Sort Optimizer
     * @param dModel the decision model
     * @param matcher the comparison function object that compares two objects
     * @param primaryKey the primary key field
     * @param trunkSize the trunk size
     */
    public ApproxTrunkSortOptimizer(DecisionModel dModel, ComplexObjectMatcher matcher, String primaryKey, long trunkSize) {
        super(dModel, matcher, primaryKey);
        this.trunkSize = trunkSize;
        codeGenerator = new DMLGenerator();
        // Date and time values of sort and lookup attributes are written into the SQL in this form.
        codeGenerator.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
    }
    
    /**
     * Default constructor, needed for JAXB serialization purposes, do not use.
     */
    public ApproxTrunkSortOptimizer() {
        
    }

    @Override
    protected void smartDeduplicate(SourceObjectImporter importer, List<ObjectCouple<ComplexObject>> listOfCouples) {

        try {
            DBBinder binder = new DBBinder(importer.getBinder().getConnectionInfo());
            try (Connection connection = binder.getConnection("UTF8"); 
                    Statement stmt = connection.createStatement()) {
            
            // extraction of sortable attributes
            List<String> sortableAttributes = this.findSortableAttributes(importer, stmt);
            
            // execution of sort-deduplication with every attribute
            for (int i = 0; i < sortableAttributes.size(); i++) {
                String sortAttribute = sortableAttributes.get(i);
                System.out.println("Message from " + ApproxTrunkSortOptimizer.class + ": sort-deduplicate by " + sortAttribute);
                
                // the current trunk and the last sort value of the previous trunk
                Source source;
                Object lastValue = null;
                
                // actual run
                long numOfObjects = countObjectsToImport(importer, sortAttribute, stmt);
                long countedObjects = 0;
                try {
                    while (countedObjects < numOfObjects) {
                        source = getNextSource(importer, sortAttribute, lastValue);
                        if (source == null || source.getListOfObjects().isEmpty()) {
                            break;
                        }
                        if (source.getListOfObjects().size() > 1 && countedObjects + source.getListOfObjects().size() != numOfObjects) {
                            // reduction phase: check if there are still objects with the same last value
                            Object toReduce = getValue(importer, sortAttribute, stmt, source.getListOfObjects().get(source.getListOfObjects().size()-1).get(primaryKey));
                            Set keysToReduce = getReductionKeys(importer, sortAttribute, toReduce, stmt);
                            List<ComplexObject> trunk = new ArrayList<>(source.getListOfObjects());
                            while (!source.getListOfObjects().isEmpty() && 
                                    keysToReduce.contains(source.getListOfObjects().get(source.getListOfObjects().size() - 1).get(primaryKey))) {
                                // while the last element in the trunk has the same id as one of the elements that must be reduced, reduce this one
                                source.getListOfObjects().remove(source.getListOfObjects().size() - 1);
                            }
                            if (source.getListOfObjects().isEmpty()) {
                                // the whole trunk shares the last value, so it already holds all objects with that value
                                source.getListOfObjects().addAll(trunk);
                            }
                        }
                        lastValue = getValue(importer, sortAttribute, stmt, source.getListOfObjects().get(source.getListOfObjects().size()-1).get(primaryKey));
                        countedObjects += source.getListOfObjects().size();

                        setSelectivities(source);
                        matcher.prepareOrder();
                        matcher.setDecisionModel(decisionModel);

                        sortDeduplicate(source, sortAttribute, listOfCouples);
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            }
        } catch (SQLException | MalformedURLException | InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected void smartLink(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter, List<ObjectCouple<ComplexObject>> listOfCouples) {
        Source rightSource = secondaryImporter.cleanSource(secondaryImporter.importSource());
        try {
            DBBinder binder = new DBBinder(primaryImporter.getBinder().getConnectionInfo());
            try (Connection connection = binder.getConnection("UTF8"); 
                    Statement stmt = connection.createStatement()) {
            
            // extraction of sortable attributes
            List<String> sortableAttributes = findSortableAttributes(primaryImporter, stmt);
            
            // execution of sort-link with every attribute
            for (int i = 0; i < sortableAttributes.size(); i++) {
                String sortAttribute = sortableAttributes.get(i);
                System.out.println("Message from " + ApproxTrunkSortOptimizer.class + ": sort-link by " + sortAttribute);
                
                // the current trunk and the last sort value of the previous trunk
                Source leftSource;
                Object lastValue = null;
                
                // actual run
                long numOfObjects = countObjectsToImport(primaryImporter, sortAttribute, stmt);
                long countedObjects = 0;
                try {
                    while (countedObjects < numOfObjects) {
                        leftSource = getNextSource(primaryImporter, sortAttribute, lastValue);
                        if (leftSource == null || leftSource.getListOfObjects().isEmpty()) {
                            break;
                        }
                        if (leftSource.getListOfObjects().size() > 1 && countedObjects + leftSource.getListOfObjects().size() != numOfObjects) {
                            // reduction phase: check if there are still objects with the same last value
                            Object toReduce = getValue(primaryImporter, sortAttribute, stmt, leftSource.getListOfObjects().get(leftSource.getListOfObjects().size()-1).get(primaryKey));
                            Set keysToReduce = getReductionKeys(primaryImporter, sortAttribute, toReduce, stmt);
                            
                            List<ComplexObject> trunk = new ArrayList<>(leftSource.getListOfObjects());
                            while (!leftSource.getListOfObjects().isEmpty() && 
                                    keysToReduce.contains(leftSource.getListOfObjects().get(leftSource.getListOfObjects().size() - 1).get(primaryKey))) {
                                // while the last element in the trunk has the same id as one of the elements that must be reduced, reduce this one
                                leftSource.getListOfObjects().remove(leftSource.getListOfObjects().size() - 1);
                            }
                            if (leftSource.getListOfObjects().isEmpty()) {
                                // the whole trunk shares the last value, so it already holds all objects with that value
                                leftSource.getListOfObjects().addAll(trunk);
                            }
                        }
                        lastValue = getValue(primaryImporter, sortAttribute, stmt, leftSource.getListOfObjects().get(leftSource.getListOfObjects().size()-1).get(primaryKey));
                        countedObjects += leftSource.getListOfObjects().size();

                        setSelectivities(leftSource);
                        matcher.prepareOrder();
                        matcher.setDecisionModel(decisionModel);
                        sortLink(leftSource, rightSource, sortAttribute, listOfCouples);
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            }
        } catch (SQLException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected void smartLookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject, List<ObjectCouple<ComplexObject>> listOfCouples) {
        // convert lookup to source
        Source lSource = new Source();
        lSource.getListOfObjects().add(lookupObject);
        
        // use wildcard matching when the lookup object has fewer than two keys
        boolean wildcards = false;
        if (lookupObject.keySet() != null && lookupObject.keySet().size() < 2) {
            wildcards = true;
        }
        
        // import candidates from primaryImporter
        Source source = this.getLookupCandidates(primaryImporter, lookupObject, wildcards);
        
        List<String> sortableAttributes = new ArrayList<>();
        sortableAttributes.addAll(matcher.getAttributes());
        
        // setup dynamic selectivity computation for sorting
        setSelectivities(source);
        matcher.prepareOrder();
        matcher.setDecisionModel(decisionModel);
        
        // with wildcards: disable the quick filter and compare every candidate
        if (wildcards) {
            Iterator<String> attributeIterator = this.matcher.getSubMatchers().keySet().iterator();
            while (attributeIterator.hasNext()) {
                String attribute = attributeIterator.next();
                if (this.matcher.getSubMatcher(attribute) instanceof StringMatcherII) {
                    ((StringMatcherII)matcher.getSubMatchers().get(attribute)).setQuickFilter(false);
                }
            }
        
            for (int i = 0; i < source.getListOfObjects().size(); i++) {
                ComplexObject o = source.getListOfObjects().get(i);
                Ptv ptv = matcher.compare(o, lookupObject);
                if (decisionModel.isTrue(ptv) || (matcher.getDecisionMode() == 2 && decisionModel.isUnknown(ptv))) {
                    listOfCouples.add(new ObjectCouple<>(o, lookupObject, ptv));
                }
            }
        } else {
        
        // for each sortable attribute...
        for (int i = 0; i < sortableAttributes.size(); i++) {
            String sortAttribute = sortableAttributes.get(i);
            System.out.println("Message from " + ApproxTrunkSortOptimizer.class + ": sort-lookup by " + sortAttribute);

            // ...sort-lookup
            sortLookup(source, lookupObject, sortAttribute, listOfCouples);
        }
        }
    }
    
    /**
     * Find the attributes that can be used for deduplication/link/lookup by sorting or return the empty list.
     * An attribute (the current implementation uses "attribute-level" granularity) is valid if
     * the reduction factor of the block division is larger than the preset reduction factor.
     * If every record has unique values for the attribute, this attribute must be used for sorting.
     * 
     * If the trunk size is too small, this might give a few wrong results. 
     * This can be checked by verifying that no value occurs more often than the trunk size.
     * 
     * @param importer the importer to get the source to deduplicate from
     * @param stmt the JDBC statement, open connection to the database
     * @return A list of the attributes that can be used for sort comparison
     */
    protected List<String> findSortableAttributes(SourceObjectImporter importer, Statement stmt) {
        Iterator<String> attributeIterator = matcher.getAttributes().iterator();
        List<String> sortableAttributes = new ArrayList<>();
        final HashMap<String, Long> costMapping = new HashMap<>();
        
        // for each attribute in the complex object matcher
        while (attributeIterator.hasNext()) {
            String attribute = attributeIterator.next();
            // calculate block division 
            try {
                boolean validFlag;
                if (trunkSize == -1) {
                    validFlag = true;
                } else {
                    validFlag = validate(importer, attribute, stmt);
                }

                // validity: validate not required or no value occurs in more than trunkSize records
                if (validFlag) {

                    long cost = this.getCost(importer, attribute, stmt);
                    long sizeOfSource = this.getSizeOfSource(importer, stmt);

                    // if the attribute has unique values or its reduction factor exceeds the preset reduction factor
                    if (cost == 0 || (sizeOfSource * (sizeOfSource - 1) / 2) / cost > reductionFactor) {
                        // add to list of sortable attributes
                        sortableAttributes.add(attribute);
                        costMapping.put(attribute, cost);
                    }
                } else {
                    System.out.println("Warning at " + ApproxTrunkSortOptimizer.class + ": trunk size too small for attribute " + attribute);
                }
            } catch (SQLException ex) {
                Logger.getLogger(ApproxTrunkSortOptimizer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // sort on the cost label
        Collections.sort(sortableAttributes, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return costMapping.get(o1).compareTo(costMapping.get(o2));
            }
        });

        return sortableAttributes;
    }

    private Source getNextSource(SourceObjectImporter importer, String sortAttribute, Object value) {
        String strValue = codeGenerator.stringValue(value, false);
        Query original = importer.getQuery();
        Query copy = new Query(original);

        copy.setOrder(sortAttribute.concat(" ASC"));
        if (copy.getWhere() != null && !copy.getWhere().isEmpty()) {
            copy.setWhere("(" + copy.getWhere() + ") AND " + sortAttribute + " IS NOT NULL");
        } else {
            copy.setWhere(sortAttribute + " IS NOT NULL");
        }
        
        if (value != null) {
            if (copy.getWhere() != null && !copy.getWhere().isEmpty()) {
                copy.setWhere(copy.getWhere().concat(" AND " + sortAttribute + " > " + strValue));
            } else {
                copy.setWhere(sortAttribute + " > " + strValue);
            }
        }
        
        // generate the vendor-specific trunk limit clause
        if (importer.getBinder().getConnectionInfo().getVendor().equals("MySQL") || 
                importer.getBinder().getConnectionInfo().getVendor().equals("PostGreSQL")) {
            copy.setLimit("" + trunkSize);
        } else if (importer.getBinder().getConnectionInfo().getVendor().equals("SQLServer")) {
            copy.setSelect("TOP " + Long.toString(trunkSize) + " " + copy.getSelect());
        } else if (importer.getBinder().getConnectionInfo().getVendor().equals("Oracle")) {
            String subquery = "(" + copy.toString() + ")";
            copy.setSelect("*");
            copy.setFrom(subquery);
            copy.setWhere("ROWNUM <= " + trunkSize);
            copy.setGroup("");
            copy.setHaving("");
            copy.setLimit("");
            copy.setOrder("");
        }
        
        System.out.println(copy);
        importer.setQuery(copy);
        Source source = importer.cleanSource(importer.importSource());
        importer.setQuery(original);
        
        return source;
    }

    private Source getLookupCandidates(SourceObjectImporter importer, ComplexObject object, boolean wildcards) {
        Query original = importer.getQuery();
        Query copy = new Query(original);
        
        Iterator<String> matchAttributesIterator = matcher.getAttributes().iterator();
        String lookupWhere = "";
        
        while (matchAttributesIterator.hasNext()) {
            String matchAttribute = matchAttributesIterator.next();
            if (object.get(matchAttribute) != null) {
                String strValue = codeGenerator.stringValue(object.get(matchAttribute), wildcards);
                String operator = wildcards ? " LIKE " : " = ";
                if (!lookupWhere.isEmpty()) {
                    lookupWhere = lookupWhere.concat(" OR " + matchAttribute + operator + strValue);
                } else {
                    lookupWhere = matchAttribute + operator + strValue;
                }
            }
        }
        if (!lookupWhere.isEmpty()) {
            if (copy.getWhere() != null && !copy.getWhere().isEmpty()) {
                copy.setWhere("(" + copy.getWhere() + ") AND (" + lookupWhere + ")");
            } else {
                copy.setWhere(lookupWhere);
            }
        }
        
        System.out.println(copy);
        importer.setQuery(copy);
        Source source = importer.cleanSource(importer.importSource());
        importer.setQuery(original);
        
        return source;
    }
    

    private long countObjectsToImport(SourceObjectImporter importer, String sortAttribute, Statement stmt) throws SQLException {
        String queryString = "SELECT COUNT(*) count FROM " + importer.getQuery().getFrom() + " WHERE " + sortAttribute + " IS NOT NULL ";
        ResultSet resultSet = stmt.executeQuery(queryString);
        
        long numOfObjects = 0;
        if (resultSet.next()) {
            numOfObjects = resultSet.getLong("count");
        }
        resultSet.close();
        return numOfObjects;
    }

    private Set getReductionKeys(SourceObjectImporter importer, String sortAttribute, Object value, Statement stmt) throws SQLException {
        if (value == null) {
            return new HashSet();
        }
        String queryString = "SELECT " + primaryKey + " K FROM " + importer.getQuery().getFrom() + " WHERE " + sortAttribute + " = " + codeGenerator.stringValue(value, false);
        ResultSet resultSet = stmt.executeQuery(queryString);
        
        Object key;
        Set keys = new HashSet();
        while (resultSet.next()) {
            key = resultSet.getObject("K");
            key = DataConvertor.convert(key);
            keys.add(key);
        }
        resultSet.close();
        return keys;
    }

    private Object getValue(SourceObjectImporter importer, String attribute, Statement stmt, Object keyValue) throws SQLException {
        String queryString = "SELECT " + attribute + " FROM " + importer.getQuery().getFrom() + " WHERE " +  primaryKey + " = " + codeGenerator.stringValue(keyValue, false);
        ResultSet resultSet = stmt.executeQuery(queryString);
        
        Object value = null;
        while (resultSet.next()) {
            value = resultSet.getObject(attribute);
            value = DataConvertor.convert(value);
        }
        resultSet.close();
        return value;
    }

    private long getSizeOfSource(SourceObjectImporter importer, Statement stmt) throws SQLException {
        Query deepCopyQuery = new Query(importer.getQuery());
        deepCopyQuery.setSelect("COUNT(*) sizeOfSource");
        String queryString = deepCopyQuery.toString();
        try (ResultSet resultSet = stmt.executeQuery(queryString)) {
            long sizeOfSource = 0;
            while (resultSet.next()) {
                sizeOfSource = resultSet.getLong("sizeOfSource");
            }
            return sizeOfSource;
        }
    }

    private long getCost(SourceObjectImporter importer, String attribute, Statement stmt) throws SQLException {
        String queryString;
        queryString = "SELECT SUM(c) cost FROM (";
        queryString += "SELECT " + attribute + ", count(*) * (count(*)-1)/2 c ";
        queryString += "FROM " + importer.getQuery().getFrom() + " ";
        queryString += "WHERE " + attribute + " IS NOT NULL ";
        queryString += "GROUP BY " + attribute + ") alias";
        ResultSet resultSet = stmt.executeQuery(queryString);
        
        // number of comparisons within the blocks
        long cost = 0;
        while (resultSet.next()) {
            cost = resultSet.getLong("cost");
        }
        resultSet.close();
        return cost;
    }

    private boolean validate(SourceObjectImporter importer, String attribute, Statement stmt) throws SQLException {
        String queryString;
        queryString = "SELECT " + attribute + ", COUNT(*) FROM " + importer.getQuery().getFrom() + " WHERE " + attribute + " IS NOT NULL GROUP BY " + attribute + " HAVING COUNT(*) > " + trunkSize;
        ResultSet resultSet = stmt.executeQuery(queryString);
        boolean flag = true;
        if (resultSet.next()) {
            flag = false;
        }
        resultSet.close();
        return flag;
    }

    /**
     * @return the trunkSize
     */
    public long getTrunkSize() {
        return trunkSize;
    }

    /**
     * @param trunkSize the trunkSize to set
     */
    public void setTrunkSize(long trunkSize) {
        this.trunkSize = trunkSize;
    }
    
}
