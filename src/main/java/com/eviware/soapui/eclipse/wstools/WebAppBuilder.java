/*
 * Writes a web.xml-style deployment descriptor so that one servlet class is registered under a
 * given servlet name and URL pattern. The File-based updateWebApp parses an existing descriptor
 * and edits it, or builds a new one when the file is absent, and saves in both cases. The
 * document-based updateWebApp renames an already registered servlet of the same class and its
 * mappings. Otherwise createWebApp appends a servlet and a mapping, first adding a version 2.4
 * web-app root when the document has none.
 */
package com.eviware.soapui.eclipse.wstools;

import com.sun.java.xml.ns.j2Ee.ServletMappingType;
import com.sun.java.xml.ns.j2Ee.ServletType;
import com.sun.java.xml.ns.j2Ee.WebAppDocument;
import com.sun.java.xml.ns.j2Ee.WebAppType;
import com.sun.java.xml.ns.j2Ee.WebAppVersionType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class WebAppBuilder
{
    /**
     * The constructor rejects null for all three values, and each is written verbatim into the
     * servlet-class, servlet-name or url-pattern element.
     */
    private String className;
    private String servletName;
    private String urlPattern;

    public WebAppBuilder( String className, String servletName, String urlPattern )
    {
        if( className == null ) throw new IllegalArgumentException( "className is null" );
        if( servletName == null ) throw new IllegalArgumentException( "servletName is null" );
        if( urlPattern == null ) throw new IllegalArgumentException( "urlPattern is null" );

        this.className = className;
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }

    public void updateWebApp( File file ) throws XmlException, IOException
    {
        WebAppDocument webAppDoc;
        // Saving pretty-prints and suggests the empty prefix for the j2ee namespace, so its
        // elements are written unprefixed under the default namespace.
        XmlOptions xo = new XmlOptions();
        xo.setSavePrettyPrint();
        Map<String, String> ns = new HashMap<String, String>();
        ns.put( "http://java.sun.com/xml/ns/j2ee", "" );
        xo.setSaveSuggestedPrefixes( ns );

        if( file.exists() )
        {
            // An existing file is parsed, edited and written back over the same path.
            webAppDoc = WebAppDocument.Factory.parse( file );
            updateWebApp( webAppDoc );
            webAppDoc.save( file, xo );
        }
        else
        {
            webAppDoc = createWebApp();
            webAppDoc.save( file, xo );
        }
    }

    /**
     * Only the first servlet whose servlet-class equals className is changed, and the method
     * returns right after it; when no servlet has that class, a new servlet and mapping are
     * appended. For example, a servlet of that class named old, with a servlet-mapping naming old,
     * ends with both names set to servletName.
     */
    public void updateWebApp( WebAppDocument webAppDoc ) throws XmlException, IOException
    {
        WebAppType webApp = webAppDoc.getWebApp();

        Collection<ServletType> servletList = webApp.getServletList();
        Iterator<ServletType> servletListIt = servletList.iterator();
        while( servletListIt.hasNext() )
        {
            ServletType servlet = servletListIt.next();

            // Servlets without a servlet-class element are skipped by the null check.
            if( servlet.getServletClass() != null && className.equals( servlet.getServletClass().getStringValue() ) )
            {
                String oldServletName = servlet.getServletName().getStringValue();
                servlet.getServletName().setStringValue( servletName );


                // A null old name cannot be matched against any mapping, so a fresh mapping with
                // urlPattern is added instead.
                if( oldServletName != null )
                {
                    Collection<ServletMappingType> servletMappingList = webApp.getServletMappingList();
                    for( ServletMappingType servletMapping : servletMappingList )
                    {
                        if( servletMapping.getServletName() != null && oldServletName.equals( servletMapping.getServletName().getStringValue() ) )
                        {
                            // Every mapping that named the old servlet is renamed, but its
                            // url-pattern stays as it was, so urlPattern is not applied to
                            // existing mappings.
                            servletMapping.getServletName().setStringValue( servletName );
                        }
                    }
                }
                else
                {
                    addServletMapping( webApp );
                }

                return;
            }
        }

        createWebApp( webAppDoc );
    }

    /**
     * Builds a new document with one web-app root that holds the servlet and its mapping.
     */
    public WebAppDocument createWebApp() throws XmlException, IOException
    {
        WebAppDocument webAppDoc = WebAppDocument.Factory.newInstance();
        createWebApp( webAppDoc );

        return webAppDoc;
    }

    private void createWebApp( WebAppDocument webAppDoc ) throws XmlException, IOException
    {
        WebAppType webApp = webAppDoc.getWebApp();
        // A document without a root, such as a fresh instance, gets a web-app element set to
        // version 2.4, while an existing root keeps its version.
        if( webApp == null )
        {
            webApp = webAppDoc.addNewWebApp();
            webApp.setVersion( WebAppVersionType.X_2_4 );
        }

        addServlet( webApp );
        addServletMapping( webApp );
    }


    private void addServlet( WebAppType webApp )
    {
        ServletType servlet = webApp.addNewServlet();
        servlet.addNewServletName().setStringValue( servletName );
        servlet.addNewServletClass().setStringValue( className );
    }

    private void addServletMapping( WebAppType webApp )
    {
        ServletMappingType servletMapping = webApp.addNewServletMapping();
        servletMapping.addNewServletName().setStringValue( servletName );
        servletMapping.addNewUrlPattern().setStringValue( urlPattern );
    }
}
