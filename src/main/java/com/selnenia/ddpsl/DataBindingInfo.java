/*
 * Declares no members and has no behavior of its own.
 */
package com.selnenia.ddpsl;

public class DataBindingInfo {

}
