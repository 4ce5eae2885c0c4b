/*
 * Runs a queue of ETL jobs against one target database whose binder and jobs are read from the XML
 * elements "TargetBinder" and "Job". start() builds the target schema, opens one UTF8 connection
 * and one lookup fetcher, and passes these with the binder to each job in queue order. The
 * connection is shared by all jobs and closed once they finish or one throws.
 */
package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ETLProcess")
@XmlRootElement(name = "ETLProcess")

public class ETLProcess {

  @XmlElement(name = "Job")
  private LinkedList<ETLJob> jobQueue = new LinkedList<ETLJob>();
  @XmlElement(name = "TargetBinder")
  private DBBinder targetBinder;

  /**
   * Returns true only when a binder is set, the queue is non-empty and every job returns true; an
   * SQLException from a job or the connection is not caught and reaches the caller.
   */
  public boolean start() throws SQLException {
    if (targetBinder != null) {
      Schematizer schematizer = new Schematizer();
      try {
        Schema targetSchema = schematizer.schematize(targetBinder.getConnectionInfo());
        Connection targetConnection = targetBinder.getConnection("UTF8");
        try {
          ComplexObjectFetcher targetLookupFetcher = new ComplexObjectFetcher(targetBinder);

          if (jobQueue != null && !jobQueue.isEmpty()) {
            boolean succes = true;

            for (ETLJob job : jobQueue) {
              // The non-short-circuit &= lets later jobs still run after a failure, e.g. results
              // true, false, true give false overall.
              succes &= job.start(targetSchema, targetConnection, targetLookupFetcher, targetBinder);
            }

            return succes;
          } else {
            return false;
          }
        } finally {
          targetConnection.close();
        }

      } catch (MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
        // Only these checked exceptions become a false result with a message; the connection is
        // not opened when schematizing throws.
        System.err.println("ETL Process failed because target database could not be schematized.");
        return false;
      }

    } else {
      return false;
    }
  }

  public LinkedList<ETLJob> getJobQueue() {
    return jobQueue;
  }

  public void setJobQueue(LinkedList<ETLJob> jobQueue) {
    this.jobQueue = jobQueue;
  }

  public DBBinder getTargetBinder() {
    return targetBinder;
  }

  public void setTargetBinder(DBBinder targetBinder) {
    this.targetBinder = targetBinder;
  }

  public void addJob(ETLJob job) {
    jobQueue.add(job);
  }

  /**
   * Unlike addJob, which appends, push puts the job at the head so it runs first.
   */
  public void pushJob(ETLJob job) {
    jobQueue.push(job);
  }

}
