/*
 * Rebuilds jaxb.index by scanning the compiled class files, loading each one by name, and listing
 * those that have XmlType or XmlRootElement but not IgnoreOnUpdate. main calls find, which walks
 * the directory tree recursively and builds package names from directory names. getClasses loads
 * the classes in one directory, and getSubDirectories supplies the next folders to visit.
 */
package be.dradenia.telin.xmlbinding;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rebuilds jaxb.index from the compiled classes. Both paths are relative to the working directory,
 * so run this from 001_telin after a build.
 */
public class IndexUpdate {

	public static void main(String args[]) throws ClassNotFoundException, IOException {
		File indexfile = new File("src/main/resources/be/dradenia/telin/jaxb.index");
		File root = new File("target/classes/be/dradenia/telin");
		ArrayList<Class> classes = new ArrayList<Class>();
		// Every class is collected before any writing begins, so the index reflects the whole tree
		// at once.
		find(root, classes, "be.dradenia.telin");
		// FileWriter truncates the existing index, so entries not found again in this scan are
		// dropped.
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(indexfile)));
		int added = 0;
		for (Class c : classes) {
			if (!c.isAnnotationPresent(IgnoreOnUpdate.class) && (c.isAnnotationPresent(XmlType.class) || c.isAnnotationPresent(XmlRootElement.class))) {
				// Entries are relative to the be.dradenia.telin package that holds the index file.
				// For example, be.dradenia.telin.xmlbinding.JAXBSet is written as xmlbinding.JAXBSet.
				writer.println(c.getName().replace("be.dradenia.telin.", ""));
				added++;
			}
		}
		// Closing flushes the buffered writer; without it, trailing entries could be lost.
		writer.flush(); writer.close();
		System.out.println("Number of class files: "+classes.size());
		System.out.println("Number of classes added to index file: "+added);
	}
	
	private static void find(File dir, List<Class> classes, String packageName) throws ClassNotFoundException {
	    classes.addAll(getClasses(dir, packageName));
	    File[] dirs = getSubDirectories(dir);
	    for (int i=0; i<dirs.length; i++) {
	    	// The package name grows by one segment per directory level; for example, the
	    	// xmlbinding folder under the root yields be.dradenia.telin.xmlbinding.
	    	find(dirs[i], classes, packageName.concat(".".concat(dirs[i].getName())));
	    }
	}

    private static List<Class> getClasses(File dir, String packageString) throws ClassNotFoundException {
        File[] classFiles = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.getName().endsWith(".class")) {
                    return true;
                }
                return false;
            }
        });
        List<Class> c = new ArrayList<Class>();
        for (int i = 0; i < classFiles.length; i++) {
            // The class must be on the system class path, or ClassNotFoundException ends the run
            // before the index is written.
            c.add(ClassLoader.getSystemClassLoader().loadClass(packageString + "." + classFiles[i].getName().replace(".class", "")));
        }
        return c;
    }

    private static File[] getSubDirectories(File dir) {
        File[] subDirectories = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        return subDirectories;
    }
}
