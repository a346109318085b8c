package com.ws.wbem.client.adapter.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * A client that POSTs one request at a time to a URL over HTTP or HTTPS, with basic authorization when it is given
 * a subject. Subclasses give the default ports and path.
 */
public abstract class HTTPClient
{
   private URL mURL;
   private String mAuthorization;
   private SSLSocketFactory mSocketFactory;
   /**
    * Holds the current request's connection. Each connect replaces it, so a client serves one
    * request at a time.
    */
   private HttpURLConnection mConnection;

   /**
    * @return the port of a http URL that names none; "0" for the scheme's own.
    */
   protected abstract String getDefaultHTTPPort();

   /**
    * @return the port of a https URL that names none; "0" for the scheme's own.
    */
   protected abstract String getDefaultHTTPSPort();

   /**
    * @return the path of a URL that names none.
    */
   protected abstract String getProtocolPath();

   /**
    * Sets the client up for the URL: basic authorization from the subject's UserPrincipal and PasswordCredential,
    * and for https the key and trust stores (both opened with the password) and the cipher suites.
    */
   protected void initializeClient(URL url, Subject subject, String keystore, String password, String truststore, String[] ciphers)
            throws WBEMException
   {
      try
      {
         boolean secure = "https".equalsIgnoreCase(url.getProtocol());
         // A URL without a port takes the subclass's default. A default that isn't a number fails
         // as CIM_ERR_FAILED below.
         int port = -1 != url.getPort() ? url.getPort() : Integer.parseInt(secure ? getDefaultHTTPSPort() : getDefaultHTTPPort());
         mURL = new URL(url.getProtocol(), url.getHost(), 0 == port ? -1 : port, url.getFile().isEmpty() ? getProtocolPath() : url.getFile());
         if (null != subject)
         {
            // Every pair of principal and credential overwrites the header, so the last pair wins.
            // A subject lacking either leaves it null, and no Authorization header is sent.
            for (UserPrincipal user : subject.getPrincipals(UserPrincipal.class))
            {
               for (PasswordCredential credential : subject.getPrivateCredentials(PasswordCredential.class))
               {
                  // "user:password" is encoded as UTF-8 and then as Base64, as basic authorization
                  // requires.
                  String userAndPassword = user.getName() + ":" + new String(credential.getUserPassword());
                  mAuthorization = "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
               }
            }
         }
         if (secure)
         {
            // One password opens the key store, its keys and the trust store. A null password
            // opens them without one.
            char[] secret = null == password ? null : password.toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(null == keystore ? null : KeyStore.getInstance(new File(keystore), secret), secret);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With no truststore, the factory falls back to the JDK's default trust store.
            trust.init(null == truststore ? null : KeyStore.getInstance(new File(truststore), secret));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            // Without ciphers, the context's own factory and its default suites are used.
            mSocketFactory = null == ciphers ? context.getSocketFactory() : new CipherSocketFactory(context.getSocketFactory(), ciphers);
         }
      }
      catch (IOException | GeneralSecurityException | NumberFormatException e)
      {
         // Bad stores, passwords, algorithms or default ports all surface as CIM_ERR_FAILED, with
         // the cause kept.
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot set up a client for " + url + ": " + e.getMessage(), e);
      }
   }

   /**
    * Opens a POST of the content type; it is sent with the first write to getOutputStream.
    *
    * @param contentLength the length of the body; null sends it chunked.
    */
   public void connect(String contentType, Long contentLength) throws IOException
   {
      mConnection = (HttpURLConnection) mURL.openConnection();
      // The factory is set only for https, and only then does the URL open an HttpsURLConnection,
      // so the cast holds.
      if (null != mSocketFactory)
      {
         ((HttpsURLConnection) mConnection).setSSLSocketFactory(mSocketFactory);
      }
      mConnection.setRequestMethod("POST");
      mConnection.setDoOutput(true);
      if (null == contentLength)
      {
         // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
         mConnection.setChunkedStreamingMode(0);
      }
      else
      {
         // The body written must be exactly this many bytes.
         mConnection.setFixedLengthStreamingMode(contentLength);
      }
      // Request headers, here and in addHeader, must be set before the first write, which sends
      // the request.
      mConnection.setRequestProperty("Content-Type", contentType);
      if (null != mAuthorization)
      {
         mConnection.setRequestProperty("Authorization", mAuthorization);
      }
   }

   public void addHeader(String name, String value)
   {
      // Valid only after connect and before the first write to getOutputStream.
      mConnection.setRequestProperty(name, value);
   }

   public OutputStream getOutputStream() throws IOException
   {
      return mConnection.getOutputStream();
   }

   /**
    * @return the response's body; an IOException when the response's status is an HTTP error.
    */
   public InputStream getInputStream() throws IOException
   {
      return mConnection.getInputStream();
   }

   public void connectionDone()
   {
      // Does nothing before the first connect.
      if (null != mConnection)
      {
         mConnection.disconnect();
      }
   }

   /**
    * Makes the sockets of another factory with only the given cipher suites enabled.
    */
   private static class CipherSocketFactory extends SSLSocketFactory
   {
      private final SSLSocketFactory mFactory;
      private final String[] mCiphers;

      CipherSocketFactory(SSLSocketFactory factory, String[] ciphers)
      {
         mFactory = factory;
         mCiphers = ciphers;
      }

      private Socket enable(Socket socket)
      {
         ((SSLSocket) socket).setEnabledCipherSuites(mCiphers);
         return socket;
      }

      @Override public String[] getDefaultCipherSuites()
      {
         // The given suites are reported as the defaults.
         return mCiphers;
      }

      @Override public String[] getSupportedCipherSuites()
      {
         return mFactory.getSupportedCipherSuites();
      }

      @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
      {
         return enable(mFactory.createSocket(socket, host, port, autoClose));
      }

      @Override public Socket createSocket(String host, int port) throws IOException
      {
         return enable(mFactory.createSocket(host, port));
      }

      @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
      {
         return enable(mFactory.createSocket(host, port, localHost, localPort));
      }

      @Override public Socket createSocket(InetAddress host, int port) throws IOException
      {
         return enable(mFactory.createSocket(host, port));
      }

      @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
      {
         return enable(mFactory.createSocket(address, port, localAddress, localPort));
      }
   }
}
