package com.ws.wbem.server.adapters.ih.common;

import com.ws.wbem.client.adapter.common.TLSInfo;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * Base of the indication handlers: a handler delivers indications to the listener destination instances of its
 * class, through the destination object that it makes of their Destination property.
 */
public abstract class IndicationHandler
{
   public enum DeliveryStatus
   {
      SUCCESSFUL, UNSUCCESSFUL
   }

   protected final Logger mLogger = Logger.getLogger(getClass().getName());
   protected TLSInfo mTLSInfo;
   protected boolean mStarted;

   /**
    * @return the class of the listener destination instances that this handler delivers to.
    */
   public abstract String getClassName();

   /**
    * A null result means the destination cannot be used: handleIndication then answers
    * UNSUCCESSFUL without calling deliverIndication.
    */
   protected abstract Object getDestinationObject(String destinationValue);

   protected abstract DeliveryStatus deliverIndication(Object destinationObject, CIMInstance indication);

   public void initialize(ProviderHandle providerHandle)
   {
      // Until mStarted is set, handleIndication answers UNSUCCESSFUL for every indication.
      mStarted = false;
   }

   /**
    * Filters are not modelled: a started handler delivers each indication that it is handed.
    */
   public void start(CIMInstance indicationFilter)
   {
   }

   /**
    * Delivers the indication to the destination that the listener destination instance names, once the handler is
    * started.
    */
   public DeliveryStatus handleIndication(CIMInstance listenerDestination, CIMInstance indication)
   {
      // String.valueOf turns a missing Destination value into the text "null", so
      // getDestinationObject gets a string, never null.
      Object destination = mStarted ? getDestinationObject(String.valueOf(listenerDestination.getPropertyValue("Destination"))) : null;
      return null == destination ? DeliveryStatus.UNSUCCESSFUL : deliverIndication(destination, indication);
   }

   /**
    * Takes the TLS settings from the JVM's javax.net.ssl.keyStore, keyStorePassword and trustStore, and the cipher
    * suites from https.cipherSuites; none when no key store is set.
    */
   protected void refreshTLSInfo()
   {
      String keystore = System.getProperty("javax.net.ssl.keyStore");
      String ciphers = System.getProperty("https.cipherSuites");
      // Password and trust store may stay null. The cipher list is split on commas only and not
      // trimmed: "A, B" gives "A" and " B".
      mTLSInfo = null == keystore ? null : new TLSInfo(keystore, System.getProperty("javax.net.ssl.keyStorePassword"),
               System.getProperty("javax.net.ssl.trustStore"), null == ciphers ? null : ciphers.split(","));
   }
}
