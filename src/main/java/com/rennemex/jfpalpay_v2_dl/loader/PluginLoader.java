/*
 * Loads classes from files in the app's private "opp" directory through DexClassLoader, builds
 * instances and calls methods reflectively, and reads a version section from a .bin file there.
 * Loaders are kept in SharedObjectCache under "classl" plus the class name. Reflective arguments
 * travel as a two-element array: params[0] holds the parameter types and params[1] the values.
 * Failures are printed and become null from loadJar or 1 from loadMethod.
 */
package com.rennemex.jfpalpay_v2_dl.loader;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.util.LogUtils;
import com.rennemex.jfpalpay_v2_dl.util.SharedObjectCache;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PluginLoader {
   protected static final String F_LINE="/";
   protected static final String FLAG_C_loder="classl";
   protected static final String F_SO=".so";
   protected static final String F_JAR=".jar";
   protected static final String OP_TEMPZIP="op_tempzip";
   protected static final String OP_DEX="dex";
   protected static final String OPP="opp";
   protected static final String LIB="lib";
   protected static final String F_BIN=".bin";
   protected static final String F_ZIP=".zip";
   protected static final String F_APK=".apk";
   protected static final String F_LUA=".lua";
   protected static final String FLAG_VERSION = "FLAG:version";
   protected static final String FLAG_RES_STRING = "FLAG:string";
   /**
    * Cache key under which BluetoothScanner expects its List of DLBean.
    */
   protected static final String FLAG_DEVICES= "FLAG:deviceObject";
   public static final String FLAG_NFC_O= "FLAG:nfcObject";

   /**
    * Loaders are cached by class name only, so a later call for the same class reuses the first
    * loader even if fileName differs. getDir creates the private directories when missing, and
    * isNeedLib picks "lib" or "opp" as the native library path.
    */
   public <T> T loadJar(Context context, String fileName, String classLocation, Class<T> returnType, boolean isNeedLib, Object[] params) {
      try {
         SharedObjectCache cache = SharedObjectCache.getInstance();
         DexClassLoader loader = (DexClassLoader) cache.get(FLAG_C_loder+classLocation);
         if(loader == null) {
            loader = new DexClassLoader(
               context.getDir(OPP, 0).getAbsolutePath() + File.separator + fileName
               , context.getDir(OP_DEX, 0).getAbsolutePath()
               , context.getDir(isNeedLib ? LIB : OPP, 0).getAbsolutePath()
               , context.getClassLoader());
            cache.put(FLAG_C_loder+classLocation, loader);
         }
         Class<?> loadClass = Class.forName(classLocation, true, loader);
         if(loadClass != null) {
            // A null params means a no-argument constructor; setAccessible lets non-public
            // constructors be used.
            Constructor<?> c = loadClass.getDeclaredConstructor(params == null ? new Class[0] : (Class[]) params[0]);
            c.setAccessible(true);
            return (T) c.newInstance(params == null ? new Object[0] : (Object[]) params[1]); 
         }
      } catch(Exception e) {
         e.printStackTrace();
      }//.. end try
      return null;
   }

   /**
    * Finds public methods only, inherited ones included. On success it returns the method's result
    * (null for void); on any failure it returns the boxed Integer 1.
    */
   protected Object loadMethod(Object object, String functionName, Object[] params) {
      try {
         Method method = object.getClass().getMethod(functionName, params == null ? null : (Class[]) params[0]);
         return method.invoke(object, params == null ? null : (Object[]) params[1]);
      } catch(Exception e) {
         e.printStackTrace();
      }//.. end try
      return 1;
   }

   /**
    * Returns the lines after the one equal to version, up to the next line starting "FLAG", joined
    * by "/". Example: lines "FLAG:version", "1.0", "2.0", "FLAG:string" with version
    * "FLAG:version" build "/1.0/2.0" and return "1.0/2.0". With no .bin file it returns "".
    */
   protected String loadConfigs(Context context, String version) throws FileNotFoundException {
      String temp = "";
      BufferedReader br = null;
      InputStreamReader isr = null;
      FileInputStream fis = null;
      StringBuffer sb = new StringBuffer();
      File file = new File(context.getDir(OPP, 0).getAbsolutePath());
      File[] files = file.listFiles();
      for(File f : files) {
         if(f.getName().endsWith(F_BIN)) {
            // A later .bin file is reached only after the previous one failed. If lines were
            // already collected by then, the method stops with "".
            if(sb.toString().length() > 0)
               return "";
            fis = new FileInputStream(file.getAbsolutePath() + File.separator + f.getName());
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            boolean ok = false;
            try {
               while((temp = br.readLine()) != null) {
                  if(temp.equals(version)) {
                     ok = true;
                     continue;
                  }
                  if(ok && !temp.equals(version) && temp.startsWith("FLAG"))
                        break;
                  if(ok)
                     sb.append(F_LINE + temp);
               }
               // If version never appears, sb is empty and substring(1) throws; the catch logs it
               // and the next .bin file is tried.
               return sb.toString().substring(1);
            } catch(Exception e) {
               LogUtils.debug("版本信息错误:version(0.0.0)尝试更新.");
            } finally {
               try {
                  br.close();
                  isr.close();
                  fis.close();
               } catch(Exception e) {
                  //.. nothing
               }
            }
         }//.. end if
      }//.. end for
      return "";
   }

}
