/*
 * Declares an empty class with no fields or methods.
 */
package com.selnenia.ddpsl.web.history;

public class HistoryFragment {
}
