/*
 * Checks WebAppBuilder and MergeUtils on hand-written J2EE descriptors in temporary folders. It
 * reads the results back through the XMLBeans document classes and flattens them into one string
 * per case, so a single assertEquals covers names, order and values. merge builds the same pair of
 * a generated folder and an existing WEB-INF for each call, and reports the webservice
 * descriptions, a bar, and then the package mappings.
 */
package com.eviware.soapui.eclipse.wstools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.java.xml.ns.j2Ee.JavaWsdlMappingDocument;
import com.sun.java.xml.ns.j2Ee.PackageMappingType;
import com.sun.java.xml.ns.j2Ee.ServletMappingType;
import com.sun.java.xml.ns.j2Ee.ServletType;
import com.sun.java.xml.ns.j2Ee.WebAppDocument;
import com.sun.java.xml.ns.j2Ee.WebAppType;
import com.sun.java.xml.ns.j2Ee.WebserviceDescriptionType;
import com.sun.java.xml.ns.j2Ee.WebservicesDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeTest
{
   /**
    * The namespace, version and closing bracket of a root start tag, appended right after the root
    * element's name.
    */
   private static final String J2EE = " xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.1\">";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void webAppBuilderRenamesTheServletOfTheClassAndAppendsOtherClasses() throws Exception
   {
      // At the start, demo.Hello is served by a servlet named Old and mapped to /old.
      File webXml = write( folder.getRoot(), "web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
            + "<servlet><servlet-name>Old</servlet-name><servlet-class>demo.Hello</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>Old</servlet-name><url-pattern>/old</url-pattern></servlet-mapping></web-app>" );
      // Hello's class is already present, so its servlet is renamed to Hello and keeps the /old
      // pattern; Echo's class is absent, so a servlet and an /Echo mapping are appended, which
      // gives the expected Hello=demo.Hello Echo=demo.Echo Hello->/old Echo->/Echo.
      new WebAppBuilder( "demo.Hello", "Hello", "/Hello" ).updateWebApp( webXml );
      new WebAppBuilder( "demo.Echo", "Echo", "/Echo" ).updateWebApp( webXml );

      WebAppType webApp = WebAppDocument.Factory.parse( webXml ).getWebApp();
      String servlets = "";
      for( ServletType servlet : webApp.getServletArray() )
         servlets += servlet.getServletName().getStringValue() + "=" + servlet.getServletClass().getStringValue() + " ";
      for( ServletMappingType mapping : webApp.getServletMappingArray() )
         servlets += mapping.getServletName().getStringValue() + "->" + mapping.getUrlPattern().getStringValue() + " ";
      assertEquals( "Hello=demo.Hello Echo=demo.Echo Hello->/old Echo->/Echo ", servlets );
   }

   @Test
   public void mergeWebInfReplacesOrKeepsMatchedEntriesAndMovesWsdlFiles() throws Exception
   {
      // With overwrite, Hello's old entry gives way to the generated one and demo:urn:old to
      // demo:urn:new, which now follows the kept other entry; without it, Hello:old.wsdl and
      // demo:urn:old stay. Entries found only in the generated files, such as Echo, are added in
      // both cases.
      assertEquals( "Hello:new.wsdl Echo:echo.wsdl | other:urn:other demo:urn:new", merge( true ) );
      assertEquals( "Hello:old.wsdl Echo:echo.wsdl | demo:urn:old other:urn:other", merge( false ) );

      // The target WEB-INF lies inside the source and does not exist, and the assertions show that
      // nothing is moved and the folder is not created.
      File source = folder.newFolder();
      write( source, "webservices.xml", webservices( "Hello:new.wsdl" ) );
      MergeUtils.mergeWebInf( source, new File( source, "WEB-INF" ), true );
      assertTrue( new File( source, "webservices.xml" ).exists() );
      assertFalse( new File( source, "WEB-INF" ).exists() );
   }

   // Merges generated files into a WEB-INF that holds older ones; gives the merged entries.
   private String merge( boolean overwrite ) throws Exception
   {
      File source = folder.newFolder(), webInf = folder.newFolder();
      write( source, "webservices.xml", webservices( "Hello:new.wsdl", "Echo:echo.wsdl" ) );
      write( source, "jaxrpc-mapping.xml", mapping( "demo:urn:new" ) );
      write( source, "wsdl/Hello.wsdl", "new" );
      write( webInf, "webservices.xml", webservices( "Hello:old.wsdl" ) );
      write( webInf, "jaxrpc-mapping.xml", mapping( "demo:urn:old", "other:urn:other" ) );
      write( webInf, "wsdl/Hello.wsdl", "old" );

      MergeUtils.mergeWebInf( source, webInf, overwrite );

      // Everything generated, the wsdl folder included, has left the source folder.
      assertEquals( 0, source.list().length );
      // Checked on both calls: the WSDL file is replaced even without overwrite.
      assertEquals( "new", Files.readString( new File( webInf, "wsdl/Hello.wsdl" ).toPath() ) );
      String merged = "";
      for( WebserviceDescriptionType description : WebservicesDocument.Factory.parse( new File( webInf,
            "webservices.xml" ) ).getWebservices().getWebserviceDescriptionArray() )
         merged += description.getWebserviceDescriptionName().getStringValue() + ":"
               + description.getWsdlFile().getStringValue() + " ";
      merged += "|";
      for( PackageMappingType mapping : JavaWsdlMappingDocument.Factory.parse( new File( webInf, "jaxrpc-mapping.xml" ) )
            .getJavaWsdlMapping().getPackageMappingArray() )
         merged += " " + mapping.getPackageType().getStringValue() + ":" + mapping.getNamespaceURI().getStringValue();
      return merged;
   }

   private static String webservices( String... descriptions )
   {
      String xml = "<webservices" + J2EE;
      for( String description : descriptions )
         xml += "<webservice-description><webservice-description-name>" + description.split( ":" )[0]
               + "</webservice-description-name><wsdl-file>" + description.split( ":" )[1]
               + "</wsdl-file><jaxrpc-mapping-file>m.xml</jaxrpc-mapping-file></webservice-description>";
      return xml + "</webservices>";
   }

   private static String mapping( String... packages )
   {
      String xml = "<java-wsdl-mapping" + J2EE;
      for( String mapping : packages )
         xml += "<package-mapping><package-type>" + mapping.substring( 0, mapping.indexOf( ':' ) )
               + "</package-type><namespaceURI>" + mapping.substring( mapping.indexOf( ':' ) + 1 )
               + "</namespaceURI></package-mapping>";
      return xml + "</java-wsdl-mapping>";
   }

   private static File write( File folder, String name, String text ) throws Exception
   {
      File file = new File( folder, name );
      file.getParentFile().mkdirs();
      Files.writeString( file.toPath(), text );
      return file;
   }
}
