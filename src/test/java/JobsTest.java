/*
 * Each test writes a small Eclipse-style project under a temporary folder, compiles its four demo
 * sources into bin, and may seed .metadata/settings.properties beside it as if values had been
 * entered earlier. It then calls run, which drives WorkbenchStandIn on the test thread while a
 * second thread keeps pressing OK in every dialog that appears and records the message of the last
 * one, so modal dialogs never stall the test. The assertions then read the generated WEB-INF
 * descriptors or the rewritten sources as text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the plug-in's actions through the workbench stand-in on a project folder written here.
public class JobsTest
{
   /**
    * Kept as a constant so the annotate test can check that the class body after the inserted
    * annotation is unchanged.
    */
   private static final String HELLO = "package demo;\npublic class Hello implements HelloIF\n{\n"
         + "   public String hello( String name ) { return name; }\n}\n";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void java2wsdlWritesWebInfFilesAndMergesASecondService() throws Exception
   {
      File project = project();
      // A value entered in an earlier run replaces the preset.
      write( project.getParentFile(), ".metadata/settings.properties", "demo.Hello@values.Service\\ Name=Greeter" );
      run( project, "demo.Hello", "wstools.java2wsdl" );
      // The second run on the same project has to merge Echo's service into the WEB-INF files that
      // Hello's run left behind.
      run( project, "demo.Echo", "wstools.java2wsdl" );

      File webInf = new File( project, "src/WEB-INF" );
      assertTrue( new File( webInf, "wsdl/Greeter.wsdl" ).exists() && new File( webInf, "wsdl/Echo.wsdl" ).exists() );
      String mapping = read( new File( webInf, "jaxrpc-mapping.xml" ) );
      // Splitting on a tag gives one more piece than there are occurrences, so two
      // service-interface mappings give three pieces and a count of 2.
      assertEquals( 2, mapping.split( "<service-interface-mapping" ).length - 1 );
      assertTrue( mapping.contains( "<service-interface>demo.Echo</service-interface>" ) );
      assertEquals( 2, read( new File( webInf, "webservices.xml" ) ).split( "<webservice-description>" ).length - 1 );
      // Whitespace is stripped so the check ignores formatting; Hello's servlet must come before
      // Echo's, and both must come last in web-app.
      String webXml = read( new File( webInf, "web.xml" ) ).replaceAll( "\\s", "" );
      assertTrue( webXml, webXml.endsWith( servlet( "Hello" ) + servlet( "Echo" ) + "</web-app>" ) );
   }

   private static String servlet( String name )
   {
      return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>demo." + name + "</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>/" + name + "</url-pattern>"
            + "</servlet-mapping>";
   }

   @Test
   public void java2wsdlNeedsAClassWithAnInterface() throws Exception
   {
      File project = project();
      // run gives the last dialog's message, here the error shown for a class without interfaces.
      assertEquals( "The class 'demo.Plain' does not implement any interfaces", run( project, "demo.Plain",
            "wstools.java2wsdl" ) );
      // A null message means no dialog appeared at all for the interface.
      assertNull( run( project, "demo.HelloIF", "wstools.java2wsdl" ) );
      // A quote in the remembered service name makes the wstools run exit non-zero, so the action
      // stops before WEB-INF is made.
      write( project.getParentFile(), ".metadata/settings.properties", "demo.Echo@values.Service\\ Name=a\"b" );
      assertTrue( run( project, "demo.Echo", "wstools.java2wsdl" ).toString().startsWith( "wstools failed" ) );
      assertFalse( new File( project, "src/WEB-INF" ).exists() );
   }

   @Test
   public void annotateAddsWebServiceAnnotationToTheClass() throws Exception
   {
      File project = project();
      run( project, "demo.Hello", "wstools.annotate" );
      String source = read( new File( project, "src/demo/Hello.java" ) );
      assertTrue( source, source.contains( "import javax.jws.WebService;" ) );
      assertTrue( source, source.contains( "@WebService(name = \"EndpointInterface\", targetNamespace = "
            + "\"http://org.jboss.ws/samples/jsr181ejb\", serviceName = \"TestService\")" ) );
      assertTrue( source, source.endsWith( HELLO.substring( HELLO.indexOf( "public class" ) ) ) );
      // A member type gets the annotation on its own declaration.
      run( project, "demo.Plain$Inner", "wstools.annotate" );
      source = read( new File( project, "src/demo/Plain.java" ) );
      // (?s) lets the dot match line breaks, so the pattern can span the whole file.
      assertTrue( source, source.matches( "(?s).*class Plain.*@WebService\\(.*\\)\\s*public static class Inner.*" ) );
   }

   private File project() throws Exception
   {
      // The project folder is named demo; its parent, the temporary root, receives .metadata.
      File project = folder.newFolder( "demo" );
      write( project, ".classpath", "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
            + "<classpathentry kind=\"output\" path=\"bin\"/></classpath>" );
      String[] files = {
            write( project, "src/demo/HelloIF.java", "package demo;\npublic interface HelloIF extends java.rmi.Remote\n"
                  + "{\n   String hello( String name ) throws java.rmi.RemoteException;\n}\n" ),
            write( project, "src/demo/Hello.java", HELLO ),
            write( project, "src/demo/Echo.java", "package demo;\npublic class Echo extends Hello\n{\n}\n" ),
            write( project, "src/demo/Plain.java", "package demo;\npublic class Plain\n{\n"
                  + "   public static class Inner\n   {\n   }\n}\n" ) };
      ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", new File( project, "bin" ).getPath(), files[0],
            files[1], files[2], files[3] );
      return project;
   }

   // Runs the action while a helper thread presses OK in the dialogs it shows; gives the last one's message.
   private static Object run( File project, String type, String actionId ) throws Exception
   {
      // A one-element array, so the lambda can write a result that run reads after join.
      Object[] message = { null };
      Thread presser = new Thread( () -> {
         try
         {
            // Polls every 100 ms; the message is recorded before OK is pressed, so each later
            // dialog replaces the previous one's message.
            while( true )
            {
               for( Window window : Window.getWindows() )
                  if( window instanceof JDialog && window.isShowing() )
                  {
                     // Dialogs made by JOptionPane hold the option pane as the first component of
                     // their content pane.
                     message[0] = ( (JOptionPane)( (JDialog)window ).getContentPane().getComponent( 0 ) ).getMessage();
                     JButton ok = button( window, "OK" );
                     // The click runs on the event thread, and invokeAndWait holds this thread
                     // until it has been handled.
                     SwingUtilities.invokeAndWait( ok::doClick );
                  }
               Thread.sleep( 100 );
            }
         }
         catch( Exception e )
         {
            // Interrupted: the action has ended.
         }
      } );
      presser.start();
      // Blocks until the action returns, which needs every modal dialog it opens to be dismissed
      // by the presser.
      WorkbenchStandIn.run( project, type, actionId );
      // The interrupt breaks sleep with InterruptedException, which ends the loop; join then makes
      // message[0] final and visible here.
      presser.interrupt();
      presser.join();
      return message[0];
   }

   private static JButton button( Container container, String text )
   {
      // Depth-first search through nested containers for the first button with this text.
      for( Component component : container.getComponents() )
      {
         if( component instanceof JButton && text.equals( ( (JButton)component ).getText() ) )
            return (JButton)component;
         JButton button = component instanceof Container ? button( (Container)component, text ) : null;
         if( button != null )
            return button;
      }
      return null;
   }

   private static String write( File folder, String name, String text ) throws Exception
   {
      File file = new File( folder, name );
      file.getParentFile().mkdirs();
      Files.writeString( file.toPath(), text );
      // The path is returned so that it can be passed straight to the compiler.
      return file.getPath();
   }

   private static String read( File file ) throws Exception
   {
      return Files.readString( file.toPath() );
   }
}
