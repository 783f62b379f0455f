/*
 * Keeps a local reference to a RemoteHostSession as a property value that is never sent or
 * serialized: every transaction and element-string method throws InternalError, and the versioned
 * conversions throw IllegalArgumentException. setPropValue turns the checked PropException into an
 * InternalError, so callers need no checked handling, including the constructor that sets the
 * session.
 */
package com.galvedor.term.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;
import com.galvedor.term.remote.RemoteHostSession;

public class RemoteHostSessionProp extends GProp<RemoteHostSession>	{
   /**
    * One shared array, handed to every caller of getValueClasses.
    */
   private static final Class<?>[] valueClasses = new Class[] { RemoteHostSession.class };
   
   public RemoteHostSessionProp() {}
   
   public RemoteHostSessionProp(final Atom name) {
      super(name);
   }
   
   public RemoteHostSessionProp(final Atom name, final RemoteHostSession remoteHostSession) {
      super(name);
      setPropValue(remoteHostSession);
   }
   
   @Override
   public Class<?>[] getValueClasses() {
      return valueClasses;
   }

   @Override
   public boolean setPropValue(RemoteHostSession newValue) {
      try {
         return super.setPropValue(newValue);
      } catch (PropException e) {
         throw new InternalError(e.getMessage(), e);
      }
   }   

   @Override
   public void validatePropType(Object newValue) throws PropTypeException {
      // Null fails the instanceof test as well, so null is rejected too.
      if (!(newValue instanceof RemoteHostSession)) throw new PropTypeException(this, "newValue not RemoteHostSession");
   }

   /** Gets the reference to the remote host session. */
   public RemoteHostSession getRemoteHostSession() {
      return getPropValue();
   }
   
   @Override
   protected Object getPropValue0(Object tmp, int version) throws Exception {
      // Every version is rejected, because this value has no stored form to convert from.
      throw new IllegalArgumentException("invalid index: " + version);
   }

   @Override
   protected Object toNativeValue0(Object value, int version) throws Exception {
      throw new IllegalArgumentException("invalid index: " + version);
   }
   
   @Override
   protected void appendPropValue(PropMgr owner, SendTransaction transaction, Object value) {
      throw new InternalError("No transaction support");
   }

   @Override
   public boolean initializeValue(PropMgr propMgr, ReadTransaction transaction) {
      throw new InternalError("No transaction support");
   }

   
   @Override
   public Object fromElementString(String pseudoValueString) {
      throw new InternalError("No serialize support");
   }
   
   @Override
   public String toElementString(Object nativeValue) {
      throw new InternalError("No serialize support");
   }
   
   
}
