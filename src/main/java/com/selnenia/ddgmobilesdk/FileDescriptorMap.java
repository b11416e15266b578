/*
 * Keeps a process-wide registry that maps random UUID strings to BaseFile objects, and gives
 * callers an SdkFileDescriptor holding only the UUID and a display name. get later resolves a
 * descriptor's UUID back to its file, and an unknown UUID yields null.
 */
package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class FileDescriptorMap {

    private static Map<String,BaseFile> sFileDescriptorMap = new HashMap<>();

    private static Map<String,BaseFile> getFileDescriptorMap() {
        if(sFileDescriptorMap == null){
            sFileDescriptorMap = new HashMap<>();
        }
        return sFileDescriptorMap;
    }

    static SdkFileDescriptor add(final BaseFile baseFile){
        String uuid = UUID.randomUUID().toString();
        getFileDescriptorMap().put(uuid,baseFile);
        SdkFileDescriptor sdkFileDescriptor = new SdkFileDescriptor(uuid);
        // Removes a trailing ".xen" only, case-sensitively: "/data/report.pdf.xen" becomes
        // "report.pdf", while "a.XEN" is left as is.
        String fileName = new File(baseFile.filePath).getName().replaceFirst("\\.xen$", "");
        sdkFileDescriptor.setReadFileName(fileName);
        return sdkFileDescriptor;
    }

    static List<SdkFileDescriptor> addAll(List<BaseFile> baseFiles){
        // Null or empty input yields null, not an empty list.
        if(baseFiles == null || baseFiles.size() <= 0){
            return null;
        }
        List<SdkFileDescriptor> sdkFileDescriptors = new ArrayList<>();
        for(BaseFile baseFile:baseFiles){
            SdkFileDescriptor sdkFileDescriptor = add(baseFile);
             sdkFileDescriptors.add(sdkFileDescriptor);
        }
        return sdkFileDescriptors;
    }

    static BaseFile get(String uuid){
        return getFileDescriptorMap().get(uuid);
    }
}
