package com.cydenex.datastore.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to search for a file located in a subdirectory
 * of given directory
 *
 * Returns a list of results
 */
public final class FileSearch {
    
    /**
     * Search for a filename in the given directory
     * 
     * @param directory the directory to start search
     * @param filename the filename to search
     * @return List of String absolute paths
     */
    public static List<String> search(File directory, String filename) {
        
        List<String> result = new ArrayList<String>();
                
        // A null start gives an empty list; a plain file is matched against the name itself,
        // ignoring case.
        if (directory != null) {
             
            if (directory.isDirectory()) {
                search(directory, filename, result);
            }
            else {
                if (directory.isFile()) {
                    if (directory.getName().equalsIgnoreCase(filename)) {
                        result.add(directory.getAbsoluteFile().toString());
                    } 
                }
            }
        }
        
        return result;
    }
    
    private static void search(File directory, String filename, List<String> result) {

        if (directory == null)
            return;

        if (directory.isDirectory() == false)
            return; // basecase

        if (directory.canRead() == false)
            return; // basecase

        // listFiles can return null on an I/O error even after canRead passes; such a directory
        // is skipped.
        File[] files = directory.listFiles();
        if (files == null)
            return; // basecase
        for (File temp : files) {
            // Recursion depth follows directory depth; symbolic links to a parent are followed and
            // can loop.
            if (temp.isDirectory()) {   // descend into subdirectory
                search(temp, filename, result);
            } else {    
                if (temp.isFile()) {
                   // Matching ignores case, so "A.txt" and "a.TXT" both count; results keep
                   // traversal order.
                   if (temp.getName().equalsIgnoreCase(filename)) {
                        if (result == null) {

                        } else {
                            result.add(temp.getAbsoluteFile().toString());
                        }
                    }
                } 
            }          
        }
    }
}
