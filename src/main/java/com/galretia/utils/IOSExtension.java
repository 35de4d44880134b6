/*
 * Declares a CPU-identifier getter and registry reads and writes located by key, path segments and
 * value name.
 */
package com.galretia.utils;

import java.util.Vector;

public interface IOSExtension
{

   public abstract String getCPUID();

   public void writeRegistry(String key, Vector<String> pathName, String valueName, String value);

   public String readRegistry(String key, Vector<String> pathName, String valueName);

}
