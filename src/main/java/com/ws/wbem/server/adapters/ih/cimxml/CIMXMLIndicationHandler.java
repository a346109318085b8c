/*
 * Delivers CIM indications to listener destinations as CIM-XML ExportIndication requests over
 * HTTP. getDestinationObject turns a listener's Destination string into a URL. deliverIndication
 * opens an IndicationHTTPClient to that URL with a fixed guest subject and the current TLS
 * settings, adds the export headers, streams the XML message from writeIndicationToStream and then
 * fetches the response. TLS settings are cleared by initialize, and until they are set again
 * clients are built without keystore, truststore or ciphers. Failures inside a delivery attempt
 * are logged and reported as UNSUCCESSFUL.
 */
package com.ws.wbem.server.adapters.ih.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsWriter;
import com.ws.wbem.client.adapter.common.HTTPClient;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.server.adapters.ih.common.IndicationHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CIMXMLIndicationHandler extends IndicationHandler
{
   private static final String defaultScheme = "http";
   private static final String GUEST = "guest";
   /**
    * Guest identity built once in the constructor and shared by every client this handler creates.
    */
   private final Subject mSubject;

   /**
    * Gives the subject a user principal named guest and a password credential whose password is
    * also guest.
    */
   public CIMXMLIndicationHandler()
   {
      mSubject = new Subject();
      mSubject.getPrincipals().add(new UserPrincipal(GUEST));
      mSubject.getPrivateCredentials().add(new PasswordCredential(GUEST.toCharArray()));
   }

   /**
    * @return whether current indication has been delivered
    * successfully.
    */
   @Override protected DeliveryStatus deliverIndication(Object destinationObject, CIMInstance indication)
   {
      // Never changed, so every path that reaches the final return reports UNSUCCESSFUL; the only
      // success exit is inside the try.
      DeliveryStatus result = DeliveryStatus.UNSUCCESSFUL;
      // Expects the URL produced by getDestinationObject; the cast sits before the try, so its
      // exceptions are not handled by the catches below.
      URL url = (URL) destinationObject;
      IndicationHTTPClient client = null;
      try
      {
         client = new IndicationHTTPClient(url, mSubject, mTLSInfo);
         client.connect("application/xml", null);
         client.addHeader("CIMExport", "MethodRequest");
         client.addHeader("CIMExportMethod", "ExportIndication");
         OutputStream outputStream = client.getOutputStream();
         writeIndicationToStream(outputStream, indication);
         // The response stream is fetched but not read; only whether this call throws decides the
         // outcome.
         client.getInputStream();
         return DeliveryStatus.SUCCESSFUL; // write must have succeeded
      }
      catch (ConnectException e)
      {
         // ConnectException is a subclass of IOException, so its catch has to come first for Java
         // to accept both and for this more specific message to be used.
         Object[] logValues =
         {
                 url, e.getMessage(), indication
         };
         mLogger.log(Level.WARNING,
                 "Caught ConnectException trying to deliver indication to {0}: {1}.\nAttempted Indication was: {2}",
                 logValues);
      }
      catch (IOException e)
      {
         Object[] logValues =
         {
                 url, e.getMessage(), indication
         };
         mLogger.log(Level.WARNING,
                 "Caught IOException trying to deliver indication to {0}: {1}.\nAttempted Indication was: {2}",
                 logValues);
      }
      catch (Throwable e)
      {
         // Catches everything else, including XMLStreamException from the writer and WBEMException
         // from the client constructor, so nothing thrown inside the try leaves this method.
         Object[] logValues =
         {
                 url, e.getMessage(), indication
         };
         mLogger.log(Level.WARNING,
                 "Caught Exception trying to deliver indication to {0}: {1}.\nAttempted Indication was: {2}",
                 logValues);
      }
      finally
      {
         // Runs after the success return as well as after each catch; skipped only when the
         // constructor threw and client is still null.
         if (null != client) client.connectionDone();
      }
      return result;
   }

   /**
    * @return className of the associated destination instance.
    */
   @Override public String getClassName()
   {
      return "CIM_ListenerDestinationCIMXML";
   }

   /**
    * Gets the full IH specific destination object from the
    * destinationValue obtained from the listener instance.
    *
    * @param destinationValue the property value of the Destination
    * property of the listener instance subscribed to
    * @return full IH specific destination object. For CimXML, a URL.
    */
   @Override protected Object getDestinationObject(String destinationValue)
   {
      URL url = null;
      try
      {
         url = new URL(destinationValue);
      }
      catch (MalformedURLException e)
      {
         String val;
         if (destinationValue.startsWith("//"))
            val = defaultScheme + ":" + destinationValue;
         else
            val = defaultScheme + "://" + destinationValue;
         try
         {
            url = new URL(val);
         }
         catch (MalformedURLException e1)
         {
            // If even the prefixed form is malformed, the error is logged and null is returned.
            String message = "Cannot deliver event because \"Destination\" value of the listener instance is invalid: " + val;
            mLogger.log(Level.SEVERE, message);
         }
      }
      return url;
   }

   @Override public void initialize(ProviderHandle iProviderHandle)
   {
      super.initialize(iProviderHandle);
      // Clears the TLS settings that each new IndicationHTTPClient in deliverIndication reads;
      // with null it takes the plain initialization branch.
      mTLSInfo = null;
   }

   @Override public void start(CIMInstance indicationFilter)
   {
      super.start(indicationFilter);
      mStarted = true;
      refreshTLSInfo();
   }

   /**
    * Writes the nesting CIM, MESSAGE, SIMPLEEXPREQ, EXPMETHODCALL named ExportIndication, then
    * EXPPARAMVALUE named NewIndication holding the instance; the inner braces only mirror that
    * nesting.
    */
   private void writeIndicationToStream(OutputStream outputStream, CIMInstance instance) throws XMLStreamException
   {
      XMLOutputFactory factory = XMLOutputFactory.newInstance();

      XMLStreamWriter writer = factory.createXMLStreamWriter(outputStream);

      writer.writeStartDocument();
      {
         writer.writeStartElement("CIM");
         {
            writer.writeAttribute("CIMVERSION", "2.0");
            writer.writeAttribute("DTDVERSION", "2.0");

            writer.writeStartElement("MESSAGE");
            {
               // A new random UUID gives each message its own ID.
               writer.writeAttribute("ID", UUID.randomUUID().toString());
               writer.writeAttribute("PROTOCOLVERSION", "1.0");

               writer.writeStartElement("SIMPLEEXPREQ");
               {
                  writer.writeStartElement("EXPMETHODCALL");
                  {
                     writer.writeAttribute("NAME", "ExportIndication");

                     writer.writeStartElement("EXPPARAMVALUE");
                     {
                        writer.writeAttribute("NAME", "NewIndication");
                        {
                           CIMXMLElementsWriter.writeInstance(writer, instance);
                        }
                     }
                     // The five end calls close elements in reverse order of opening, so any added
                     // element needs its own matching end call.
                     writer.writeEndElement();
                  }
                  writer.writeEndElement();
               }
               writer.writeEndElement();
            }
            writer.writeEndElement();
         }
         writer.writeEndElement();
      }
      writer.writeEndDocument();
      writer.flush();
      // Under the StAX contract, closing the writer does not close the underlying output stream,
      // which stays with the client.
      writer.close();
   }

   /**
    * Inner client for one listener URL that picks a secure or plain setup from the given TLS
    * settings.
    */
   class IndicationHTTPClient extends HTTPClient
   {
      public IndicationHTTPClient(URL url, Subject subject, TLSInfo tlsInfo) throws WBEMException
      {
         // With TLS settings, keystore file, keystore password, truststore file and ciphers are
         // passed on; without them all four arguments are null.
         if (null != tlsInfo) // determine if this is secure
         {
            initializeClient(url,
                             subject,
                             tlsInfo.getKeystoreFile(),
                             tlsInfo.getKeystorePassword(),
                             tlsInfo.getTruststoreFile(),
                             tlsInfo.getCiphers());
         }
         else
         {
            initializeClient(url, subject, null, null, null, null);
         }
      }

      /**
       * Variant that passes null as the subject.
       */
      public IndicationHTTPClient(URL url, TLSInfo tlsInfo) throws WBEMException
      {
         this(url, null, tlsInfo);
      }

      /**
       * Both default ports are returned as the string "0", and the protocol path below as an empty
       * string.
       */
      @Override protected String getDefaultHTTPPort()
      {
         return Integer.toString(0);
      }

      @Override protected String getDefaultHTTPSPort()
      {
         return Integer.toString(0);
      }

      @Override protected String getProtocolPath()
      {
         return "";
      }
   }
}
