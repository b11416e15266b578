/*
 * Stand-in for the document engine's hyperlink hook: the engine hands a tapped link's URL to the
 * host instead of opening it.
 */
package com.privenex.sdk;

public interface IUserHyperLink {
    void setHyperlinkInfo(String url);
}
