/*
 * Logs an error through log4j and then shows it in a modal error dialog with no parent window; the
 * Throwable form logs the stack trace but shows only its toString.
 */
package com.eviware.soapui.support;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class UISupport
{
   private final static Logger log = Logger.getLogger( UISupport.class );

   public static void showErrorMessage( String message )
   {
      log.error( message );
      JOptionPane.showMessageDialog( null, message, "Error", JOptionPane.ERROR_MESSAGE );
   }

   public static void showErrorMessage( Throwable error )
   {
      log.error( "Error", error );
      JOptionPane.showMessageDialog( null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE );
   }
}
