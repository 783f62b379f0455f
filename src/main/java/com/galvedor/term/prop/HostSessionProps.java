/*
 * Moves queued messages between this side and its peer through the property mechanism. add stores
 * the bytes of an outgoing transaction and flags the property as changed; when the framework later
 * calls appendPropValue, the pre-send listeners run first, then every queued byte array is written
 * and the queue is cleared. initializeValue reads incoming nested transactions into a receive
 * queue, which get drains oldest first. Both queues are guarded by this object's monitor, and the
 * property's value is a plain Object set at construction and passed through unchanged.
 */
package com.galvedor.term.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.ArrayList;

public class HostSessionProps extends GProp<Object>{
   /**
    * Several T_ codes share one value (T_CHAR and T_SIZE are both 0x01), so a code alone cannot
    * tell them apart.
    */
   public static final int T_VK = 0x00;
   public static final int T_CHAR = 0x01;
   public static final int T_SIZE = 0x01;
   public static final int T_CURSOR = 0x02;
   public static final int T_RESET = 0x02;
   public static final int T_CURSOR2 = 0x03;
   public static final int T_SCREEN = 0x04;
   public static final int T_CLIPBOARD = 0x04;
   public static final int T_MARK = 0x05;
   public static final int T_KEY = 0x05;
   public static final int T_FONTS = 0x06;
   public static final int T_CLIENTINPUT = 0x06;
   public static final int T_LFE_CHAR = 0x07;
   public static final int T_PRTWIN = 0x09;
   public static final int T_CLIENTSCREEN = 0x0B;
   public static final int T_FLUSH = 0x0C;
   public static final int T_ACCEPT = 0x0D;
   public static final int T_ALLOWEDCHARS = 0x0E;
   public static final int T_ERRORSTATE = 0x0F;
   public static final int T_CLEARTYPEAH_NOEDIT = 0x10;
   public static final int T_CLEARTYPEAH = 0x11;
   public static final int T_STATE = 0x63;
   public static final int T_ALARM = 0x61;
   public static final int T_FIELDS_POPUPS = 0x60;
   public static final int T_CLEAR = 0x5F;
   
   public static final int M_REMOVE = 0;
   public static final int M_SELALL = 1;
   public static final int M_GET = 2;
   
   private ArrayList<ReadTransaction> rxbuf = new ArrayList<>();
   private ArrayList<byte[]> txbuf = new ArrayList<>();
   private ArrayList<IPreSendHostSessionProps> preSendListeners = new ArrayList<>();


   public HostSessionProps() {
      super();
      super.setPropValueIncognito(new Object());
   }

   public HostSessionProps(final Atom name) {
      super(name);
      super.setPropValueIncognito(new Object());
   }
   
   
   @Override
   public HostSessionProps clone() throws CloneNotSupportedException {
      final HostSessionProps p = (HostSessionProps)super.clone();
      // Gives the copy empty queues and no listeners of its own, rather than the original's lists.
      p.rxbuf = new ArrayList<>();
      p.txbuf = new ArrayList<>();
      p.preSendListeners = new ArrayList<>();
      return p;
   }
   
   
   /**
    * Accepts any value, since the value is never inspected.
    */
   @Override
   public void validatePropType(Object newValue) throws PropTypeException {}

   @Override
   public Class<?>[] getValueClasses() {
      return new Class[] { Object.class };
   }

   @Override
   protected Object getPropValue0(Object tmp, int version) {
      return tmp;
   }

   @Override
   protected Object toNativeValue0(Object value, int version) {
      return value;
   }   
   
   
   public void addPreSendListener(final IPreSendHostSessionProps h) {
      if (!preSendListeners.contains(h)) preSendListeners.add(h);
   }
   
   public void removePreSendListener(final IPreSendHostSessionProps h) {
      preSendListeners.remove(h);
   }

   
   public void flagEvent() {
      notifyChanged(null);
   }
   
   
   /**
    * A null manager means a local change, so the property is marked changed first; a change that
    * arrived through a read carries its manager in the event instead.
    */
   private void notifyChanged(PropMgr propMgr) {
      if (propMgr == null) setChanged();
      onEvent(propMgr != null ? new PropValueEvent(this, this, this, propMgr) : new PropValueEvent(this, this, this));
   }

   
   @Override
   protected void appendPropValue(PropMgr owner, SendTransaction tran, Object value) {
      // Listeners run before the lock is taken, so they can still queue data with add and have it
      // go out in this same send.
      for (final IPreSendHostSessionProps h : preSendListeners) h.onPreSend(this);
      synchronized (this) {
         // Wire layout is a count followed by each byte array; two queued arrays give a count of
         // 2, then both arrays, and leave the queue empty. The value argument is ignored.
         tran.appendUnsigned(txbuf.size());
         for (final byte[] data : txbuf) tran.append(data);
         txbuf.clear();
      }
   }

   
   @Override
   public boolean initializeValue(PropMgr propMgr, ReadTransaction tran) throws PropException {
      // A count of zero returns false and fires no event; a count of 3 appends three nested
      // transactions and then fires a single change event.
      int count = tran.readUnsigned();
      final boolean updated = count > 0;
      if (updated) {
         synchronized (this) {
            while (count-- > 0) {
               rxbuf.add(tran.readTransaction());
            }
         }
         notifyChanged(propMgr);
      }
      return updated;
   }

   
   public ReadTransaction get() {
      synchronized (this) {
         // First in, first out; returns null when nothing is waiting.
         return rxbuf.isEmpty() ? null : rxbuf.remove(0);
      }
   }
   
   public void add(final SendTransaction tran) {
      synchronized (this) { txbuf.add(tran.getData()); }
      // The change is flagged outside the lock, after the bytes are already queued.
      flagEvent();
   }
}
