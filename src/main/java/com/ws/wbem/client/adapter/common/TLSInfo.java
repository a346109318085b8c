package com.ws.wbem.client.adapter.common;

/**
 * The TLS settings of a client: its key store and the password of both stores, its trust store and the cipher
 * suites it may use (null: the default ones).
 */
public class TLSInfo
{
   private final String mKeystoreFile;
   private final String mKeystorePassword;
   private final String mTruststoreFile;
   private final String[] mCiphers;

   /**
    * The ciphers array is held as given, not copied, so the caller's later changes to it show
    * through. Null fields mean no store or the default suites.
    */
   public TLSInfo(String keystoreFile, String keystorePassword, String truststoreFile, String[] ciphers)
   {
      mKeystoreFile = keystoreFile;
      mKeystorePassword = keystorePassword;
      mTruststoreFile = truststoreFile;
      mCiphers = ciphers;
   }

   public String getKeystoreFile()
   {
      return mKeystoreFile;
   }

   public String getKeystorePassword()
   {
      return mKeystorePassword;
   }

   public String getTruststoreFile()
   {
      return mTruststoreFile;
   }

   public String[] getCiphers()
   {
      return mCiphers;
   }
}
