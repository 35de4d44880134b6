package com.galretia.utils;

public final class ImageTools
{

   private static final String IMAGETOOLS = "dd-imgtools";

   private static final String IMAGETOOLS_DLL_VERSION = "IMAGETOOLSDLLRELEASE";

   /**
    * This declaration must stay above the static block. Static initializers run in text order, so
    * a later "= false" would overwrite the load result.
    */
   private static boolean loaded = false;


   private ImageTools()
   {
   }


   /**
    * Return true if the library was successfully loaded.
    * 
    * @return True if all required native libraries are successfully loaded, false otherwise.
    */
   public static boolean isLoaded()
   {
      return loaded;
   }

   static
   {
      try
      {
         // Set first so that every failure path below only has to clear it.
         loaded = true;

         System.loadLibrary(IMAGETOOLS);
         String dllVersion = win32GetDllVersion();
         // A library that reports a different version stays loaded in the JVM, but isLoaded
         // returns false, so the wrappers never call into it.
         if (dllVersion == null || !dllVersion.equals(IMAGETOOLS_DLL_VERSION))
         {
            loaded = false;
            MessageStack.getInstance().addText("WARNING: we are trying to link"
                  + " against the wrong version of Image Tools library!");
         }
      }
      catch (UnsatisfiedLinkError error)
      {
         loaded = false;
         error.printStackTrace();
      }
      catch (Exception e)
      {
         loaded = false;
         e.printStackTrace();
      }
   }


   /**
    * Get Windows DLL version
    * 
    * @return Windows DLL version
    */
   private native static String win32GetDllVersion();


   /**
    * Create a thumbnail for the specified image.
    * 
    * @param file The path to the image file to resize
    * @param result The path to the resized image file
    * @param size The pixel size; the width and height will be the same
    * @return true on success
    */
   private native static boolean win32CreateThumbnail(String file, String result, int size);


   /**
    * Create a thumbnail for the specified image.
    * 
    * @param file The path to the image file to resize
    * @param result The path to the resized image file
    * @param width The pixel width of the resized image
    * @param height The pixel height of the resized image
    * @return true on success
    */
   private native static boolean win32ScaleImage(String file, String result, int width, int height);


   /**
    * Create a thumbnail for the specified image.
    * 
    * @param file The path to the image file to resize
    * @param result The path to the resized image file
    * @param size The pixel size; the width and height will be the same
    * @return true on success
    */
   public static boolean createThumbnail(String file, String result, int size)
   {
      if (isLoaded())
      {
         try
         {
            // The library may load yet lack this entry point. That error is printed and false is
            // returned, the same result as when nothing was loaded.
            return win32CreateThumbnail(file, result, size);
         }
         catch (UnsatisfiedLinkError error)
         {
            error.printStackTrace();
         }
      }
      
      return false;
   }


   /**
    * Create a thumbnail for the specified image.
    * 
    * @param file The path to the image file to resize
    * @param result The path to the resized image file
    * @param width The pixel width of the resized image
    * @param height The pixel height of the resized image
    * @return true on success
    */
   public static boolean createThumbnail(String file, String result, int width, int height)
   {
      if (isLoaded())
      {
         try
         {
            // Non-square variant: width and height are passed to win32ScaleImage unchanged.
            return win32ScaleImage(file, result, width, height);
         }
         catch (UnsatisfiedLinkError error)
         {
            error.printStackTrace();
         }
      }
      
      return false;
   }

}
