// Stand-in for the Eclipse workbench and its Java model, the plug-in's host, which can't be had here.
// It starts the plug-in's bundle, makes the action that plugin.xml names and runs it on a type of a
// project folder; the JDT objects are proxies that answer the plug-in's calls from that folder's files.
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.SourceRange;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkbenchStandIn
{
   interface Answer
   {
      Object of( Object[] args ) throws Exception;
   }

   public static void main( String[] args ) throws Exception
   {
      run( new File( args[0] ), args[1], args[2] );
      // Closing the workbench ends the JVM; Swing's shared dialog owner would keep it alive.
      System.exit( 0 );
   }

   public static void run( File project, String typeName, String actionId ) throws Exception
   {
      project = project.getAbsoluteFile();
      URL pluginXml = null;
      for( URL url : Collections.list( WorkbenchStandIn.class.getClassLoader().getResources( "plugin.xml" ) ) )
         if( url.getProtocol().equals( "file" ) )
            pluginXml = url;
      Manifest manifest;
      try( InputStream in = new URL( pluginXml, "META-INF/MANIFEST.MF" ).openStream() )
      {
         manifest = new Manifest( in );
      }
      File metadata = new File( project.getParentFile(), ".metadata" );
      metadata.mkdirs();
      BundleContext context = proxy( BundleContext.class, "getDataFile", (Answer)a -> new File( metadata, (String)a[0] ) );
      ( (BundleActivator)newInstance( manifest.getMainAttributes().getValue( "Bundle-Activator" ) ) ).start( context );

      IObjectActionDelegate delegate = null;
      NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( pluginXml.openStream() )
            .getElementsByTagName( "action" );
      for( int i = 0; i < actions.getLength(); i++ )
      {
         Element action = (Element)actions.item( i );
         if( action.getAttribute( "id" ).equals( actionId ) )
            delegate = (IObjectActionDelegate)newInstance( action.getAttribute( "class" ) );
      }
      boolean[] enabled = { true };
      IAction action = proxy( IAction.class, "setEnabled", (Answer)a -> enabled[0] = (Boolean)a[0], "isEnabled",
            (Answer)a -> enabled[0] );
      delegate.setActivePart( action, null );
      delegate.selectionChanged( action, new StructuredSelection( findType( project, typeName ) ) );
      if( enabled[0] )
         delegate.run( action );
      else
         System.out.println( "The action " + actionId + " is disabled for " + typeName );
   }

   private static Object newInstance( String className ) throws Exception
   {
      return Class.forName( className ).getConstructor().newInstance();
   }

   // The Java model of the project folder, read from its .classpath, its sources and its compiled classes.
   private static IType findType( File project, String typeName ) throws Exception
   {
      String name = project.getName();
      NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse( new File( project, ".classpath" ) ).getElementsByTagName( "classpathentry" );
      String output = null;
      List<Element> sources = new ArrayList<>();
      List<URL> outputs = new ArrayList<>();
      for( int i = 0; i < entries.getLength(); i++ )
      {
         Element entry = (Element)entries.item( i );
         if( entry.getAttribute( "kind" ).equals( "src" ) )
            sources.add( entry );
         if( entry.getAttribute( "kind" ).equals( "output" ) )
            output = entry.getAttribute( "path" );
      }
      String defaultOutput = output;
      // refreshLocal does nothing here, while Eclipse's refreshLocal brings the workspace in line
      // with the file system.
      IProject iProject = proxy( IProject.class, "getLocation", (Answer)a -> Path.fromOSString( project.getPath() ),
            "refreshLocal", (Answer)a -> null );
      IPackageFragmentRoot[] roots = new IPackageFragmentRoot[sources.size()];
      IClasspathEntry[] classpath = new IClasspathEntry[sources.size()];
      for( int i = 0; i < roots.length; i++ )
      {
         String src = sources.get( i ).getAttribute( "path" ), out = sources.get( i ).getAttribute( "output" );
         roots[i] = proxy( IPackageFragmentRoot.class, "getElementName", (Answer)a -> new File( src ).getName(),
               "isArchive", (Answer)a -> false );
         classpath[i] = proxy( IClasspathEntry.class, "getEntryKind", (Answer)a -> IClasspathEntry.CPE_SOURCE,
               "getPath", (Answer)a -> Path.fromPortableString( "/" + name + "/" + src ), "getOutputLocation",
               (Answer)a -> out.isEmpty() ? null : Path.fromPortableString( "/" + name + "/" + out ) );
         outputs.add( new File( project, out.isEmpty() ? defaultOutput : out ).toURI().toURL() );
      }
      IJavaProject javaProject = proxy( IJavaProject.class, "getProject", (Answer)a -> iProject,
            "getPackageFragmentRoots", (Answer)a -> roots, "getResolvedClasspath", (Answer)a -> classpath,
            "getOutputLocation", (Answer)a -> Path.fromPortableString( "/" + name + "/" + defaultOutput ) );

      Class<?> c = new URLClassLoader( outputs.toArray( new URL[0] ), WorkbenchStandIn.class.getClassLoader() )
            .loadClass( typeName );
      for( int i = 0; i < roots.length; i++ )
      {
         // A member type is in its top-level type's source.
         File source = new File( project, sources.get( i ).getAttribute( "path" ) + "/"
               + typeName.replaceAll( "\\$.*", "" ).replace( '.', '/' ) + ".java" );
         if( source.exists() )
            return type( c, javaProject, roots[i], source );
      }
      throw new IllegalArgumentException( "No source of " + typeName + " in " + project );
   }

   private static IType type( Class<?> c, IJavaProject javaProject, IPackageFragmentRoot root, File source )
   {
      // setContents writes the source file at once, unlike a JDT buffer, which keeps the new text
      // in memory until save is called.
      return proxy( IType.class, "isClass", (Answer)a -> !c.isInterface() && !c.isEnum(), "getElementName",
            (Answer)a -> c.getSimpleName(), "getNameRange", (Answer)a -> nameRange( c, source ),
            "getFullyQualifiedName", (Answer)a -> c.getName(), "getJavaProject", (Answer)a -> javaProject,
            "getPackageFragment",
            (Answer)a -> proxy( IPackageFragment.class, "getParent", (Answer)b -> root ), "newSupertypeHierarchy",
            (Answer)a -> proxy( ITypeHierarchy.class, "getAllInterfaces", (Answer)b -> allInterfaces( c ) ),
            "getCompilationUnit", (Answer)a -> proxy( ICompilationUnit.class, "getSource",
                  (Answer)b -> Files.readString( source.toPath() ), "getBuffer",
                  (Answer)b -> proxy( IBuffer.class, "setContents",
                        (Answer)d -> Files.writeString( source.toPath(), (String)d[0] ) ),
                  // The buffer has written the file already.
                  "save", (Answer)b -> null ) );
   }

   // Where the source declares the type's name.
   private static SourceRange nameRange( Class<?> c, File source ) throws Exception
   {
      Matcher matcher = Pattern.compile( "(class|interface|enum)\\s+(" + c.getSimpleName() + ")\\b" ).matcher(
            Files.readString( source.toPath() ) );
      matcher.find();
      return new SourceRange( matcher.start( 2 ), c.getSimpleName().length() );
   }

   // Every interface of the class, its superclasses and their superinterfaces.
   private static IType[] allInterfaces( Class<?> c )
   {
      Set<Class<?>> found = new LinkedHashSet<>();
      for( Class<?> k = c; k != null; k = k.getSuperclass() )
         collect( k, found );
      // The types made here have no Java project, package fragment or source file, so
      // getJavaProject gives null and reading their source fails, whereas a JDT type from a
      // supertype hierarchy belongs to a Java project.
      return found.stream().map( i -> type( i, null, null, null ) ).toArray( IType[]::new );
   }

   private static void collect( Class<?> c, Set<Class<?>> found )
   {
      for( Class<?> i : c.getInterfaces() )
         if( found.add( i ) )
            collect( i, found );
   }

   @SuppressWarnings( "unchecked" )
   private static <T> T proxy( Class<T> type, Object... answers )
   {
      // Each proxy answers only the method names paired in answers, one answer for all overloads,
      // and throws UnsupportedOperationException for any other call, while the real workbench and
      // JDT objects implement their whole interfaces.
      return (T)Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( p, m, args ) -> {
         for( int i = 0; i < answers.length; i += 2 )
            if( answers[i].equals( m.getName() ) )
               return ( (Answer)answers[i + 1] ).of( args );
         throw new UnsupportedOperationException( "The stand-in does not answer " + type.getSimpleName() + "."
               + m.getName() );
      } );
   }
}
