package com.galretia.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class provides helper methods for HTTP.
 */
public final class HTTPUtils
{

   private HTTPUtils()
   {
      // Nothing to do here
   }


   /**
    * Return true if the specified HTTP status is a success status.
    * 
    * @param status The HTTP status
    * @return True if the specified HTTP status is a success status, false otherwise
    */
   public static boolean isHTTPStatusOK(int status)
   {
      // Accepts 200 through 207 inclusive; 208, 226 and every 3xx status count as failures.
      return (status >= 200 && status <= 207);
   }


   /**
    * Return true if the specified string could be interpreted as a valid URL.
    * 
    * @param url The URL to validate
    * @return True if the specified string could be interpreted as a valid URL, false otherwise.
    */
   public static boolean isValidURL(String url)
   {
      if (url == null || (url.indexOf("http://") != 0 && url.indexOf("https://") != 0))
      {
         return false;
      }

      URL u = null;
      try
      {
         u = new URL(url);
         if (u.getProtocol() == null)
         {
            return false;
         }
      }
      catch (MalformedURLException ex)
      {
         return false;
      }

      return true;
   }


   /**
    * Encode the specified string as a URL.
    * 
    * @param str The string to encode
    * @return The encoded string
    */
   public static String urlEncode(String str)
   {
      try
      {
         // URLEncoder produces form encoding, so a space becomes '+', not "%20". UTF-8 is always
         // available in Java, so the fallback that returns the input unchanged is not reached in
         // practice.
         return URLEncoder.encode(str, "UTF-8");
      }
      catch (UnsupportedEncodingException ex)
      {
         return str;
      }
   }


   /**
    * Decode the specified URL-encoded string.
    * 
    * @param str The URL-encoded string
    * @return The decoded string
    */
   public static String urlDecode(String str)
   {
      try
      {
         return URLDecoder.decode(str, "UTF-8");
      }
      catch (UnsupportedEncodingException ex)
      {
         return str;
      }
   }


   /**
    * Encode spaces in the specified string.
    * 
    * @param str The string to encode
    * @return The encoded string
    */
   public static String encodeURLSpaces(String str)
   {
      return str.replace(' ', '+');
   }


   /**
    * Encode the specified string.
    * 
    * @param str The string to encode
    * @return The encoded string
    */
   public static String encodeSpecific(String str)
   {
      return str.replace(' ', '_');
   }


   /**
    * Make the specified string secure.
    * 
    * @param str String to make secure
    * @return The secured string
    */
   public static String secureString(String str)
   {
      // Each of % ; , " & ? becomes a space and the length is preserved, e.g. "a&b?c" gives "a b
      // c".
      return str.replaceAll("[\\%;,\\\"\\&\\?]", " ");
   }

}
