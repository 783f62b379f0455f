package com.galvedor.term.prop;

/**
 * Called before the queued host session data is sent, so that more data can be added to it.
 */
public interface IPreSendHostSessionProps {
   void onPreSend(HostSessionProps props);
}
