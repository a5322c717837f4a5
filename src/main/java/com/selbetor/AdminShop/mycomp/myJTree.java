/*
 * A tree whose cell icons depend on depth: the root node gets `icon_comp`, its direct children get
 * `icon_group`, and deeper nodes get `icon_user`. Only one node can be selected at a time, and
 * every collapse is vetoed, so expanded branches stay open.
 */
package com.selbetor.AdminShop.mycomp;

import com.selbetor.AdminShop.Config;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class myJTree extends JTree {

	private static final long serialVersionUID = 1L;
	public myJTree(final DefaultMutableTreeNode top){
		super(top);
		
		this.setCellRenderer(new TreeCellRenderer() {
			// One label is shared by every cell. Each call resets its text, icon and colours, so
			// no earlier cell's state carries over.
			JLabel jLabel = new JLabel("XXX");
	  public  Component getTreeCellRendererComponent(
	                        JTree tree,
	                        Object value,
	                        boolean selected,
	                        boolean expanded,
	                        boolean leaf,
	                        int row,
	                        boolean hasFocus) {
		   
		  jLabel.setBackground(selected?Color.BLACK:Color.BLUE);	
		  jLabel.setForeground(selected?Color.BLUE:Color.BLACK);	
		  // Assumes every node in the tree is a `DefaultMutableTreeNode` with a non-null user
		  // object.
		  DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;	    
		  if (node == top){
			  jLabel.setText(node.getUserObject().toString());
			  jLabel.setIcon(Config.icon_comp);
			  return jLabel;
		  }else{
			  jLabel.setText(node.getUserObject().toString());
			  // Compares node identity with the root to tell group nodes apart from deeper user
			  // nodes.
			  jLabel.setIcon((node.getParent()==top)?Config.icon_group:Config.icon_user);
			  return jLabel;
		  }
	  }
	});
		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.addTreeWillExpandListener(new TreeWillExpandListener(){
            public void treeWillExpand(TreeExpansionEvent evt){

            }
            // Throwing here blocks every collapse, whether it comes from the user or from code.
            public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException{
                throw new ExpandVetoException(evt);
            }
		});
		
	}
	
}
