/*
 * Mutable holder of two public strings, family and OS version, both null until assigned.
 */
package com.galretia.utils;

public class IPodIPhone
{
   public String family;
   public String osVersion;
   
   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return "family = " + family + "OS version = " + osVersion;
   }
}
