/*
 * Copies repeated child elements of one XmlBeans object into another by reflection, matching
 * entries by an id property. The element kind is given as a name that is joined into XmlBeans
 * accessor names. Both roots must therefore offer get...List, remove... and addNew... methods for
 * that name.
 */
package com.eviware.soapui.eclipse.wstools;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.xmlbeans.XmlObject;

public class XmlMerger
{
    private final XmlObject sourceRoot;
    private final XmlObject targetRoot;

    public XmlMerger( XmlObject sourceRoot, XmlObject targetRoot )
    {
        this.sourceRoot = sourceRoot;
        this.targetRoot = targetRoot;
    }

    /**
     * Copies the named child elements from the source root into the target root,
     * matching existing entries by the given id property.
     */
    public void merge( String propertyName, String idProperty, boolean overwrite ) throws Exception
    {
        // With propertyName Servlet, this calls getServletList here, and later removeServlet with
        // an index and addNewServlet on the target root.
        List<? extends XmlObject> sourceList = ( List<? extends XmlObject> ) sourceRoot.getClass()
                .getMethod( "get" + propertyName + "List", null ).invoke( sourceRoot, null );

        List<? extends XmlObject> targetList = ( List<? extends XmlObject> ) targetRoot.getClass()
                .getMethod( "get" + propertyName + "List", null ).invoke( targetRoot, null );

        Iterator<? extends XmlObject> sourceListIt = sourceList.iterator();
        while( sourceListIt.hasNext() )
        {
            XmlObject sourceObject = sourceListIt.next();
            // Ids are compared through toString, so a source and a target entry match when their
            // id values have equal string forms.
            Object sourceId = PropertyUtils.getProperty( sourceObject, idProperty );

            int i = 0;
            while( i < targetList.size() )
            {
                XmlObject targetObject = targetList.get( i );
                Object targetId = PropertyUtils.getProperty( targetObject, idProperty );
                if( sourceId.toString().equals( targetId.toString() ) )
                {
                    // With overwrite, the matching target entry is removed and the source copy is
                    // appended below, so it moves to the end of the list. Without overwrite, a
                    // match is left untouched and nothing is added for it.
                    if( overwrite )
                        MethodUtils.invokeMethod( targetRoot, "remove" + propertyName, new Integer( i ) );
                    break;
                }
                else
                {
                    i++;
                }
            }

            // i equals the size only when the scan found no match, and such a source entry is
            // always appended; with overwrite, every source entry is appended.
            if( i == targetList.size() || overwrite )
            {
                Object newProperty = targetRoot.getClass().getMethod( "addNew" + propertyName, null ).invoke( targetRoot, null );
                // set copies the source element's content into the new, empty target element.
                MethodUtils.invokeMethod( newProperty, "set", sourceObject );
            }
        }
    }
}
