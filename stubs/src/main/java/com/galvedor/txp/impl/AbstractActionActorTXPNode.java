/* Stand-in for the platform class com.galvedor.txp.impl.AbstractActionActorTXPNode: one step of an action's transaction process (the plug-in only names the type). */
package com.galvedor.txp.impl;

public abstract class AbstractActionActorTXPNode<S> {
}
