/*
 * Runs every ETL definition found in cfg/etl in four groups: files named dim_*.xml, then mva_*,
 * then bridge_*, then fact_*. Each file is unmarshalled by JAXB into an ETLProcess and started,
 * one after another.
 */
package be.dradenia.telin.tools.etl;

import be.dradenia.telin.database.etl.ETLProcess;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Main application code to run the ETL processes from the configuration files.
 *
 */
public class ETLMain {

    public static void main(String[] args) throws JAXBException, SQLException {
        JAXBContext jc = JAXBContext.newInstance("be.dradenia.telin");
        Unmarshaller u = jc.createUnmarshaller();

        File dir = new File("cfg/etl/");
        
        // Within a group, files run in listFiles order, which File does not guarantee to be
        // sorted.
        File[] dimFiles = loadFilesWithPrefix(dir, "dim_");
        File[] mvaFiles = loadFilesWithPrefix(dir, "mva_");
        File[] bridgeFiles = loadFilesWithPrefix(dir, "bridge_");
        File[] factFiles = loadFilesWithPrefix(dir, "fact_");
        
        run(dimFiles, u);
        run(mvaFiles, u);
        run(bridgeFiles, u);
        run(factFiles, u);
    }

    /**
     * The filter keeps only names that start with the prefix and end in .xml. listFiles returns
     * null when dir is not a readable directory.
     */
    public static File[] loadFilesWithPrefix(File dir, final String prefix) {
        File[] etlFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if(f.getName().endsWith(".xml") && f.getName().startsWith(prefix))
                    return true;
                else
                    return false;
            }
        });
        
        
        return etlFiles;
    }
    
    public static void run(File[] etlFiles, Unmarshaller u) throws  SQLException, JAXBException {
        for(File f : etlFiles) {
            ETLProcess etlProcess = (ETLProcess) u.unmarshal(f);
            System.out.println("Starting ETL process "+f.getName());
            etlProcess.start();
            // Requests a garbage collection between processes before the next definition is
            // loaded.
            System.gc();
            System.out.println("Finished ETL process "+f.getName());
        }
    }
    
    
}
