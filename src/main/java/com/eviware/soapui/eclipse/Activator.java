/*
 * Bundle activator that, on start, loads the workspace settings from the bundle's data file
 * settings.properties and publishes itself as the default instance, which stop clears again.
 */
package com.eviware.soapui.eclipse;

import com.eviware.soapui.impl.WorkspaceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{
   private static Activator plugin;
   private WorkspaceImpl workspace;

   public void start( BundleContext context ) throws Exception
   {
      workspace = new WorkspaceImpl( context.getDataFile( "settings.properties" ) );
      // Set only after the workspace has loaded, so a failed load leaves getDefault returning
      // null.
      plugin = this;
   }

   public void stop( BundleContext context )
   {
      plugin = null;
   }

   public static Activator getDefault()
   {
      return plugin;
   }

   public WorkspaceImpl getWorkspace()
   {
      return workspace;
   }
}
