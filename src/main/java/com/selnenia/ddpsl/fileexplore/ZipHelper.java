/*
 * Writes a list of files and folders into one ZIP archive through the SDK's protected output
 * stream, recursing into folders so each entry is named by its path from the listed item. zip
 * opens the stream and writes the top-level items, zipDirectory walks folder contents depth-first,
 * and zipFile copies one file's bytes through DgFileInputStream. When the first listed item is
 * remote, the finished archive is also copied to that item's parent folder.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.Context;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.files.SLFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipHelper {

	/**
	 * 16 KB, used both for the buffered streams and for the copy buffer.
	 */
	private static final int BUFFER_SIZE = 16384;
	
	/**
	 * Add the items in list to ZIP folder
	 */
    public static void zip(Context context, final List<SLFile> list, SLFile zipFile) throws IOException {
    	// A null or empty list returns without opening or creating the archive.
    	if(list == null || list.size() < 1) {
    		return;
    	}

    	// Only the first item decides whether the archive is copied to a remote parent.
    	SLFile root_file = new SLFile(list.get(0).getAbsolutePath());
    	boolean is_remote = root_file.isRemote();
    	
        ZipOutputStream zipStream = null;
        try {
            zipStream = new ZipOutputStream(new BufferedOutputStream(
            		     SdkUtils.openProtectedStreamForZip(zipFile.getAbsolutePath(), DgFileOutputStream.class, zipFile.isCloudEncryptionON()), BUFFER_SIZE));
            for(SLFile file : list) {
				if (file.isDirectory()) {
					// A name ending in "/" marks a folder in ZIP, so empty folders are kept.
					ZipEntry zipEntry = new ZipEntry(file.getName() + "/");
                    zipStream.putNextEntry(zipEntry);
                    zipDirectory(file, file.getName(), zipStream);
				} else {
					zipFile(file, zipStream, file.getName());
				}
            }
        } finally {
        	if(zipStream != null) {
        		// The nested finally closes the stream even if flush throws; closing writes the
        		// end of the archive.
        		try {
        			zipStream.flush();
        		} finally {
        			zipStream.close();
        		}
        	}
        } 
        
        //Copy the zip file to remote dir if in remote dir
        if(is_remote && zipFile.exists()){ 
        	root_file.getSLParent().copyFile(context, zipFile, null, null);
        }
    }

    /**
     * Method for directories
     */
	private static void zipDirectory(SLFile folder, String parentFolder, ZipOutputStream zipStream) throws IOException {
		List<SLFile> children = folder.getChildren();
        for (SLFile file : children) {
            if (file.isDirectory()) {
                // Entry names build up level by level, so a file two folders down is written as,
                // for example, "docs/img/a.png".
                ZipEntry entry = new ZipEntry(parentFolder + "/" + file.getName() + "/");
                zipStream.putNextEntry(entry);
                zipDirectory(file, parentFolder + "/" + file.getName(), zipStream);
            } else {
            	zipFile(file, zipStream, parentFolder + "/" + file.getName());
            }
        }
    }
    
	/**
	 * Method for file/ Leaf nodes
	 */
    private static void zipFile(SLFile file, ZipOutputStream zipStream, String parentFolder) throws IOException {
        BufferedInputStream inStream = null;
        try {
            // The third parameter holds the full entry name, not only the parent folder.
            ZipEntry zipEntry = new ZipEntry(parentFolder);
            zipStream.putNextEntry(zipEntry);
            inStream = new BufferedInputStream(new DgFileInputStream(file.getAbsolutePath()), BUFFER_SIZE);
            int count;
            byte buffer[] = new byte[BUFFER_SIZE];
            while ((count = inStream.read(buffer)) != -1) {
                zipStream.write(buffer, 0, count);
            }    
        } finally {
        	if (zipStream != null) {
        		// The entry is closed even if reading fails, and the input is then closed quietly.
        		zipStream.closeEntry();
    		}
            IOUtils.closeQuietly(inStream);
        }    
    }

}
