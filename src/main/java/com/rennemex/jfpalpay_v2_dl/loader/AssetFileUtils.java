/*
 * Copies a resource packed under assets/ into a directory under a new name, creating the directory
 * first and never overwriting an existing file.
 */
package com.rennemex.jfpalpay_v2_dl.loader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetFileUtils {

   /**
    * Returns false when the target already exists or an I/O error occurs; it returns true only
    * after a full copy.
    */
   public static boolean copyAssetToFile(Context context, String file, String dest, String newName) {
      boolean ok = true;
      InputStream fis = null;
      FileOutputStream fos = null;
      File destDir = new File(dest + File.separator + newName);
      // If the directory cannot be created, createNewFile below throws and the method returns
      // false.
      ensureDirectory(dest);
      if(destDir.exists())
         return !ok;
      try {
         // Read through the class loader's resources, so the path looked up is "assets/" followed
         // by file.
         fis = context.getClassLoader().getResourceAsStream("assets" + File.separator + file);
         if (fis == null)
            throw new FileNotFoundException(file);
         destDir.createNewFile();
         fos = new FileOutputStream(destDir);
         int len;
         byte[] buf = new byte[1024];
         while((len = fis.read(buf)) > 0) {
            fos.write(buf, 0, len);
         }
         fos.close();
         fis.close();
      } catch(IOException e) {
         e.printStackTrace();
         ok = false;
      }
      return ok;
   }

   public static boolean ensureDirectory(String path) {
      boolean ok = true;
      File directory = new File(path);
      if (!directory.exists()) {
         if (!directory.mkdirs()) {
            ok = false;
         }
      }
      return ok;
   }

}
