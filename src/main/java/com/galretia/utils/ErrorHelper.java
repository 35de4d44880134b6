/*
 * Translates a numeric result code into one of the INDIV_ERROR_* category keys, then turns a
 * category key into localized text. getIndividualizationError compares the code against the
 * private int constants in an if/else chain. Each constant appears in exactly one branch and all
 * values differ, so the branch order does not change the outcome. getMessage maps a category key
 * through the static messages table to a message key and asks LocaleMessageManager for the text,
 * so the first method's result can be fed straight into the second.
 */
package com.galretia.utils;

import java.util.HashMap;

public final class ErrorHelper
{

   /**
    * These codes are negative ints, and comparing them with the long parameter widens them with
    * sign extension. A caller must therefore pass the signed 32-bit value, e.g. -2146685214 rather
    * than its unsigned reading 2148282082, or no branch matches.
    */
   private static final int ERROR_INTERNET_CANNOT_CONNECT = -2146685187;
   private static final int ERROR_INTERNET_CONNECTION_ABORTED = -2146685186;
   private static final int ERROR_INTERNET_CONNECTION_RESET = -2146685185;
   private static final int NS_E_WMP_SERVER_INACCESSIBLE = -1072885352;
   private static final int NS_E_SERVER_UNAVAILABLE = -1072877850;
   private static final int NS_E_SERVER_ACCESSDENIED = -1072877829;
   private static final int NS_E_PROXY_TIMEOUT = -1072877851;
   private static final int NS_E_OFFLINE_MODE = -1072886838;
   private static final int NS_E_ERROR_FROM_PROXY = -1072877852;
   private static final int NS_E_DRM_INDIVIDUALIZING = -1072879828;

   private static final int ERROR_DIRECTORY = -2147024629;
   private static final int ERROR_FILE_CORRUPT = -2147023504;
   private static final int ERROR_INTERNET_NAME_NOT_RESOLVED = -2146685209;
   private static final int ERROR_INTERNET_TIMEOUT = -2146685214;
   private static final int ERROR_INTERNET_INVALID_CA = -2146685171;
   private static final int ERROR_INTERNET_OPERATION_CANCELLED = -2146685199;
   private static final int ERROR_INTERNET_SEC_CERT_DATE_INVALID = -2146685179;
   private static final int ERROR_INTERNET_SEC_CERT_REV_FAILED = -2146685159;
   private static final int ERROR_INVALID_ACCESS = -2147024884;
   private static final int NS_E_DRM_ALREADY_INDIVIDUALIZED = -1072879831;
   private static final int NS_E_DRM_BUSY = -1072879551;
   private static final int NS_E_DRM_CHECKPOINT_FAILED = -1072879745;
   private static final int NS_E_DRM_CLINET_CODE_EXPIRED = -1072879545;
   private static final int NS_E_DRM_ENUM_LICENSE_FAILED = -1072879845;
   private static final int NS_E_DRM_ERROR_BAD_NET_RESP = -1072879778;
   private static final int NS_E_DRM_INDIVIDUALIZATION_INCOMPLETE = -1072879796;
   private static final int NS_E_DRM_INVALID_APPLICATION = -1072879855;
   private static final int NS_E_DRM_INVALID_SECURESTORE_PASSWORD = -1072879791;
   private static final int NS_E_DRM_LICENSE_STORE_ERROR = -1072879854;
   private static final int NS_E_DRM_SECURE_STORE_ERROR = -1072879853;
   private static final int NS_E_DRM_SECURITY_COMPONENT_SIGNATURE_INVALID = -1072879776;
   private static final int NS_E_DRM_UNABLE_TO_INITIALIZE = -1072879843;
   private static final int NS_E_INSUFFICIENT_DATA = -1072889654;

   private static final int TRUST_E_CERT_SIGNATURE = -2146869244;

   /**
    * Category keys returned by getIndividualizationError; INDIV_ERROR_NONE is the only one with no
    * entry in messages. getIndividualizationError never returns CANCEL, DLL or JAVA_EXCEPTION, yet
    * getMessage still resolves them.
    */
   public static final String INDIV_ERROR_NONE = "INDIV_ERROR_NONE";
   public static final String INDIV_ERROR_CANCEL = "INDIV_ERROR_CANCEL";
   public static final String INDIV_ERROR_UNKNOWN = "INDIV_ERROR_UNKNOWN";
   public static final String INDIV_ERROR_DLL = "INDIV_ERROR_DLL";
   public static final String INDIV_ERROR_NETWORK = "INDIV_ERROR_NETWORK";
   public static final String INDIV_ERROR_PROXY = "INDIV_ERROR_PROXY";
   public static final String INDIV_ERROR_SERVER = "INDIV_ERROR_SERVER";
   public static final String INDIV_ERROR_TIMEOUT = "INDIV_ERROR_TIMEOUT";
   public static final String INDIV_ERROR_FAILURE = "INDIV_ERROR_FAILURE";
   public static final String INDIV_ERROR_JAVA_EXCEPTION = "INDIV_ERROR_JAVA_EXCEPTION";

   /**
    * Maps a category key to a localized message key; filled once by the static block below when
    * the class is initialized, and only read afterwards by getMessage.
    */
   private static HashMap<String, String> messages = new HashMap<String, String>();


   static
   {
      // UNKNOWN, FAILURE and JAVA_EXCEPTION share one message key, so the resulting text cannot
      // tell those three apart.
      messages.put(INDIV_ERROR_UNKNOWN, "$ui.IndividualizationError");
      messages.put(INDIV_ERROR_CANCEL, "$ui.CancelByUser");
      messages.put(INDIV_ERROR_DLL, "$ui.IndividualizationErrorDll");
      messages.put(INDIV_ERROR_NETWORK, "$ui.IndividualizationErrorNetwork");
      messages.put(INDIV_ERROR_PROXY, "$ui.IndividualizationErrorProxy");
      messages.put(INDIV_ERROR_SERVER, "$ui.IndividualizationErrorServer");
      messages.put(INDIV_ERROR_TIMEOUT, "$ui.IndividualizationErrorTimeout");
      messages.put(INDIV_ERROR_FAILURE, "$ui.IndividualizationError");
      messages.put(INDIV_ERROR_JAVA_EXCEPTION, "$ui.IndividualizationError");
   }


   /**
    * Constructeur prive pour empecher l'instanciation de la classe.
    */
   private ErrorHelper()
   {
      // Nothing to do here
   }

   /**
    * Takes the code as a long and always returns a category key, never null.
    */
   public static String getIndividualizationError(long hr)
   {
      // Fallback for any nonzero code that no branch below lists.
      String result = INDIV_ERROR_UNKNOWN;

      // Zero is the only code treated as success.
      if (hr == 0)
      {
         result = INDIV_ERROR_NONE;
      }

      else if (hr == ERROR_INTERNET_CANNOT_CONNECT || hr == ERROR_INTERNET_CONNECTION_ABORTED
            || hr == ERROR_INTERNET_CONNECTION_RESET || hr == NS_E_OFFLINE_MODE
            || hr == ERROR_INTERNET_NAME_NOT_RESOLVED)
      {
         result = INDIV_ERROR_NETWORK;
      }

      else if (hr == NS_E_WMP_SERVER_INACCESSIBLE || hr == NS_E_SERVER_UNAVAILABLE
            || hr == NS_E_SERVER_ACCESSDENIED)
      {
         result = INDIV_ERROR_SERVER;
      }

      else if (hr == NS_E_PROXY_TIMEOUT || hr == NS_E_ERROR_FROM_PROXY)
      {
         result = INDIV_ERROR_PROXY;
      }

      else if (hr == NS_E_DRM_INDIVIDUALIZING)
      {
         result = INDIV_ERROR_PROXY;
      }

      else if (hr == ERROR_INTERNET_TIMEOUT)
      {
         result = INDIV_ERROR_TIMEOUT;
      }

      else if (hr == ERROR_DIRECTORY)
      {
         result = INDIV_ERROR_FAILURE;
      }

      else if (hr == ERROR_INTERNET_INVALID_CA
            || hr == ERROR_INTERNET_OPERATION_CANCELLED
            || hr == ERROR_INTERNET_SEC_CERT_DATE_INVALID
            || hr == ERROR_INTERNET_SEC_CERT_REV_FAILED
            || hr == ERROR_INVALID_ACCESS
            || hr == TRUST_E_CERT_SIGNATURE)
      {
         result = INDIV_ERROR_FAILURE;
      }

      else if (hr == ERROR_FILE_CORRUPT ||
            hr == NS_E_DRM_ALREADY_INDIVIDUALIZED ||
            hr == NS_E_DRM_BUSY ||
            hr == NS_E_DRM_CHECKPOINT_FAILED ||
            hr == NS_E_DRM_CLINET_CODE_EXPIRED ||
            hr == NS_E_DRM_ENUM_LICENSE_FAILED ||
            hr == NS_E_DRM_ERROR_BAD_NET_RESP ||
            hr == NS_E_DRM_INDIVIDUALIZATION_INCOMPLETE ||
            hr == NS_E_DRM_INVALID_APPLICATION ||
            hr == NS_E_DRM_INVALID_SECURESTORE_PASSWORD ||
            hr == NS_E_DRM_LICENSE_STORE_ERROR ||
            hr == NS_E_DRM_SECURE_STORE_ERROR ||
            hr == NS_E_DRM_SECURITY_COMPONENT_SIGNATURE_INVALID ||
            hr == NS_E_DRM_UNABLE_TO_INITIALIZE ||
            hr == NS_E_INSUFFICIENT_DATA)
      {
         result = INDIV_ERROR_FAILURE;
      }


      // Example: hr = -2146685214 matches ERROR_INTERNET_TIMEOUT and returns INDIV_ERROR_TIMEOUT,
      // while hr = -1 matches no constant and returns INDIV_ERROR_UNKNOWN.
      return result;
   }

   /**
    * Resolves a category key to text in two steps: category key to message key via messages, then
    * a LocaleMessageManager lookup.
    */
   public static String getMessage(String key)
   {
      if (key == null)
      {
         // A null key asks for the bare "$ui." prefix instead of a specific message.
         return LocaleMessageManager.getInstance().getMessage("$ui.");
      }

      // msgKey is null for INDIV_ERROR_NONE or any unmapped key, and that null is passed on to
      // getMessage unchanged.
      String msgKey = messages.get(key);
      // An entry mapped to an empty string returns null without consulting the locale manager.
      if (msgKey != null && msgKey.length() == 0)
      {
         return null;
      }

      // Example: INDIV_ERROR_TIMEOUT looks up "$ui.IndividualizationErrorTimeout".
      return LocaleMessageManager.getInstance().getMessage(msgKey);
   }

}
