/* Stand-in for the document engine (the engine is not in this project): the inline (selection) menu over a document; the stand-in shows none. */
package com.privenex.polarisoffice6.common.InlineMenu;

public class MainInlineMenu {
}
