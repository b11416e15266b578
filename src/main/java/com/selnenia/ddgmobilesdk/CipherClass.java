package com.selnenia.ddgmobilesdk;

/**
 * This class is for cipher classes which will be registered with DDP SDK
 */
public class CipherClass {

    Class inputStreamClass;
    Class outputStreamClass;
    boolean isPairedCipher = true;

    public CipherClass(Class inputStreamClass, Class outputStreamClass) {
        this.inputStreamClass = inputStreamClass;
        this.outputStreamClass = outputStreamClass;
    }

    /**
     * Paired cipher - set to true if unwrap method is present for the same cipher object
     *
     * @param pairedCipher - boolean, set to true if unwrap() is present for this cipher
     */
    public void setPairedCipher(boolean pairedCipher) {
        isPairedCipher = pairedCipher;
    }
}
