/*
 * Keeps string settings in a properties file. The constructor loads the file if it exists,
 * getSetting reads from memory, and setSetting rewrites the whole file, creating its folder first,
 * only when a value changes.
 */
package com.eviware.soapui.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class WorkspaceImpl
{
   private final File file;
   private final Properties settings = new Properties();

   public WorkspaceImpl( File file ) throws IOException
   {
      this.file = file;
      if( file.exists() )
      {
         try( InputStream in = new FileInputStream( file ) )
         {
            settings.load( in );
         }
      }
   }

   public String getSetting( String key )
   {
      return settings.getProperty( key );
   }

   public void setSetting( String key, String value ) throws IOException
   {
      // setProperty returns the previous value, so storing the same value again skips the write;
      // value must not be null, because equals is called on it.
      if( value.equals( settings.setProperty( key, value ) ) )
         return;
      file.getParentFile().mkdirs();
      try( OutputStream out = new FileOutputStream( file ) )
      {
         settings.store( out, null );
      }
   }
}
