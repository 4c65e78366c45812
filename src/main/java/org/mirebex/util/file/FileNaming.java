package org.mirebex.util.file;

import java.io.File;

import org.mirebex.util.file.exception.FileExistException;

public class FileNaming {

    /**
     * Find a file name that does not exist yet by appending "(n)" before the extension.
     * @param localFN
     * @param skip throw instead of renaming when the file exists
     * @return the free file name
     * @throws FileExistException
     */
    public static String getNewFileName(String localFN, boolean skip) throws FileExistException {
        int idx;
        int i=1;        
        String originalLocalFN = localFN;       
        File local = new File(originalLocalFN);
        
        while(local.exists()) {
            if(skip) {
                local = null;
                throw new FileExistException(originalLocalFN);                            
            }                                   
            
            i++;      
            // the first dot of the file name after its first character, as in a name without a folder
            idx = localFN.indexOf(".", localFN.lastIndexOf(File.separator) + 2);
            if(idx >0) {
                originalLocalFN = localFN.substring(0, idx)+"("+i+")"+localFN.substring(idx);
            } else {
                originalLocalFN = localFN + "(" +i+")";
            }
            local = new File(originalLocalFN);
        }   
        
        local = null;
        return originalLocalFN;
    }
    
    /**
     * Splits only on the platform separator; a separator at index 0 is ignored, and only the split
     * result is trimmed.
     */
    public static String getFileName(String localFilePath) {
        if(localFilePath==null) return null;
        
        int idx = localFilePath.lastIndexOf(File.separator);
        if(idx > 0)
            return localFilePath.substring(idx+1).trim();
        else
            return localFilePath;
    }

    /**
     * Without a dot after index 0, the whole path is returned rather than an empty string.
     */
    public static String getFileExt(String localFilePath) {
        if(localFilePath==null) return null;
        
        int idx = localFilePath.lastIndexOf(".");
        if(idx > 0)
            return localFilePath.substring(idx+1).trim();
        else
            return localFilePath;
    }

    public static File getFileDir(String localFilePath) {
        if(localFilePath==null) return null;

        File f = new File(localFilePath);
        // Null when the path has no parent component.
        return f.getParentFile();
    }    
}
