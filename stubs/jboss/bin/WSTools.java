// Stand-in for JBossWS wstools java2wsdl, which can't be had here: reads the java-wsdl config and
// writes the WSDL, the JAX-RPC mapping and webservices.xml from the endpoint interface's methods.
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSTools
{
   public static void main( String[] args ) throws Exception
   {
      Map<String, String> opts = new HashMap<>();
      for( int i = 0; i + 1 < args.length; i += 2 )
         opts.put( args[i], args[i + 1] );
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document config = factory.newDocumentBuilder().parse( new File( opts.get( "-config" ) ) );
      String service = attribute( config, "service", "name" ), endpoint = attribute( config, "service", "endpoint" );
      String tns = attribute( config, "namespaces", "target-namespace" );
      String mappingFile = attribute( config, "mapping", "file" );

      Class<?> sei;
      try
      {
         sei = new URLClassLoader( new URL[] { new File( opts.get( "-cp" ) ).toURI().toURL() } ).loadClass( endpoint );
      }
      catch( ClassNotFoundException | NoClassDefFoundError e )
      {
         System.err.println( "Cannot load the endpoint interface " + endpoint + ": " + e );
         System.exit( 1 );
         return;
      }
      String name = sei.getSimpleName(), port = name + "Port", pkg = sei.getPackageName();
      StringBuilder messages = new StringBuilder(), operations = new StringBuilder(), bindings = new StringBuilder();
      StringBuilder methods = new StringBuilder();
      for( Method m : sei.getMethods() )
      {
         String op = m.getName(), message = name + "_" + op;
         messages.append( "<message name=\"" + message + "\">" );
         Class<?>[] params = m.getParameterTypes();
         for( int i = 0; i < params.length; i++ )
            messages.append( "<part name=\"arg" + i + "\" type=\"" + xsdType( params[i] ) + "\"/>" );
         messages.append( "</message><message name=\"" + message + "Response\">" );
         if( m.getReturnType() != void.class )
            messages.append( "<part name=\"result\" type=\"" + xsdType( m.getReturnType() ) + "\"/>" );
         messages.append( "</message>" );
         operations.append( "<operation name=\"" + op + "\"><input message=\"tns:" + message
               + "\"/><output message=\"tns:" + message + "Response\"/></operation>" );
         String body = "<soap:body use=\"literal\" namespace=\"" + tns + "\"/>";
         bindings.append( "<operation name=\"" + op + "\"><soap:operation soapAction=\"\"/><input>" + body
               + "</input><output>" + body + "</output></operation>" );
         methods.append( "<service-endpoint-method-mapping><java-method-name>" + op
               + "</java-method-name><wsdl-operation>" + op + "</wsdl-operation></service-endpoint-method-mapping>" );
      }

      File dest = new File( opts.get( "-dest" ) );
      write( new File( dest, "wsdl/" + service + ".wsdl" ), "<definitions name=\"" + service + "\" targetNamespace=\""
            + tns + "\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"" + tns
            + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">"
            + messages + "<portType name=\"" + name + "\">" + operations + "</portType><binding name=\"" + name
            + "Binding\" type=\"tns:" + name + "\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\""
            + " style=\"rpc\"/>" + bindings + "</binding><service name=\"" + service + "\"><port name=\"" + port
            + "\" binding=\"tns:" + name + "Binding\"><soap:address location=\"REPLACE_WITH_ACTUAL_URL\"/></port>"
            + "</service></definitions>" );
      String j2ee = " xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.1\">", ns = " xmlns:ns=\"" + tns + "\">";
      write( new File( dest, mappingFile ), "<java-wsdl-mapping" + j2ee + "<package-mapping><package-type>" + pkg
            + "</package-type><namespaceURI>" + attribute( config, "namespaces", "type-namespace" )
            + "</namespaceURI></package-mapping><service-interface-mapping" + ns + "<service-interface>"
            + ( pkg.isEmpty() ? "" : pkg + "." ) + service + "</service-interface><wsdl-service-name>ns:" + service
            + "</wsdl-service-name><port-mapping><port-name>" + port + "</port-name><java-port-name>" + port
            + "</java-port-name></port-mapping></service-interface-mapping><service-endpoint-interface-mapping" + ns
            + "<service-endpoint-interface>" + endpoint + "</service-endpoint-interface><wsdl-port-type>ns:" + name
            + "</wsdl-port-type><wsdl-binding>ns:" + name + "Binding</wsdl-binding>" + methods
            + "</service-endpoint-interface-mapping></java-wsdl-mapping>" );
      write( new File( dest, "webservices.xml" ), "<webservices" + j2ee + "<webservice-description>"
            + "<webservice-description-name>" + service + "</webservice-description-name><wsdl-file>WEB-INF/wsdl/"
            + service + ".wsdl</wsdl-file><jaxrpc-mapping-file>WEB-INF/" + mappingFile + "</jaxrpc-mapping-file>"
            + "<port-component" + ns + "<port-component-name>" + port + "</port-component-name><wsdl-port>ns:" + port
            + "</wsdl-port><service-endpoint-interface>" + endpoint + "</service-endpoint-interface><service-impl-bean>"
            + "<servlet-link>" + attribute( config, "webservices", "servlet-link" ) + "</servlet-link>"
            + "</service-impl-bean></port-component></webservice-description></webservices>" );
   }

   private static String attribute( Document config, String element, String name )
   {
      return ( (Element)config.getElementsByTagName( element ).item( 0 ) ).getAttribute( name );
   }

   /**
    * Only String and primitive types get an XML Schema type; every other class becomes
    * xsd:anyType, with no types section in the WSDL, whereas JBossWS wstools generates schema
    * types for value classes.
    */
   private static String xsdType( Class<?> type )
   {
      if( type == String.class )
         return "xsd:string";
      if( !type.isPrimitive() )
         return "xsd:anyType";
      return "xsd:" + ( type == int.class ? "int" : type == char.class ? "unsignedShort" : type.getName() );
   }

   private static void write( File file, String xml ) throws Exception
   {
      file.getParentFile().mkdirs();
      Files.writeString( file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n" );
   }
}
