/*
 * Moves generated deployment artifacts from a generation directory into an existing WEB-INF
 * directory, merging them with what is already there. mergeWebInf handles jaxrpc-mapping.xml and
 * webservices.xml the same way. If the file already exists in WEB-INF, the two XML documents are
 * merged into the target and the generated copy is deleted. Otherwise the generated file is simply
 * moved across. After that, the contents of a generated wsdl subdirectory are moved into
 * WEB-INF/wsdl. The two merge methods parse both files with XMLBeans, let XmlMerger combine the
 * repeated elements, and save the result over the target file.
 */
package com.eviware.soapui.eclipse.wstools;

import com.sun.java.xml.ns.j2Ee.JavaWsdlMappingDocument;
import com.sun.java.xml.ns.j2Ee.JavaWsdlMappingType;
import com.sun.java.xml.ns.j2Ee.WebservicesDocument;

import java.io.File;

public class MergeUtils
{

   /**
    * Returns without touching anything when webInf does not exist, so generated files stay where
    * they are.
    */
   public static void mergeWebInf( File source, File webInf, boolean overwrite ) throws Exception
   {
      if( !webInf.exists() )
         return;

      File jaxrpcMapping = new File( source.getAbsolutePath() + File.separatorChar + "jaxrpc-mapping.xml" );
      if( jaxrpcMapping.exists() )
      {
         File targetJaxRpcMapping = new File( webInf.getAbsolutePath() + File.separatorChar + "jaxrpc-mapping.xml" );
         if( targetJaxRpcMapping.exists() )
         {
            mergeJaxRpcMapping( jaxrpcMapping, targetJaxRpcMapping, overwrite );
            // The generated copy is deleted only after the merged target has been saved; if the
            // merge throws, the method exits and the source file remains.
            jaxrpcMapping.delete();
         }
         else
         {
            jaxrpcMapping.renameTo( targetJaxRpcMapping );
         }

      }

      File webservicesMapping = new File( source.getAbsolutePath() + File.separatorChar + "webservices.xml" );
      if( webservicesMapping.exists() )
      {
         File targetWebservicesMapping = new File( webInf.getAbsolutePath() + File.separatorChar + "webservices.xml" );
         if( targetWebservicesMapping.exists() )
         {
            mergeWebServicesMapping( webservicesMapping, targetWebservicesMapping, overwrite );
            webservicesMapping.delete();
         }
         else
         {
            webservicesMapping.renameTo( targetWebservicesMapping );
         }

      }

      // Nothing more is done when the generation directory has no wsdl subdirectory, or when
      // WEB-INF/wsdl cannot be created.
      File sourceWsdlDir = new File( source + File.separator + "wsdl" );
      if( !sourceWsdlDir.exists() )
         return;

      File targetDir = new File( webInf.getAbsolutePath() + File.separatorChar + "wsdl" );
      if( !targetDir.exists() )
      {
         if( !targetDir.mkdirs() )
            return;
      }

      String[] files = sourceWsdlDir.list();
      for( String file : files )
      {
         try
         {
            File targetWsdlFile = new File( targetDir, file );
            // An existing file of the same name is deleted so the rename can succeed; an existing
            // directory of that name is left alone.
            if( targetWsdlFile.exists() && !targetWsdlFile.isDirectory() )
               targetWsdlFile.delete();

            File sourceWsdlFile = new File( sourceWsdlDir, file );
            sourceWsdlFile.renameTo( targetWsdlFile );
         }
         catch( Exception e )
         {
            // A failure on one entry is printed and the loop moves on to the remaining entries.
            e.printStackTrace();
         }
      }

      // The generated wsdl directory is removed only if every entry was moved out of it.
      if( sourceWsdlDir.list().length == 0 )
         sourceWsdlDir.delete();
   }

   public static void mergeWebServicesMapping( File webservicesMapping, File targetWebservicesMapping, boolean overwrite )
         throws Exception
   {
      WebservicesDocument source = WebservicesDocument.Factory.parse( webservicesMapping );
      WebservicesDocument target = WebservicesDocument.Factory.parse( targetWebservicesMapping );

      // The target document is changed in place and then written back over the target file; the
      // source document is only read.
      XmlMerger merger = new XmlMerger( source.getWebservices(), target.getWebservices() );
      // Webservice descriptions are matched by their webserviceDescriptionName, and the overwrite
      // flag is passed through to the merger.
      merger.merge( "WebserviceDescription", "webserviceDescriptionName", overwrite );
      target.save( targetWebservicesMapping );
   }

   public static void mergeJaxRpcMapping( File jaxrpcMapping, File targetJaxRpcMapping, boolean overwrite )
         throws Exception
   {
      JavaWsdlMappingDocument source = JavaWsdlMappingDocument.Factory.parse( jaxrpcMapping );
      JavaWsdlMappingDocument target = JavaWsdlMappingDocument.Factory.parse( targetJaxRpcMapping );

      JavaWsdlMappingType sourceJavaWsdlMapping = source.getJavaWsdlMapping();
      JavaWsdlMappingType targetJavaWsdlMapping = target.getJavaWsdlMapping();

      XmlMerger merger = new XmlMerger( sourceJavaWsdlMapping, targetJavaWsdlMapping );
      // Each call hands the merger one kind of repeated mapping element together with the child
      // used to match entries. The overwrite flag from the caller is applied to all five kinds.
      merger.merge( "ExceptionMapping", "exceptionType", overwrite );
      merger.merge( "JavaXmlTypeMapping", "javaType", overwrite );
      merger.merge( "PackageMapping", "packageType", overwrite );
      merger.merge( "ServiceInterfaceMapping", "serviceInterface", overwrite );
      merger.merge( "ServiceEndpointInterfaceMapping", "serviceEndpointInterface", overwrite );
      target.save( targetJaxRpcMapping );
   }
}
