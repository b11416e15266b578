package com.selnenia.ddgmobilesdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.selnenia.ddgmobilesdk.data.DataRepository;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A unique SdkFileDescriptor is assigned to each open file.
 *  Includes i/o stream descriptors for the underlying file while
 *   it is open.
 *
 * The SdkFileDescriptor is Parcelable into an Intent - so it can be sent
 *  to other code such as the DDG Mobile Engine in order for the engine to be able to read/write
 *  from/to that open file.
 */
public class SdkFileDescriptor implements Parcelable
{
    /**
     * Creates descriptors from a parcel through the Parcel constructor.
     */
    public static final Creator<SdkFileDescriptor> CREATOR = new Creator<SdkFileDescriptor>()
    {
        @Override
        public SdkFileDescriptor createFromParcel(Parcel in) {
            return new SdkFileDescriptor(in);
        }

        @Override
        public SdkFileDescriptor[] newArray(int size) {
            return new SdkFileDescriptor[size];
        }
    };

    // most of the class relies on finding the associated BaseFile from this key in the FileDescriptorMap
    private String mFileId;
    // name and path used when reading and writing the file
    private String mWriteFilePath = null;
    private String mReadFileName = null;

    /**
     * Fields are read in the same order writeToParcel writes them. Changing one order without the
     * other swaps the values.
     */
    protected SdkFileDescriptor(Parcel in)
    {
        mFileId = in.readString();
        mWriteFilePath = in.readString();
        mReadFileName = in.readString();
    }

    SdkFileDescriptor(String fileId)
    {
        mFileId = fileId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        // The order must match the Parcel constructor.
        parcel.writeString(mFileId);
        parcel.writeString(mWriteFilePath);
        parcel.writeString(mReadFileName);
    }

    /**
     * Null when the file id is no longer in FileDescriptorMap.
     */
    public InputStream getInputStream()
    {
        BaseFile baseFile = FileDescriptorMap.get(mFileId);
        return (baseFile == null) ? null : baseFile.inputStream;
    }

    BaseFile getBaseFile() { return FileDescriptorMap.get(mFileId); }

    String getFileId()
    {
        return mFileId;
    }

    /**
     * The logged-in user is the watermark only for NGDS files whose watermark is enabled per file
     * or by policy, otherwise the result is an empty string. The file id must still be mapped.
     */
    public String getWatermarkString()
    {
        BaseFile baseFile = FileDescriptorMap.get(getFileId());
        if (baseFile.isNgds) {
            if (baseFile.isWatermarkEnabled ||
                    SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled()) {
                return SdkSession.getLoggedInUser();
            }
        }
        return "";
    }

    /**
     * Used to get the file name, for example as a default file name when doing a Save As.
     * @return file name if existing, or null if no name exist.
     */
    public String getReadFileName() { return mReadFileName; }

    void setReadFileName(String fileName) { mReadFileName = fileName; }

    public String getWriteFilePath() { return mWriteFilePath; }

    void setWriteFilePath(String filePath) { mWriteFilePath = filePath; }

    /**
     * @param filesList for multiple files
     * @return List of Shared Users By Key LiveData ; Null if current Device has No network
     */
    public LiveData<List<UserPermissionEntity>> getLiveSharedUsers(List<SdkFileDescriptor> filesList)
    {
        // Offline gives null rather than an empty list, so callers must handle null separately.
        if (!SdkUtils.isNetworkAvailable()) {
            return null;
        }
        return DataRepository.getInstance().getLiveSharedUsers(getKeyIds(filesList));
    }

    /**
     * A null or empty list gives an empty result, and files with an empty key id are skipped.
     * Every descriptor must still have its BaseFile mapped.
     */
    private List<String> getKeyIds(List<SdkFileDescriptor> filesList) {
        List<String> keyIdsList = new ArrayList<>();
        if (filesList != null && filesList.size() > 0) {
            for (SdkFileDescriptor fileDescriptor : filesList) {
                String keyId = fileDescriptor.getBaseFile().keyId;
                if (!TextUtils.isEmpty(keyId)) {
                    keyIdsList.add(keyId);
                }
            }
        }
        return keyIdsList;
    }

    /**
     * @param filesList for multiple files
     * @return List of Shared Users By Key ; Null if current Device has No network
     */
    public List<UserPermissionEntity> fetchUsers(List<SdkFileDescriptor> filesList)
    {
        if (!SdkUtils.isNetworkAvailable()) {
            return null;
        }
        return DataRepository.getInstance().getUserForKey(getKeyIds(filesList));
    }

    /**
     * Pairs each error with every descriptor whose key id matches, ignoring case, so a key shared
     * by two files yields two entries. Returns null, not an empty list, when there are no errors.
     */
    private List<ErrorFileDescriptor> getErrorFileDescriptors(List<ErrorEntity> errorEntityList, List<SdkFileDescriptor> filesList) {
        List<ErrorFileDescriptor> errorFileDescriptorsList = null;
        if (errorEntityList != null && errorEntityList.size() > 0) {
            errorFileDescriptorsList = new ArrayList<>();
            for (int i = 0; i < errorEntityList.size(); i++) { //errs.
                for (int j = 0; j < filesList.size(); j++) { //descriptors
                    if (errorEntityList.get(i).getKeyId().equalsIgnoreCase(filesList.get(j).getBaseFile().keyId)) {
                        errorFileDescriptorsList.add(new ErrorFileDescriptor(errorEntityList.get(i), filesList.get(j)));
                    }
                }
            }
        }
        return errorFileDescriptorsList;
    }

    /**
     * Wraps this single descriptor so the list matching can be reused.
     */
    private List<ErrorFileDescriptor> getErrorFileDescriptors(List<ErrorEntity> errorEntityList, SdkFileDescriptor sdkFileDescriptor) {
        List<SdkFileDescriptor> descriptorList = new ArrayList<>();
        descriptorList.add(sdkFileDescriptor);
        return getErrorFileDescriptors(errorEntityList,descriptorList);
    }

    /**
     * @param filesList for multiple files
     * @return List of Group Users By Key ; Null if current Device has No network
     */
    public List<GroupPermissionEntity> fetchGroups(List<SdkFileDescriptor> filesList)
    {
        if (!SdkUtils.isNetworkAvailable()) {
            return null;
        }
        return DataRepository.getInstance().fetchGroups(getKeyIds(filesList));
    }

    /**
     * @param filesList for multiple files
     * @return List of Group Users By Key LiveData ; Null if current Device has No network
     */
    public LiveData<List<GroupPermissionEntity>> getGroups(List<SdkFileDescriptor> filesList)
    {
        if (!SdkUtils.isNetworkAvailable()) {
            return null;
        }
        return DataRepository.getInstance().getAllGroups(getKeyIds(filesList));
    }

    /**
     * Collects the pending user additions, user deletions and group changes, and nothing is sent
     * until save. Each setter replaces the earlier list rather than appending, and any list never
     * set is passed as null.
     */
    public class FilePermissionTransaction {
        private List<String> emailAddresses;
        private List<UserPermissionEntity> userPermissionEntityList;
        private List<GroupPermissionEntity> groupPermissionEntityList;

        private FilePermissionTransaction() {
        }

        public void addUsers(List<String> emailAddress) {
            this.emailAddresses = emailAddress;
        }

        public void deleteUsers(List<UserPermissionEntity> usersList) {
            this.userPermissionEntityList = usersList;
        }

        public void modifyGroupPermissions(List<GroupPermissionEntity> groupPermissions) {
            this.groupPermissionEntityList = groupPermissions;
        }

        public List<ErrorFileDescriptor> save() {
            String keyId = getBaseFile().keyId;
            List<String> keyIds = new ArrayList<>();
            // An empty key id sends an empty key list.
            if (!TextUtils.isEmpty(keyId)) {
                keyIds.add(keyId);
            }
            List<ErrorEntity> errorEntityList =
                    DataRepository.getInstance().updatePermissions(emailAddresses, userPermissionEntityList, groupPermissionEntityList, keyIds);
            return getErrorFileDescriptors(errorEntityList, SdkFileDescriptor.this);
        }

        /**
         * Applies the changes to the keys of the given descriptors instead of this one, and
         * matches the errors back to those descriptors.
         */
        public List<ErrorFileDescriptor> save(List<SdkFileDescriptor> sdkFileDescriptorList) {
            List<ErrorEntity> errorList = DataRepository.getInstance().
                    updatePermissions(emailAddresses, userPermissionEntityList, groupPermissionEntityList, getKeyIds(sdkFileDescriptorList));
            //match all entity errors to their file descriptors
            return getErrorFileDescriptors(errorList, sdkFileDescriptorList);
        }
    }

    /**
     * Each call starts a new transaction with no pending changes.
     */
    public FilePermissionTransaction beginPermissionTransaction() {
        return new FilePermissionTransaction();
    }

    public void close()
    {
    }
}
