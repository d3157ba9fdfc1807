/*
 * Gives the first element of a structured selection if it is an instance of the asked type, and
 * null for other selection kinds, an empty selection or an element of another type;
 * getSelectedType applies this to JDT types.
 */
package com.eviware.soapui.eclipse.util;

import org.eclipse.jdt.core.IType;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtil
{
   public static Object getSelectedElement( ISelection selection, Class<?> type )
   {
      if( selection instanceof IStructuredSelection )
      {
         Object element = ( (IStructuredSelection)selection ).getFirstElement();
         if( type.isInstance( element ) )
            return element;
      }
      return null;
   }

   public static IType getSelectedType( ISelection selection )
   {
      return (IType)getSelectedElement( selection, IType.class );
   }
}
