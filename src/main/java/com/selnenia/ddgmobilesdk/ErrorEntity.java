/*
 * Holds one error reported for a key and translates two raw codes to SDK codes when read.
 */
package com.selnenia.ddgmobilesdk;

public class ErrorEntity {

    private String keyId;
    private int errorCode;
    private String errorMessage,userId,name,type,action;
    private int restrictions;

    public ErrorEntity(String keyId, int errorCode, String errorMessage, int restrictions, String userId, String name, String type, String action) {
        this.keyId = keyId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.restrictions = restrictions;
        this.userId = userId;
        this.name = name;
        this.type = type;
        this.action = action;
    }

    protected String getKeyId() {
        return keyId;
    }

    /**
     * Maps raw code 175 to 50009 and 705 to 50052; any other code, including 0, is returned
     * unchanged.
     */
    public int getErrorCode() {
        if(errorCode == 175){
            return 50009;
        }else if (errorCode == 705){
            return 50052;
        }
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
