package com.eviware.soapui.eclipse.wstools;

import com.eviware.soapui.eclipse.util.SelectionUtil;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Context-menu action for a selected Java type. It builds a WebService annotation through the JDT
 * DOM on a parse of the type's source.
 */
public class WsAnnotateAction implements IObjectActionDelegate
{
    private IType selectedClass;

    public void setActivePart( IAction action, IWorkbenchPart targetPart )
    {
    }

    public void selectionChanged( IAction action, ISelection selection )
    {
        // Stores the current selection; run acts on whatever type was selected last.
        selectedClass = ( IType ) SelectionUtil.getSelectedElement( selection, IType.class );
    }

    public void run( IAction action )
    {
        selectedClass.getJavaProject();
        ICompilationUnit cu = selectedClass.getCompilationUnit();
        try
        {
            Document doc = new Document( cu.getSource() );

            ASTParser parser = ASTParser.newParser( AST.JLS3 );
            parser.setSource( doc.get().toCharArray() );

            CompilationUnit compilationUnit = ( CompilationUnit ) parser.createAST( null );
            // Must be called before the AST is changed, so that rewrite can turn the recorded
            // changes into text edits.
            compilationUnit.recordModifications();

            AST ast = compilationUnit.getAST();


            NormalAnnotation annotation = ast.newNormalAnnotation();
            annotation.setTypeName( ast.newName( "WebService" ) );
            annotation.setProperty( "name", "EndpointInterface" );
            annotation.setProperty( "targetNamespace", "http://org.jboss.ws/samples/jsr181ejb" );
            annotation.setProperty( "serviceName", "TestService" );

            // The edits are applied to the local Document copy of the source.
            TextEdit edits = compilationUnit.rewrite( doc, null );
            edits.apply( doc );

        }
        catch( Exception e )
        {
            // Any failure in reading, parsing or rewriting is only printed; the action then ends.
            e.printStackTrace();
        }
    }
}
