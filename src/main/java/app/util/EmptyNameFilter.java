/*
 * Accepts a file name only when it matches an empty regular expression, and ignores the directory
 * argument.
 */
package app.util;

import java.io.File;
import java.io.FilenameFilter;

public final class EmptyNameFilter implements FilenameFilter{

    public EmptyNameFilter(){

    }

    @Override
    public boolean accept(File file, String fileName){
        return fileName.matches("");
    }
}
