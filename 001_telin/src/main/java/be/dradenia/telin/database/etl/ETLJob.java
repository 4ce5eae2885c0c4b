package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.data.TruncatedComplexObjectFetcher;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.transformator.ComplexObjectCleaner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ETL job comprises a fetcher, data cleaner and updater.
 * Basically it's a fully encapsulated ETL instruction.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ETLJob")
@XmlRootElement(name = "ETLJob")
public class ETLJob {

    /**
     * Name looked up in the target schema to get the signature the updater loads into.
     */
    @XmlAttribute
    private String targetTableName;

    @XmlElement(name = "SourceFetcher")
    private QueryComplexObjectFetcher sourceFetcher;

    @XmlElement(name = "Updater")
    private ETLUpdater updater;

    @XmlElement(name = "Cleaner")
    private ComplexObjectCleaner cleaner;

    /**
     * Result of the updater's most recent load call made by doJob.
     */
    private boolean lastLoadSucceeded;

    /**
     * Every job cleans by default, even without a Cleaner element; the setter can replace it.
     */
    public ETLJob() {
        cleaner = new ComplexObjectCleaner();
    }

    /**
     * The main code that starts the ETLJob
     * @param targetSchema - The full target schema.
     * @param targetConnection - The connection to the target.
     * @param targetLookupFetcher - The ComplexObjectFetcher used for looking up data
     * @param targetBinder - The binder that binds the target
     * @return Successful result
     * @throws SQLException - Forward SQL warnings
     */
    public boolean start(Schema targetSchema, Connection targetConnection, ComplexObjectFetcher targetLookupFetcher, DBBinder targetBinder) throws SQLException {
        boolean success = true;
        // A truncated fetcher is drained chunk by chunk. Each chunk is cleaned and loaded
        // separately, so the updater runs its prepare and lookups again per chunk. Only fetch is
        // called inside the loop, so it ends only once hasMoreTruncations turns false after
        // fetches.
        if (sourceFetcher instanceof TruncatedComplexObjectFetcher) {
            TruncatedComplexObjectFetcher truncatedFetcher = (TruncatedComplexObjectFetcher) sourceFetcher;
            while (truncatedFetcher.hasMoreTruncations()) {
                doJob(sourceFetcher.fetch(), targetSchema.get(targetTableName), targetConnection, targetLookupFetcher, targetBinder);
                success &= lastLoadSucceeded;
            }
        } else {
            doJob(sourceFetcher.fetch(), targetSchema.get(targetTableName), targetConnection, targetLookupFetcher, targetBinder);
            success &= lastLoadSucceeded;
        }
        // True only if every load call of the updater succeeded.
        return success;
    }

    /**
     * The code containing the data cleaner and updater.
     * @param listOfObjects - The source records
     * @param targetSignature - The signature of the target table
     * @param targetConnection - The connection to the target
     * @param targetLookupFetcher - The lookup fetcher
     * @param targetBinder - The binder of the target
     * @throws SQLException
     */
    private void doJob(ArrayList<ComplexObject> listOfObjects, Signature targetSignature, Connection targetConnection, ComplexObjectFetcher targetLookupFetcher, DBBinder targetBinder) throws SQLException {
        // The cleaned list replaces the fetched one, so the updater only ever sees cleaned
        // records.
        listOfObjects = cleaner.clean(listOfObjects);
        lastLoadSucceeded = updater.load(targetSignature, listOfObjects, targetConnection, targetLookupFetcher, targetBinder);
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public QueryComplexObjectFetcher getSourceFetcher() {
        return sourceFetcher;
    }

    public void setSourceFetcher(QueryComplexObjectFetcher objectFetcher) {
        this.sourceFetcher = objectFetcher;
    }

    public ETLUpdater getUpdater() {
        return updater;
    }

    public void setUpdater(ETLUpdater updater) {
        this.updater = updater;
    }

    public ComplexObjectCleaner getCleaner() {
        return cleaner;
    }

    public void setCleaner(ComplexObjectCleaner cleaner) {
        this.cleaner = cleaner;
    }
}
