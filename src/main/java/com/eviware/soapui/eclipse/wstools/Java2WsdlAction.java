/*
 * Runs the wstools java2wsdl generator for a Java class selected in the Eclipse workbench, with
 * default values taken from the class and its project. selectionChanged records the selected type
 * and disables the action when it is not a class. run then gathers the class's interfaces, the
 * project's source folders and the compiled-class output folder. It builds a default value map
 * from these and hands everything to WSToolsJava2Wsdl. The selected type and its project are held
 * in fields so that the private helpers called from run can read them.
 */
package com.eviware.soapui.eclipse.wstools;

import com.eviware.soapui.eclipse.Activator;
import com.eviware.soapui.eclipse.util.SelectionUtil;
import com.eviware.soapui.impl.WorkspaceImpl;
import com.eviware.soapui.support.UISupport;
import com.eviware.soapui.support.types.StringToStringMap;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that runs wstools java2wsdl for the selected java class, with the
 * values and classpath determined from the workspace
 */
public class Java2WsdlAction implements IObjectActionDelegate
{
   private final static Logger log = Logger.getLogger( Java2WsdlAction.class );

   /**
    * Set by selectionChanged and read by run and every helper; run refuses to proceed while it is
    * null.
    */
   private IType selectedClass;
   /**
    * Assigned at the start of run, before any helper that reads it is called.
    */
   private IJavaProject javaProject;

   public Java2WsdlAction()
   {
   }

   public void setActivePart( IAction action, IWorkbenchPart targetPart )
   {
   }

   public void selectionChanged( IAction action, ISelection selection )
   {
      try
      {
         selectedClass = SelectionUtil.getSelectedType( selection );
         // Interfaces and enums are rejected here because run needs a concrete class whose
         // implemented interfaces can become the service interface.
         if( !selectedClass.isClass() )
         {
            log.debug( "The selected type " + selectedClass.getElementName() + " is not a class" );
            action.setEnabled( false );
         }

      }
      catch( JavaModelException e )
      {
         log.warn( "Could not get selected type", e );
      }
   }

   public void run( IAction action )
   {

      if( selectedClass == null )
         throw new IllegalStateException( "No class is selected" );

      // A null monitor is passed to the supertype hierarchy computation, so it runs without
      // progress reporting.
      IProgressMonitor monitor = null;
      javaProject = selectedClass.getJavaProject();

      String classpath;
      String[] interfaceNames;
      String[] outputDirectories;
      try
      {
         classpath = getClassPath();
         interfaceNames = getInterfaceNames( monitor );
         outputDirectories = getOutputDirectories();
      }
      catch( Exception e )
      {
         UISupport.showErrorMessage( e );
         return;
      }
      // The class must implement at least one interface other than java.rmi.Remote, because the
      // first interface becomes the default "Interface" value.
      if( interfaceNames == null || interfaceNames.length == 0 )
      {
         UISupport.showErrorMessage( "The class '" + selectedClass.getFullyQualifiedName()
               + "' does not implement any interfaces" );
         return;
      }
      String className = selectedClass.getElementName();
      String fullName = selectedClass.getFullyQualifiedName();

      log.info( "wstools: className=" + className + ", fullName=" + fullName + ", classpath=" + classpath );

      // For example, fullName "com.acme.Foo" and className "Foo" give "com.acme", so Target NS
      // becomes "urn:com.acme" and Types NS becomes "urn:com.acme.types".
      String nameSpace = getPackageName( fullName, className );
      // A class in the default package yields an empty package name, so the literal "namespace" is
      // used instead.
      if( nameSpace.length() == 0 )
         nameSpace = "namespace";

      String endpoint = "http://localhost:8080/" + className;
      final StringToStringMap values = new StringToStringMap();
      values.put( "Interface", interfaceNames[0] );
      // The first non-archive package fragment root of the project becomes the default source
      // output directory.
      values.put( "Output Source Directory", outputDirectories[0] );
      values.put( "Output WEB-INF Directory", "src/WEB-INF" );
      values.put( "Mapping file", "jaxrpc-mapping.xml" );
      values.put( "Service Name", className );
      values.put( "Target NS", "urn:" + nameSpace );
      values.put( "Types NS", "urn:" + nameSpace + ".types" );
      values.put( "Servlet/ejb-link", className );
      values.put( "Endpoint", endpoint );
      values.put( "Deployment descriptor", "src/WEB-INF/web.xml" );

      WorkspaceImpl workspace = Activator.getDefault().getWorkspace();

      WSToolsJava2Wsdl soapuiAction = new WSToolsJava2Wsdl( workspace, values, javaProject, interfaceNames, fullName,
            classpath, outputDirectories );
      // The settings ID is keyed on the fully qualified class name, e.g. "com.acme.Foo@values", so
      // each class gets its own ID.
      soapuiAction.setValuesSettingID( fullName + "@values" );
      // The tool is invoked directly with a null event and is closed straight after it returns.
      soapuiAction.actionPerformed( null );
      soapuiAction.onClose();
   }

   /**
    * Collects the names of the project's package fragment roots in the order JDT returns them,
    * skipping jar and zip archives, so only source folders remain.
    */
   private String[] getOutputDirectories() throws JavaModelException
   {
      ArrayList<String> list = new ArrayList<String>();
      for( IPackageFragmentRoot pfRoot : javaProject.getPackageFragmentRoots() )
      {
         if( pfRoot.isArchive() )
            continue;

         list.add( pfRoot.getElementName() );
      }
      return list.toArray( new String[list.size()] );
   }

   /**
    * Strips ".className" from the end of fullName. If fullName is not longer than that suffix, the
    * class is in the default package and the result is "". For example, "Foo" with suffix ".Foo"
    * gives "".
    */
   private String getPackageName( String fullName, String className )
   {
      return fullName.length() > ( "." + className ).length() ? fullName.substring( 0, fullName.length()
            - ( "." + className ).length() ) : "";
   }

   /**
    * Walks every interface in the class's supertype hierarchy, including inherited ones, and keeps
    * their fully qualified names in hierarchy order. It drops only the java.rmi.Remote marker
    * interface.
    */
   private String[] getInterfaceNames( IProgressMonitor monitor ) throws JavaModelException
   {
      ArrayList<String> list = new ArrayList<String>();
      ITypeHierarchy superTypes = selectedClass.newSupertypeHierarchy( monitor );
      IType[] superInterfaces = superTypes.getAllInterfaces();
      for( int i = 0; i < superInterfaces.length; i++ )
      {
         String interfaceName = superInterfaces[i].getFullyQualifiedName();
         if( "java.rmi.Remote".equals( interfaceName ) )
            continue;
         list.add( interfaceName );
      }
      return list.toArray( new String[list.size()] );
   }

   /**
    * Prefers the specific output folder of the source entry that holds the selected class. If
    * there is no such entry, or it has no output folder of its own, it falls back to the project's
    * default output location. Either way the result is project-relative, e.g. "/MyProj/bin" gives
    * "bin".
    */
   private String getClassPath() throws JavaModelException, RuntimeException
   {
      IClasspathEntry cpEntry = findClasspathEntry();
      if( cpEntry != null )
      {
         IPath cpEntryOutputPath = cpEntry.getOutputLocation();
         if( cpEntryOutputPath != null )
            return projectRelativePath( cpEntryOutputPath );
      }
      IPath path = javaProject.getOutputLocation();
      return projectRelativePath( path );
   }

   /**
    * Finds the source classpath entry whose project-relative path equals the name of the package
    * fragment root that contains the selected class. It returns null when no source entry matches.
    */
   private IClasspathEntry findClasspathEntry() throws JavaModelException
   {
      IPackageFragmentRoot pfRoot = (IPackageFragmentRoot)selectedClass.getPackageFragment().getParent();
      String srcDir = pfRoot.getElementName();

      // Passing true resolves classpath variables and containers while ignoring unresolvable
      // entries, so a broken entry does not stop the search.
      for( IClasspathEntry cpEntry : javaProject.getResolvedClasspath( true ) )
      {
         if( cpEntry.getEntryKind() == IClasspathEntry.CPE_SOURCE )
         {
            IPath cpEntryPath = cpEntry.getPath();
            if( srcDir.equals( projectRelativePath( cpEntryPath ) ) )
               return cpEntry;
         }
      }
      return null;
   }

   /**
    * Drops the leading project segment and keeps the rest of the path.
    * For example, "/MyProj/src/main" gives "src/main", and "/MyProj" gives "/MyProj" unchanged.
    */
   private static String projectRelativePath( IPath path )
   {
      String s = path.toPortableString();
      int separator = s.indexOf( '/', 1 );
      return separator >= 0 ? s.substring( separator + 1 ) : s;
   }

}
