/* Stand-in for the platform class com.galvedor.prop.vs.VSActionTXProcess: one run of a VirtualSpace action (the plug-in only names the type). */
package com.galvedor.prop.vs;

public class VSActionTXProcess {
}
