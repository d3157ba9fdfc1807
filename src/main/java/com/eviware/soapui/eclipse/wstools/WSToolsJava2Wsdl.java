/*
 * Takes the values map it was built with and lets the user edit it in a modal dialog seeded from
 * workspace settings. It turns the values into a temporary wstools config and runs
 * $JBOSS_HOME/bin/wstools.sh against the project's compiled classes. When that exits with 0, it
 * merges the generated files into WEB-INF, adds the servlet to the deployment descriptor and
 * refreshes the Eclipse project. The values map is shared state: showDialog overwrites it with the
 * entered text, and actionPerformed then reads it by the dialog's labels. setValuesSettingID
 * should be called before the action runs, since its ID prefixes every remembered setting key, and
 * any exception along the way ends the run in an error dialog.
 */
package com.eviware.soapui.eclipse.wstools;

import com.eviware.soapui.impl.WorkspaceImpl;
import com.eviware.soapui.support.UISupport;
import com.eviware.soapui.support.types.StringToStringMap;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaProject;

// Asks for the java2wsdl values, runs JBossWS wstools with them and merges its output into WEB-INF.
public class WSToolsJava2Wsdl extends AbstractAction
{
   private final WorkspaceImpl workspace;
   private final StringToStringMap values;
   private final IJavaProject javaProject;
   private final String[] interfaceNames;
   private final String fullName;
   private final String classpath;
   private final String[] outputDirectories;
   private String valuesSettingID;
   private JDialog dialog;

   public WSToolsJava2Wsdl( WorkspaceImpl workspace, StringToStringMap values, IJavaProject javaProject,
         String[] interfaceNames, String fullName, String classpath, String[] outputDirectories )
   {
      super( "java2wsdl" );
      this.workspace = workspace;
      this.values = values;
      this.javaProject = javaProject;
      this.interfaceNames = interfaceNames;
      this.fullName = fullName;
      this.classpath = classpath;
      this.outputDirectories = outputDirectories;
   }

   public void setValuesSettingID( String valuesSettingID )
   {
      this.valuesSettingID = valuesSettingID;
   }

   public void actionPerformed( ActionEvent event )
   {
      try
      {
         if( !showDialog() )
            return;

         File project = javaProject.getProject().getLocation().toFile();
         // The Output Source Directory is relative to the project folder; wstools writes into it,
         // and mergeWebInf then moves the files on to WEB-INF.
         File dest = new File( project, values.get( "Output Source Directory" ) );
         File config = File.createTempFile( "wstools", ".xml" );
         Files.writeString( config.toPath(), "<configuration xmlns=\"http://www.jboss.org/jbossws-tools\"><java-wsdl>"
               + "<service name=\"" + values.get( "Service Name" ) + "\" endpoint=\"" + values.get( "Interface" ) + "\"/>"
               + "<namespaces target-namespace=\"" + values.get( "Target NS" ) + "\" type-namespace=\""
               + values.get( "Types NS" ) + "\"/><mapping file=\"" + values.get( "Mapping file" ) + "\"/>"
               + "<webservices servlet-link=\"" + values.get( "Servlet/ejb-link" ) + "\"/></java-wsdl></configuration>" );

         Process process = new ProcessBuilder( System.getenv( "JBOSS_HOME" ) + "/bin/wstools.sh", "-cp",
               new File( project, classpath ).getPath(), "-config", config.getPath(), "-dest", dest.getPath() )
               .redirectErrorStream( true ).start();
         String output = new String( process.getInputStream().readAllBytes() );
         int exitCode = process.waitFor();
         // Removed once the process has ended, whatever its exit code.
         config.delete();
         if( exitCode != 0 )
         {
            UISupport.showErrorMessage( "wstools failed:\n" + output );
            return;
         }

         File webInf = new File( project, values.get( "Output WEB-INF Directory" ) );
         // In MergeTest, mergeWebInf does not create a missing target folder and leaves the
         // generated files in place, so WEB-INF is made here first.
         webInf.mkdirs();
         MergeUtils.mergeWebInf( dest, webInf, true );

         // The servlet is named after Servlet/ejb-link and mapped to the path part of the Endpoint
         // URL only, such as /ws/Hello; an Endpoint without a protocol throws
         // MalformedURLException, which the catch reports.
         new WebAppBuilder( fullName, values.get( "Servlet/ejb-link" ), new URL( values.get( "Endpoint" ) ).getPath() )
               .updateWebApp( new File( project, values.get( "Deployment descriptor" ) ) );
         // The files were written outside Eclipse's resource API, so the project is refreshed to
         // make them visible in the workspace.
         javaProject.getProject().refreshLocal( IResource.DEPTH_INFINITE, null );
      }
      catch( Exception e )
      {
         UISupport.showErrorMessage( e );
      }
   }

   // Shows the values, starting from the ones entered last for this settings ID; false on Cancel.
   private boolean showDialog() throws Exception
   {
      JPanel panel = new JPanel( new GridLayout( 0, 2, 4, 4 ) );
      Map<String, JComponent> fields = new LinkedHashMap<String, JComponent>();
      // Rows follow the map's order. Putting a remembered value under a key that is already
      // present is not a structural change, so the keySet iteration may go on.
      for( String key : values.keySet() )
      {
         String remembered = workspace.getSetting( valuesSettingID + "." + key );
         if( remembered != null )
            values.put( key, remembered );

         JComponent field;
         if( key.equals( "Interface" ) || key.equals( "Output Source Directory" ) )
         {
            JComboBox<String> combo = new JComboBox<String>( key.equals( "Interface" ) ? interfaceNames
                  : outputDirectories );
            // A non-editable combo box ignores an item that is not in its list, so a remembered
            // name that no longer exists leaves the first entry selected.
            combo.setSelectedItem( values.get( key ) );
            field = combo;
         }
         else
            field = new JTextField( values.get( key ), 30 );
         panel.add( new JLabel( key ) );
         panel.add( field );
         fields.put( key, field );
      }

      JOptionPane pane = new JOptionPane( panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION );
      dialog = pane.createDialog( "wstools java2wsdl" );
      dialog.setVisible( true );
      // getValue holds an Integer after a button press, and null or CLOSED_OPTION when the window
      // is closed, so only OK goes on.
      if( !Integer.valueOf( JOptionPane.OK_OPTION ).equals( pane.getValue() ) )
         return false;

      for( Map.Entry<String, JComponent> field : fields.entrySet() )
      {
         JComponent c = field.getValue();
         String value = c instanceof JComboBox ? (String)( (JComboBox<?>)c ).getSelectedItem() : ( (JTextField)c ).getText();
         values.put( field.getKey(), value );
         // Each entered value is saved for the next run; setSetting rewrites the file only when
         // the value differs.
         workspace.setSetting( valuesSettingID + "." + field.getKey(), value );
      }
      return true;
   }

   public void onClose()
   {
      // dialog is set only once showDialog has run, so closing before then does nothing.
      if( dialog != null )
         dialog.dispose();
   }
}
