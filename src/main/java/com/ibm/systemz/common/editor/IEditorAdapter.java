package com.ibm.systemz.common.editor;

import lpg.runtime.IAst;

import org.eclipse.core.runtime.IAdaptable;

/**
 * IEditorAdapter defines the interface used to provide generic links between the context of the menu in the outline view and 
 * the context of the current editor.
 *
 */
public interface IEditorAdapter extends IAdaptable {
	public String getTitle();
	public void selectAndReveal(IAst astNode, boolean activateEditor);
	public void selectAndReveal(FileNavigationLocation navLocation, boolean activateEditor);
	public IAst getCurrentAst();
	//For the Mark Occurrence framework
	//This method should return the Name of the simple name of the target IAST
	public Object getSelectedNode();
	public Object getDeclarationNode(IAst concreteNode);
	public void searchOccurrences(IAst concreteNodeToHighlight);
	public Object getAdapter(Class adapter);
	public void clearSelections(boolean removeOccurrencesOverlays);
}
