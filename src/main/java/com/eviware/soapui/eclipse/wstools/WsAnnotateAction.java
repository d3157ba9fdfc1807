package com.eviware.soapui.eclipse.wstools;

import com.eviware.soapui.eclipse.util.SelectionUtil;
import com.eviware.soapui.support.UISupport;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Context-menu action for a selected Java type. It adds a WebService annotation to the type's
 * declaration through the JDT DOM on a parse of the type's source.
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
            addValue( annotation, "name", "EndpointInterface" );
            addValue( annotation, "targetNamespace", "http://org.jboss.ws/samples/jsr181ejb" );
            addValue( annotation, "serviceName", "TestService" );
            // The name range finds the selected type's declaration, a member type's too.
            AbstractTypeDeclaration type = ( AbstractTypeDeclaration ) NodeFinder.perform( compilationUnit,
                    selectedClass.getNameRange() ).getParent();
            type.modifiers().add( 0, annotation );
            ImportDeclaration webServiceImport = ast.newImportDeclaration();
            webServiceImport.setName( ast.newName( "javax.jws.WebService" ) );
            compilationUnit.imports().add( webServiceImport );

            // The edits are applied to a copy of the source, which then goes back into the compilation unit.
            TextEdit edits = compilationUnit.rewrite( doc, null );
            edits.apply( doc );
            cu.getBuffer().setContents( doc.get() );
            cu.save( null, true );

        }
        catch( Exception e )
        {
            // Any failure in reading, parsing or rewriting is shown; the action then ends.
            e.printStackTrace();
            UISupport.showErrorMessage( e );
        }
    }

    private static void addValue( NormalAnnotation annotation, String name, String value )
    {
        AST ast = annotation.getAST();
        MemberValuePair pair = ast.newMemberValuePair();
        pair.setName( ast.newSimpleName( name ) );
        StringLiteral literal = ast.newStringLiteral();
        literal.setLiteralValue( value );
        pair.setValue( literal );
        annotation.values().add( pair );
    }
}
