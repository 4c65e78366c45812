/*
 * Writes a header row and optional body rows to a delimited text file, ending each row with
 * _endline and separating fields with _endcol. Any _endcol found inside a field is swapped for an
 * alternative separator from getAlternativeSep, so it cannot split the field. The three-argument
 * createCSV uses the header length as the column count.
 */
package org.mirebex.util.file;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FileFormat {
    public static String _endline = ";";
    public static String _endcol = ",";
    /**
     * Candidate replacement separators, tried in order by getAlternativeSep.
     */
    private static String[] _othercolsep = {"-", ",",":"};
    
    /**
     * Returns the first candidate not equal to sep, so for the default "," this yields "-". It
     * throws only if every candidate equals sep.
     */
    public static String getAlternativeSep(String sep) throws IOException {
        for(String s: _othercolsep) {
            if(!s.equals(sep)) return s;
        }
        throw new IOException("Please specify a field separator char compatible with the content of the CSV file.");
    }
    
    public static void createCSV(String filename, String[] header, List<String[]> body)
    throws IOException {
        createCSV(filename, header, body, header.length);
    }
    
    /**
     * The cols value caps how many fields are written per row. Entries beyond the cols-th in an
     * array are dropped.
     */
    public static void createCSV(String filename, String[] header, List<String[]> body, int cols) 
    throws IOException {
    	FileIO.createParentDir(filename);
        FileWriter file = new FileWriter(filename);

        String alt = getAlternativeSep(_endcol);
        
        //write out header
        int remaining = cols;
        // The remaining counter skips the separator after the cols-th field, so a 3-column header
        // {"a","b","c"} becomes "a,b,c;" with no trailing comma. replaceAll treats _endcol as a
        // regular expression.
        for(String s: header) {
            file.append(s.replaceAll(_endcol, alt)); // column separators inside a field are replaced by the alternative separator
            remaining--;
            if(remaining==0) break;
            file.append(_endcol);
        }

        file.append(_endline);
        file.flush();

        // A null body writes only the header row.
        if(body!=null) {
            for(String[] arr: body) {
                remaining = cols;
                for(String s: arr) {
                    // A null cell becomes an empty field but still counts toward cols.
                    if(s!=null)
                        file.append(s.replaceAll(_endcol, alt));
                    else
                        file.append("");
                    remaining--;
                    if(remaining==0) break;
                    file.append(_endcol);
                }
                file.append(_endline);
            }

            file.flush();
        }
        file.close();
    }
}
